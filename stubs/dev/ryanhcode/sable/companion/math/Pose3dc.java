// Stand-in for Sable's Pose3dc: a read-only pose mapping plot coordinates to world = position + orientation * (scale * (local - rotationPoint)).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Local (plot) point to world point, written to dest. */
    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        dest.set(local).sub(rotationPoint()).mul(scale());
        orientation().transform(dest);
        return dest.add(position());
    }

    /** World point to local (plot) point, written to dest. */
    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(position());
        orientation().transformInverse(dest);
        return dest.div(scale()).add(rotationPoint());
    }

    /** Local direction to world direction (orientation only). */
    default Vector3d transformNormal(Vector3dc local, Vector3d dest) {
        return orientation().transform(local, dest);
    }

    /** World direction to local direction (orientation only). */
    default Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return orientation().transformInverse(world, dest);
    }

    /** In place: the argument becomes its world position and is returned. */
    default Vector3d transformPosition(Vector3d point) {
        return transformPosition(point, point);
    }

    /** In place: the argument becomes its local position and is returned. */
    default Vector3d transformPositionInverse(Vector3d point) {
        return transformPositionInverse(point, point);
    }
}
