package com.zensalio.aeronauticsstructuretool;

import org.joml.Vector3d;

/**
 * An axis of a sub-level's local frame.
 */
public enum RotationAxisMode {
    X(1.0, 0.0, 0.0),
    Y(0.0, 1.0, 0.0),
    Z(0.0, 0.0, 1.0);

    private final double x;
    private final double y;
    private final double z;

    RotationAxisMode(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The unit vector of this axis, a new copy on each call.
     */
    public Vector3d localAxis() {
        // A fresh vector each time, so callers may scale or normalise it in place without touching
        // the constant.
        return new Vector3d(x, y, z);
    }
}
