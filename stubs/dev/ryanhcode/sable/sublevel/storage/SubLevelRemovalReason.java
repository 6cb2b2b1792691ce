// Stand-in for Sable's SubLevelRemovalReason: why a sub-level leaves its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Removed for good: its blocks and constraints go with it. */
    REMOVED
}
