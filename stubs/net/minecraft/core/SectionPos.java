// Stand-in for Minecraft's SectionPos: sections (and chunks) are 16 blocks wide.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    /** Floor division by 16, so negative coordinates round toward negative infinity. */
    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }
}
