package com.zensalio.aeronauticsstructuretool;

import java.util.Locale;

/**
 * How the free axis of a bearing weld is chosen. AUTO is the only mode so far; with one constant,
 * next and previous both return it.
 */
public enum BearingAxisMode {
    AUTO;

    public BearingAxisMode next() {
        // Wraps past the last constant to the first; with AUTO alone, (0 + 1) % 1 = 0.
        return values()[(ordinal() + 1) % values().length];
    }

    public BearingAxisMode previous() {
        // Adding the length first keeps the index non-negative: (0 + 1 - 1) % 1 = 0.
        return values()[(ordinal() + values().length - 1) % values().length];
    }

    /**
     * Null, blank or unknown text gives AUTO.
     */
    public static BearingAxisMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return AUTO;
        }
        try {
            // Case and surrounding spaces are ignored, so " auto " gives AUTO.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return AUTO;
        }
    }
}
