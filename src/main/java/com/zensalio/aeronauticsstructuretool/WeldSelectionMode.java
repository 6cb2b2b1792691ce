package com.zensalio.aeronauticsstructuretool;

import java.util.Locale;

/**
 * How the two ends of a weld are picked. FACE_POINTS is the only mode so far; with one constant,
 * next and previous both return it.
 */
public enum WeldSelectionMode {
    FACE_POINTS;

    public WeldSelectionMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public WeldSelectionMode previous() {
        // Adding the length first keeps the left operand non-negative. Java's % keeps the
        // dividend's sign, so ordinal 0 would otherwise give -1.
        return values()[(ordinal() + values().length - 1) % values().length];
    }

    /**
     * Null, blank or unknown text gives FACE_POINTS.
     */
    public static WeldSelectionMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return FACE_POINTS;
        }
        try {
            // Same parsing as ToolMode.fromName: trimmed and upper-cased with Locale.ROOT.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return FACE_POINTS;
        }
    }
}
