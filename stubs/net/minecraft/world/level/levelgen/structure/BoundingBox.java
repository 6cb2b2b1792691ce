// Stand-in for Minecraft's BoundingBox: an integer box with inclusive min and max corners.
// Corners given in the wrong order are swapped per axis.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public BoundingBox {
        int x1 = minX, y1 = minY, z1 = minZ;
        minX = Math.min(x1, maxX);
        minY = Math.min(y1, maxY);
        minZ = Math.min(z1, maxZ);
        maxX = Math.max(x1, maxX);
        maxY = Math.max(y1, maxY);
        maxZ = Math.max(z1, maxZ);
    }
}
