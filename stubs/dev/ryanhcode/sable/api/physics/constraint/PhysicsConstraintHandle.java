// Stand-in for Sable's PhysicsConstraintHandle: a live physics constraint that can be checked and removed.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintHandle {
    /** False once removed, or once either body has left its container. */
    boolean isValid();

    /** Stops enforcing the constraint; calling it again does nothing. */
    void remove();
}
