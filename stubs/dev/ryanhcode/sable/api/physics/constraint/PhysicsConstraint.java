// Stand-in for Sable's constraint objects: a fixed or rotary joint between two sub-levels, enforced by the pipeline.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PhysicsConstraint implements PhysicsConstraintHandle {
    public enum Kind {
        /** Anchors together and second orientation = first orientation * relative orientation. */
        FIXED,
        /** Anchors together and the two axes aligned; rotation about the axis is free. */
        ROTARY
    }

    private final Kind kind;
    private final ServerSubLevel first;
    private final ServerSubLevel second;
    private final Vector3d firstAnchor;
    private final Vector3d secondAnchor;
    private final Quaterniond relativeOrientation;
    private final Vector3d firstAxis;
    private final Vector3d secondAxis;
    private boolean removed;

    private PhysicsConstraint(Kind kind, ServerSubLevel first, ServerSubLevel second, Vector3dc firstAnchor, Vector3dc secondAnchor,
                              Quaterniondc relativeOrientation, Vector3dc firstAxis, Vector3dc secondAxis) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.firstAnchor = new Vector3d(firstAnchor);
        this.secondAnchor = new Vector3d(secondAnchor);
        this.relativeOrientation = relativeOrientation == null ? null : new Quaterniond(relativeOrientation).normalize();
        this.firstAxis = firstAxis == null ? null : new Vector3d(firstAxis).normalize();
        this.secondAxis = secondAxis == null ? null : new Vector3d(secondAxis).normalize();
    }

    public static PhysicsConstraint fixed(ServerSubLevel first, ServerSubLevel second, Vector3dc firstAnchor, Vector3dc secondAnchor,
                                          Quaterniondc relativeOrientation) {
        return new PhysicsConstraint(Kind.FIXED, first, second, firstAnchor, secondAnchor, relativeOrientation, null, null);
    }

    public static PhysicsConstraint rotary(ServerSubLevel first, ServerSubLevel second, Vector3dc firstAnchor, Vector3dc secondAnchor,
                                           Vector3dc firstAxis, Vector3dc secondAxis) {
        return new PhysicsConstraint(Kind.ROTARY, first, second, firstAnchor, secondAnchor, null, firstAxis, secondAxis);
    }

    public Kind getKind() {
        return kind;
    }

    public ServerSubLevel getFirst() {
        return first;
    }

    public ServerSubLevel getSecond() {
        return second;
    }

    /** Anchor in the first body's plot coordinates. */
    public Vector3dc getFirstAnchor() {
        return firstAnchor;
    }

    /** Anchor in the second body's plot coordinates. */
    public Vector3dc getSecondAnchor() {
        return secondAnchor;
    }

    /** conj(first orientation) * second orientation to hold; null for a rotary constraint. */
    public Quaterniondc getRelativeOrientation() {
        return relativeOrientation;
    }

    /** Unit axis in the first body's frame; null for a fixed constraint. */
    public Vector3dc getFirstAxis() {
        return firstAxis;
    }

    /** Unit axis in the second body's frame; null for a fixed constraint. */
    public Vector3dc getSecondAxis() {
        return secondAxis;
    }

    public boolean involves(SubLevel subLevel) {
        return first.equals(subLevel) || second.equals(subLevel);
    }

    /** The body at the other end, or null when the sub-level is not part of this constraint. */
    public ServerSubLevel other(SubLevel subLevel) {
        return first.equals(subLevel) ? second : second.equals(subLevel) ? first : null;
    }

    @Override
    public boolean isValid() {
        return !removed && !first.isRemoved() && !second.isRemoved();
    }

    @Override
    public void remove() {
        removed = true;
    }

    @Override
    public String toString() {
        return "PhysicsConstraint{" + kind + ", " + first.getUniqueId() + " -> " + second.getUniqueId() + (isValid() ? "" : ", removed") + "}";
    }
}
