/*
 * Welds one sub-level (the child) onto another (the parent) on the server, carrying along the
 * joints the child already had. apply resolves both sub-levels and copies the child's tracked
 * constraints before anything moves. It then rotates and translates the child into the requested
 * pose relative to the parent. Next it drops the child's entries from ToolgunConstraintTracker and
 * registers them again, rebuilt from the new poses. Last it adds a fixed weld, so the tracker
 * shared across the server is changed twice per call.
 */
package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Performs the toolgun parented weld: aligns the child structure to the parent's frame,
 * re-creates the child's tracked constraints for its new pose, then welds the two together.
 */
public final class ToolgunSimpleWeldManager {
    /**
     * No instances; every entry point is static.
     */
    private ToolgunSimpleWeldManager() {
    }

    /**
     * Rotates the child to the given orientation relative to the parent, moves its local point
     * onto the parent's local point plus the offset, and adds a fixed weld between them.
     */
    public static void apply(
            final ServerLevel level,
            final UUID childSubLevelId,
            final UUID parentSubLevelId,
            final Vector3d childLocalPoint,
            final Vector3d parentLocalPoint,
            final Quaterniond parentRelativeRotation,
            final Vector3d parentLocalOffset
    ) throws IOException {
        // Each id must resolve to a ServerSubLevel, otherwise an IOException is thrown before any
        // state changes.
        final ServerSubLevel child = requireSubLevel(level, childSubLevelId);
        final ServerSubLevel parent = requireSubLevel(level, parentSubLevelId);
        // The ids of the resolved objects are compared, so welding a structure to itself fails
        // before the child is moved.
        if (child.getUniqueId().equals(parent.getUniqueId())) {
            throw new IOException("cannot weld the same structure");
        }
        // The snapshot must come before the move and before rebuildConstraintsForCurrentPose
        // removes the tracker's entries for the child, since those entries are the only source for
        // re-creating the joints.
        final List<ToolgunConstraintTracker.TrackedConstraint> originalConstraints = snapshotConstraints(childSubLevelId);
        // The target world orientation is the parent's orientation composed with the requested
        // relative rotation. For example, an unrotated parent and a 90° turn about Y give a target
        // of 90° about Y. The relative rotation is copied before normalize, so the caller's
        // quaternion is left unchanged.
        final Quaterniond targetOrientation = new Quaterniond(parent.logicalPose().orientation())
                .mul(new Quaterniond(parentRelativeRotation).normalize())
                .normalize();
        final Vector3d parentPointWorld = parent.logicalPose().transformPosition(new Vector3d(parentLocalPoint), new Vector3d());
        final Vector3d targetPointWorld = new Vector3d(parentPointWorld);
        // The offset is given in the parent's frame, so it is only rotated, never translated,
        // before being added. With the parent turned 90° about Y, an offset of (1,0,0) becomes
        // about (0,0,-1) in world space.
        final Vector3d worldOffset = new Vector3d(parentLocalOffset);
        parent.logicalPose().orientation().transform(worldOffset);
        targetPointWorld.add(worldOffset);
        // The delta is the inverse of the child's orientation times the target, so the child's
        // current orientation composed with the delta equals the target.
        final Quaterniond rotationDelta = new Quaterniond(child.logicalPose().orientation())
                .conjugate()
                .mul(new Quaterniond(targetOrientation))
                .normalize();
        // Rotation comes first, pivoting on the child's point so that point stays put. The move
        // then lands that same point on the target. Reversing the order would swing the already
        // placed point away.
        SubLevelConstraintHelper.rotateSubLevelAroundLocalPoint(level, child, new Vector3d(childLocalPoint), rotationDelta);
        SubLevelConstraintHelper.moveSubLevelPointToWorld(level, child, new Vector3d(childLocalPoint), targetPointWorld);
        // Rebuilt only after both pose changes, so each joint is captured in the child's final
        // arrangement.
        rebuildConstraintsForCurrentPose(level, childSubLevelId, originalConstraints);
        // Read back after the move, so any residual gap between the two anchor points is split
        // evenly by the midpoint below.
        final Vector3d childPointWorld = child.logicalPose().transformPosition(new Vector3d(childLocalPoint), new Vector3d());
        final Vector3d weldPoint = new Vector3d(childPointWorld).add(targetPointWorld, new Vector3d()).mul(0.5);
        // A fixed weld is given a world up axis as its axis argument.
        SubLevelConstraintHelper.weldAtWorldPoint(
                level,
                parent,
                child,
                weldPoint,
                targetPointWorld,
                childPointWorld,
                new Vector3d(0.0, 1.0, 0.0),
                ConnectionMode.FIXED
        );
    }

