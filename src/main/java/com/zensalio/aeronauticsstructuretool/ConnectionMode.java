package com.zensalio.aeronauticsstructuretool;

import java.util.Locale;

/**
 * How a weld joins two sub-levels: FIXED holds their relative pose, BEARING leaves rotation about
 * an axis free.
 */
public enum ConnectionMode {
    FIXED,
    BEARING;

    public ConnectionMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public ConnectionMode previous() {
        return values()[(ordinal() + values().length - 1) % values().length];
    }

    /**
     * Null, blank or unknown text gives FIXED.
     */
    public static ConnectionMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return FIXED;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return FIXED;
        }
    }
}
