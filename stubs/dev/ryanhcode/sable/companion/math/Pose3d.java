// Stand-in for Sable's Pose3d: a mutable pose whose accessors return the live position, orientation, rotation point and scale.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    /** Identity pose: origin, no rotation, rotation point at the origin, scale 1. */
    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }

    /** Copies every part of another pose into this one. */
    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Pose3d pose && pose.position.equals(position) && pose.orientation.equals(orientation)
                && pose.rotationPoint.equals(rotationPoint) && pose.scale.equals(scale);
    }

    @Override
    public int hashCode() {
        return ((position.hashCode() * 31 + orientation.hashCode()) * 31 + rotationPoint.hashCode()) * 31 + scale.hashCode();
    }

    @Override
    public String toString() {
        return "Pose3d{position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint + ", scale=" + scale + "}";
    }
}