    /**
     * Re-creates each snapshotted constraint so that it accepts the bodies' current arrangement
     * instead of pulling them back to the old one. Each rebuilt constraint keeps its id, mode and
     * display points.
     */
    private static void rebuildConstraintsForCurrentPose(
            final ServerLevel level,
            final UUID subLevelId,
            final List<ToolgunConstraintTracker.TrackedConstraint> constraints
    ) throws IOException {
        ToolgunConstraintTracker.removeConstraintsForSubLevel(level, subLevelId);
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (final ToolgunConstraintTracker.TrackedConstraint constraint : constraints) {
            final SubLevel firstSubLevel = container.getSubLevel(constraint.firstSubLevelId());
            final SubLevel secondSubLevel = container.getSubLevel(constraint.secondSubLevelId());
            // Skipped when either end no longer resolves to a server sub-level, so that constraint
            // is dropped rather than restored.
            if (!(firstSubLevel instanceof ServerSubLevel first) || !(secondSubLevel instanceof ServerSubLevel second)) {
                continue;
            }
            // For unit quaternions the conjugate is the inverse, so this is the second body's
            // orientation expressed in the first body's frame.
            final Quaterniond currentRelativeOrientation = new Quaterniond(first.logicalPose().orientation())
                    .conjugate()
                    .mul(second.logicalPose().orientation())
                    .normalize();
            final Vector3d firstWorldPoint = first.logicalPose().transformPosition(new Vector3d(constraint.firstLocalPoint()), new Vector3d());
            final Vector3d secondWorldPoint = second.logicalPose().transformPosition(new Vector3d(constraint.secondLocalPoint()), new Vector3d());
            // add with a destination leaves firstWorldPoint unchanged. The midpoint becomes the
            // single anchor that both sides share.
            final Vector3d sharedWorldPoint = firstWorldPoint.add(secondWorldPoint, new Vector3d()).mul(0.5);
            // Axes are copied when present; a null axis stays null for non-bearing modes.
            Vector3d firstAxisLocal = constraint.firstAxisLocal() != null ? new Vector3d(constraint.firstAxisLocal()) : null;
            Vector3d secondAxisLocal = constraint.secondAxisLocal() != null ? new Vector3d(constraint.secondAxisLocal()) : null;
            // A bearing's axis is re-derived from the current world axis, so both local axes
            // describe one shared world direction after the child turned.
            if (constraint.connectionMode() == ConnectionMode.BEARING) {
                final Vector3d worldAxis = resolveCurrentBearingWorldAxis(first, second, constraint);
                firstAxisLocal = transformWorldAxisToLocal(first, worldAxis);
                secondAxisLocal = transformWorldAxisToLocal(second, worldAxis);
            }
            ToolgunConstraintTracker.register(
                    level,
                    SubLevelConstraintHelper.restoreTrackedConstraint(
                            level,
                            first,
                            second,
                            first.logicalPose().transformPositionInverse(sharedWorldPoint, new Vector3d()),
                            second.logicalPose().transformPositionInverse(sharedWorldPoint, new Vector3d()),
                            new Vector3d(constraint.firstDisplayLocalPoint()),
                            new Vector3d(constraint.secondDisplayLocalPoint()),
                            currentRelativeOrientation,
                            firstAxisLocal,
                            secondAxisLocal,
                            constraint.connectionMode(),
                            constraint.constraintId()
                    )
            );
        }
    }

