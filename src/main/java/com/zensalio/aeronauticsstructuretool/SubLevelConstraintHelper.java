package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Creates the physics constraints behind toolgun welds and moves sub-levels for them. Local points
 * are in each sub-level's plot coordinates, which its logical pose maps into the world.
 */
public final class SubLevelConstraintHelper {
    private SubLevelConstraintHelper() {
    }

    /**
     * The unit normal of a block face, in world space.
     */
    public static Vector3d worldAxisFromFace(Direction face) {
        return new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /**
     * Joins two sub-levels at a world point and registers the weld with the tracker. FIXED holds
     * their current relative pose; BEARING leaves rotation about the world axis free. The display
     * points are where each side was clicked.
     */
    public static void weldAtWorldPoint(
            ServerLevel level,
            ServerSubLevel first,
            ServerSubLevel second,
            Vector3d weldWorldPoint,
            Vector3d firstWorldPoint,
            Vector3d secondWorldPoint,
            Vector3d worldAxis,
            ConnectionMode connectionMode
    ) {
        Pose3d firstPose = first.logicalPose();
        Pose3d secondPose = second.logicalPose();
        // conj(first) * second is the second orientation seen from the first body's frame, which
        // is what FIXED keeps. For a unit quaternion the conjugate is the inverse, and normalize
        // removes rounding drift.
        Quaterniond relativeOrientation = new Quaterniond(firstPose.orientation()).conjugate().mul(secondPose.orientation()).normalize();
        // Both axes stay null for FIXED and are stored as null in the record.
        Vector3d firstAxisLocal = null;
        Vector3d secondAxisLocal = null;
        if (connectionMode == ConnectionMode.BEARING) {
            // Each body gets the same world axis expressed in its own frame, so the two local axes
            // line up at the moment of welding. The caller's vector is copied, not normalised in
            // place.
            Vector3d axis = new Vector3d(worldAxis).normalize();
            firstAxisLocal = firstPose.orientation().transformInverse(new Vector3d(axis));
            secondAxisLocal = secondPose.orientation().transformInverse(new Vector3d(axis));
        }
        // Each new weld gets a fresh random id. Restores pass in their stored id instead, so a
        // weld keeps its id across loads.
        ToolgunConstraintTracker.register(level, restoreTrackedConstraint(
                level,
                first,
                second,
                firstPose.transformPositionInverse(weldWorldPoint, new Vector3d()),
                secondPose.transformPositionInverse(weldWorldPoint, new Vector3d()),
                firstPose.transformPositionInverse(firstWorldPoint, new Vector3d()),
                secondPose.transformPositionInverse(secondWorldPoint, new Vector3d()),
                relativeOrientation,
                firstAxisLocal,
                secondAxisLocal,
                connectionMode,
                UUID.randomUUID()));
    }

    /**
     * Creates the physics constraint from stored local points and returns its record without
     * registering it. A null display point falls back to its constraint point.
     */
    public static ToolgunConstraintTracker.TrackedConstraint restoreTrackedConstraint(
            ServerLevel level,
            ServerSubLevel first,
            ServerSubLevel second,
            Vector3d firstLocalPoint,
            Vector3d secondLocalPoint,
            Vector3d firstDisplayLocalPoint,
            Vector3d secondDisplayLocalPoint,
            Quaterniond relativeOrientation,
            Vector3d firstAxisLocal,
            Vector3d secondAxisLocal,
            ConnectionMode connectionMode,
            UUID constraintId
    ) {
        PhysicsPipeline pipeline = SubLevelContainer.getContainer(level).physicsSystem().getPipeline();
        // Any mode other than BEARING gives a fixed constraint. For BEARING both local axes must
        // be given.
        PhysicsConstraintHandle handle = connectionMode == ConnectionMode.BEARING
                ? pipeline.addRotaryConstraint(first, second, firstLocalPoint, secondLocalPoint, firstAxisLocal, secondAxisLocal)
                : pipeline.addFixedConstraint(first, second, firstLocalPoint, secondLocalPoint, relativeOrientation);
        // Every vector and the quaternion are copied, so later changes to the caller's objects
        // never reach the record.
        return new ToolgunConstraintTracker.TrackedConstraint(
                level.dimension().location().toString(),
                constraintId,
                first.getUniqueId(),
                second.getUniqueId(),
                connectionMode,
                new Vector3d(firstDisplayLocalPoint != null ? firstDisplayLocalPoint : firstLocalPoint),
                new Vector3d(secondDisplayLocalPoint != null ? secondDisplayLocalPoint : secondLocalPoint),
                new Vector3d(firstLocalPoint),
                new Vector3d(secondLocalPoint),
                new Quaterniond(relativeOrientation),
                firstAxisLocal == null ? null : new Vector3d(firstAxisLocal),
                secondAxisLocal == null ? null : new Vector3d(secondAxisLocal),
                handle);
    }

    /**
     * Moves the sub-level so that the local point lands on the world point. The pose changes at
     * once and the body is teleported in the physics pipeline.
     */
    public static void moveSubLevelPointToWorld(ServerLevel level, ServerSubLevel subLevel, Vector3d localPoint, Vector3d targetWorldPoint) {
        Pose3d pose = subLevel.logicalPose();
        Vector3d current = pose.transformPosition(localPoint, new Vector3d());
        // The orientation is not touched, so every local point moves by the same offset. Example:
        // point now at (3, 70, 2) with target (5, 70, 2) adds (2, 0, 0) to the position.
        pose.position().add(new Vector3d(targetWorldPoint).sub(current));
        teleport(level, subLevel);
    }

    /**
     * Turns the sub-level by a rotation in its local frame while the local point stays where it is
     * in the world.
     */
    public static void rotateSubLevelAroundLocalPoint(ServerLevel level, ServerSubLevel subLevel, Vector3d localPoint, Quaterniond rotationDelta) {
        Pose3d pose = subLevel.logicalPose();
        Vector3d before = pose.transformPosition(localPoint, new Vector3d());
        // Multiplying on the right applies the delta in the sub-level's local frame, not the world
        // frame.
        pose.orientation().mul(rotationDelta).normalize();
        Vector3d after = pose.transformPosition(localPoint, new Vector3d());
        // before is reused as the correction, since sub changes it in place. Shifting by before
        // minus after puts the local point back where it was.
        pose.position().add(before.sub(after));
        teleport(level, subLevel);
    }

    /**
     * This sends the pose as it is now, so it must run after the logical pose has been changed.
     */
    private static void teleport(ServerLevel level, ServerSubLevel subLevel) {
        SubLevelContainer.getContainer(level).physicsSystem().getPipeline()
                .teleport(subLevel, subLevel.logicalPose().position(), subLevel.logicalPose().orientation());
    }
}
