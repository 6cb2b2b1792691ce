package com.zensalio.aeronauticsstructuretool;

import java.util.Locale;

/**
 * What a click with the tool does. Kept in the client settings file; a new install starts in SAVE.
 */
public enum ToolMode {
    SAVE,
    WELD,
    SIMPLE_WELD,
    ROTATE,
    TRANSLATE;

    /**
     * Null, blank or unknown text gives SAVE.
     */
    public static ToolMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return SAVE;
        }
        try {
            // Trimming and upper-casing with Locale.ROOT make " simple_weld " give SIMPLE_WELD
            // under any system locale.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return SAVE;
        }
    }
}
