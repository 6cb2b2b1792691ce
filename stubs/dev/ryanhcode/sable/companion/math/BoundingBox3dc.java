// Stand-in for Sable's BoundingBox3dc: read-only view of an axis-aligned box with double corners.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
