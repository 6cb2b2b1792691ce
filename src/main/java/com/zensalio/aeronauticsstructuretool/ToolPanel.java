/*
 * Three panel choices, whose declaration order fixes their ordinal values.
 */
package com.zensalio.aeronauticsstructuretool;

public enum ToolPanel {
    BLUEPRINTS,
    TOOLS,
    QUERY
}
