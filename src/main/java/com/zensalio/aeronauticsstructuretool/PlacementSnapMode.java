package com.zensalio.aeronauticsstructuretool;

import java.util.Locale;

/**
 * How a printed structure's root anchor is placed against the clicked face. LEGACY puts it on the
 * centre of the block in front of the clicked face; see StructurePlacementMath.
 */
public enum PlacementSnapMode {
    LEGACY;

    public PlacementSnapMode next() {
        // Wraps past the last constant to the first; with LEGACY alone, (0 + 1) % 1 = 0.
        return values()[(ordinal() + 1) % values().length];
    }

    public PlacementSnapMode previous() {
        // Adding the length first keeps the index non-negative: (0 + 1 - 1) % 1 = 0.
        return values()[(ordinal() + values().length - 1) % values().length];
    }

    /**
     * Null, blank or unknown text gives LEGACY.
     */
    public static PlacementSnapMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return LEGACY;
        }
        try {
            // Case and surrounding spaces are ignored, so "legacy" gives LEGACY.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return LEGACY;
        }
    }
}