    /**
     * Averages the two local axes after rotating each into world space. Any axis whose squared
     * length is 1e-6 or less is ignored. If nothing is left, or the sum cancels, the result falls
     * back to (0,1,0). For example, axes (1,0,0) and (-1,0,0) sum to zero and yield (0,1,0).
     */
    private static Vector3d resolveCurrentBearingWorldAxis(
            final ServerSubLevel first,
            final ServerSubLevel second,
            final ToolgunConstraintTracker.TrackedConstraint constraint
    ) {
        final Vector3d worldAxis = new Vector3d();
        int contributors = 0;
        if (constraint.firstAxisLocal() != null && constraint.firstAxisLocal().lengthSquared() > 1.0e-6) {
            final Vector3d transformed = new Vector3d(constraint.firstAxisLocal());
            first.logicalPose().orientation().transform(transformed);
            if (transformed.lengthSquared() > 1.0e-6) {
                worldAxis.add(transformed.normalize());
                contributors++;
            }
        }
        if (constraint.secondAxisLocal() != null && constraint.secondAxisLocal().lengthSquared() > 1.0e-6) {
            final Vector3d transformed = new Vector3d(constraint.secondAxisLocal());
            second.logicalPose().orientation().transform(transformed);
            if (transformed.lengthSquared() > 1.0e-6) {
                worldAxis.add(transformed.normalize());
                contributors++;
            }
        }
        if (contributors == 0 || worldAxis.lengthSquared() <= 1.0e-6) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        return worldAxis.normalize();
    }

    /**
     * The inverse orientation maps the world axis into the body's frame. A near-zero result falls
     * back to (0,1,0) rather than normalizing a vector of almost no length.
     */
    private static Vector3d transformWorldAxisToLocal(final ServerSubLevel subLevel, final Vector3d worldAxis) {
        final Vector3d localAxis = new Vector3d(worldAxis);
        subLevel.logicalPose().orientation().transformInverse(localAxis);
        if (localAxis.lengthSquared() <= 1.0e-6) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        return localAxis.normalize();
    }

    private static ServerSubLevel requireSubLevel(final ServerLevel level, final UUID subLevelId) throws IOException {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        final SubLevel subLevel = container.getSubLevel(subLevelId);
        if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
            throw new IOException("missing sublevel");
        }
        return serverSubLevel;
    }

    /**
     * Each vector and quaternion is copied so later pose changes or tracker edits cannot alter the
     * saved values. The handle is passed along as the same reference.
     */
    private static List<ToolgunConstraintTracker.TrackedConstraint> snapshotConstraints(final UUID subLevelId) {
        final List<ToolgunConstraintTracker.TrackedConstraint> snapshots = new ArrayList<>();
        for (final ToolgunConstraintTracker.TrackedConstraint constraint : ToolgunConstraintTracker.getConstraintsForSubLevel(subLevelId)) {
            snapshots.add(new ToolgunConstraintTracker.TrackedConstraint(
                    constraint.dimensionId(),
                    constraint.constraintId(),
                    constraint.firstSubLevelId(),
                    constraint.secondSubLevelId(),
                    constraint.connectionMode(),
                    new Vector3d(constraint.firstDisplayLocalPoint()),
                    new Vector3d(constraint.secondDisplayLocalPoint()),
                    new Vector3d(constraint.firstLocalPoint()),
                    new Vector3d(constraint.secondLocalPoint()),
                    new Quaterniond(constraint.relativeOrientation()),
                    constraint.firstAxisLocal() != null ? new Vector3d(constraint.firstAxisLocal()) : null,
                    constraint.secondAxisLocal() != null ? new Vector3d(constraint.secondAxisLocal()) : null,
                    constraint.handle()
            ));
        }
        return snapshots;
    }
}
