// Stand-in for Sable's BoundingBox3i: a mutable block box with inclusive integer corners.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3i implements BoundingBox3ic {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    /** The single block at the origin. */
    public BoundingBox3i() {
    }

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public BoundingBox3i(BoundingBox3d box) {
        set(box);
    }

    public BoundingBox3i(BoundingBox3ic other) {
        set(other);
    }

    public BoundingBox3i set(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
        return this;
    }

    public BoundingBox3i set(BoundingBox3ic other) {
        return set(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    /** The blocks the double box overlaps: [floor(min), ceil(max) - 1], at least one block per axis. */
    public BoundingBox3i set(BoundingBox3d box) {
        return set(lower(box.minX()), lower(box.minY()), lower(box.minZ()),
                upper(box.minX(), box.maxX()), upper(box.minY(), box.maxY()), upper(box.minZ(), box.maxZ()));
    }

    /** Grows this box to also cover the other box. */
    public BoundingBox3i expandTo(BoundingBox3ic other) {
        return set(Math.min(minX, other.minX()), Math.min(minY, other.minY()), Math.min(minZ, other.minZ()),
                Math.max(maxX, other.maxX()), Math.max(maxY, other.maxY()), Math.max(maxZ, other.maxZ()));
    }

    /** Grows this box to also cover the block. */
    public BoundingBox3i expandTo(int x, int y, int z) {
        return set(Math.min(minX, x), Math.min(minY, y), Math.min(minZ, z), Math.max(maxX, x), Math.max(maxY, y), Math.max(maxZ, z));
    }

    private static int lower(double min) {
        return (int) Math.floor(min);
    }

    private static int upper(double min, double max) {
        return Math.max(lower(min), (int) Math.ceil(max) - 1);
    }

    @Override
    public int minX() {
        return minX;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int minZ() {
        return minZ;
    }

    @Override
    public int maxX() {
        return maxX;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int maxZ() {
        return maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox3i[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
