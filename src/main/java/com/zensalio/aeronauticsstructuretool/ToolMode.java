package com.zensalio.aeronauticsstructuretool;

/**
 * What a click with the tool does. Not persisted: every session starts in SAVE.
 */
public enum ToolMode {
    SAVE,
    WELD,
    SIMPLE_WELD,
    ROTATE,
    TRANSLATE
}
