/*
 * Keeps one pending translation per player for a sublevel, moved about a chosen pivot, and applies
 * it only when the player confirms. begin records the pivot and a copy of the sublevel's tracked
 * constraints. adjust adds to an offset held in the sublevel's own axes. A confirmed finish moves
 * the pivot to its offset world position and then rebuilds each saved constraint from the new
 * poses. Each session is tagged with its dimension id, so calls made from another level do not see
 * it. Logout and level unload throw the session away without applying it.
 */
package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "create_aeronautics_toolgun")
public final class ToolgunTranslateManager {
    /**
     * Static map shared by all calls, keyed by player UUID, so a player has at most one session at
     * a time.
     */
    private static final Map<UUID, TranslateSession> SESSIONS = new LinkedHashMap<>();

    private ToolgunTranslateManager() {
    }

    /**
     * Any earlier session for this player is dropped unapplied first. The pivot is copied, so
     * later changes to the caller's vector leave the session alone, and the pending offset starts
     * at zero.
     */
    public static void begin(ServerLevel level, UUID playerId, UUID subLevelId, Vector3d pivotLocalPoint) throws IOException {
        finish(level, playerId, false);
        // Runs after the old session is cleared, so a failed begin leaves the player with no
        // session at all.
        requireSubLevel(level, subLevelId);
        SESSIONS.put(playerId, new TranslateSession(
                level.dimension().location().toString(),
                subLevelId,
                new Vector3d(pivotLocalPoint),
                new Vector3d(),
                snapshotConstraints(subLevelId)
        ));
    }

    public static void adjust(ServerLevel level, UUID playerId, RotationAxisMode axisMode, double distanceDelta) throws IOException {
        // Throws IOException if there is no session or the session belongs to another dimension.
        TranslateSession session = requireSession(level, playerId);
        // The axis is scaled into a fresh vector and added, so repeated calls sum. For example,
        // 0.5 then -0.25 along an axis of (1,0,0) leaves an offset of (0.25,0,0).
        Vector3d delta = axisMode.localAxis().mul(distanceDelta, new Vector3d());
        session.pendingLocalOffset().add(delta);
    }

    public static void finish(ServerLevel level, UUID playerId, boolean confirm) throws IOException {
        // The session is removed before any check, so a cancel, a call from another dimension, or
        // a failure below all discard it.
        TranslateSession session = SESSIONS.remove(playerId);
        if (session == null || !session.dimensionId().equals(level.dimension().location().toString())) {
            return;
        }

        if (!confirm) {
            return;
        }

        // If the sublevel has vanished since begin, this throws after the session is already gone.
        ServerSubLevel subLevel = requireSubLevel(level, session.subLevelId());
        // The offset is rotated by the orientation the sublevel has now, not the one it had at
        // begin. For example, a pivot at world (10,0,0) with local offset (0,0,2) and a +90° turn
        // about Y gives world offset (2,0,0), so the target is (12,0,0).
        Vector3d currentPivotWorld = subLevel.logicalPose().transformPosition(new Vector3d(session.pivotLocalPoint()), new Vector3d());
        Vector3d worldOffset = new Vector3d(session.pendingLocalOffset());
        subLevel.logicalPose().orientation().transform(worldOffset);
        Vector3d desiredPivotWorld = currentPivotWorld.add(worldOffset, new Vector3d());

        // The move must come first, because the constraint rebuild reads the poses that result
        // from it.
        SubLevelConstraintHelper.moveSubLevelPointToWorld(level, subLevel, session.pivotLocalPoint(), desiredPivotWorld);
        // Uses the copy taken at begin, not what the tracker holds now.
        rebuildConstraintsForCurrentPose(level, session.subLevelId(), session.originalConstraints());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server levels keep sessions.
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }

        try {
            // Passing false cancels the session; nothing is applied on logout.
            finish(level, event.getEntity().getUUID(), false);
        } catch (IOException exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to clear pending translate session for {}", event.getEntity().getUUID(), exception);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        String dimensionId = level.dimension().location().toString();
        // Keys are gathered first, because finish removes entries from SESSIONS, and removing them
        // while iterating the map would throw ConcurrentModificationException.
        List<UUID> affectedPlayers = new ArrayList<>();
        for (Map.Entry<UUID, TranslateSession> entry : SESSIONS.entrySet()) {
            if (dimensionId.equals(entry.getValue().dimensionId())) {
                affectedPlayers.add(entry.getKey());
            }
        }

        for (UUID playerId : affectedPlayers) {
            try {
                finish(level, playerId, false);
            } catch (IOException exception) {
                AeronauticsStructureToolMod.LOGGER.warn("Failed to clear pending translate session {} in {}", playerId, dimensionId, exception);
            }
        }
    }

    /**
     * Clears every tracked constraint of the sublevel, then registers each saved one again with
     * anchors recomputed from the current poses. A constraint whose other sublevel is gone or not
     * a ServerSubLevel is skipped and so stays removed.
     */
    private static void rebuildConstraintsForCurrentPose(
            ServerLevel level,
            UUID subLevelId,
            List<ToolgunConstraintTracker.TrackedConstraint> constraints
    ) throws IOException {
        ToolgunConstraintTracker.removeConstraintsForSubLevel(level, subLevelId);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (ToolgunConstraintTracker.TrackedConstraint constraint : constraints) {
            SubLevel firstSubLevel = container.getSubLevel(constraint.firstSubLevelId());
            SubLevel secondSubLevel = container.getSubLevel(constraint.secondSubLevelId());
            if (!(firstSubLevel instanceof ServerSubLevel first) || !(secondSubLevel instanceof ServerSubLevel second)) {
                continue;
            }

            ConstraintRebuildState rebuildState = resolveConstraintRebuildState(first, second, constraint);
            // Keeps each constraint's id and connection mode. The display points are copied
            // unchanged, while the anchors and axes come from the recomputed state.
            ToolgunConstraintTracker.register(level, SubLevelConstraintHelper.restoreTrackedConstraint(
                    level,
                    first,
                    second,
                    rebuildState.firstLocalPoint(),
                    rebuildState.secondLocalPoint(),
                    new Vector3d(constraint.firstDisplayLocalPoint()),
                    new Vector3d(constraint.secondDisplayLocalPoint()),
                    rebuildState.relativeOrientation(),
                    rebuildState.firstAxisLocal(),
                    rebuildState.secondAxisLocal(),
                    constraint.connectionMode(),
                    constraint.constraintId()
            ));
        }
    }

    /**
     * Finds the two saved anchors in world space and takes their midpoint as a shared point. That
     * point is converted back into each sublevel's frame, so both new anchors coincide. For
     * example, world anchors (0,0,0) and (2,0,0) give a shared point of (1,0,0). Axes are copied,
     * except for bearings, where they are recomputed.
     */
    private static ConstraintRebuildState resolveConstraintRebuildState(
            ServerSubLevel first,
            ServerSubLevel second,
            ToolgunConstraintTracker.TrackedConstraint constraint
    ) {
        // conj(first)·second gives second's orientation expressed in first's frame. For unit
        // quaternions the conjugate is the inverse, and the normalize limits rounding drift.
        Quaterniond currentRelativeOrientation = new Quaterniond(first.logicalPose().orientation())
                .conjugate()
                .mul(second.logicalPose().orientation())
                .normalize();
        Vector3d firstWorldPoint = first.logicalPose().transformPosition(new Vector3d(constraint.firstLocalPoint()), new Vector3d());
        Vector3d secondWorldPoint = second.logicalPose().transformPosition(new Vector3d(constraint.secondLocalPoint()), new Vector3d());
        Vector3d sharedWorldPoint = firstWorldPoint.add(secondWorldPoint, new Vector3d()).mul(0.5);

        Vector3d firstAxisLocal = constraint.firstAxisLocal() != null ? new Vector3d(constraint.firstAxisLocal()) : null;
        Vector3d secondAxisLocal = constraint.secondAxisLocal() != null ? new Vector3d(constraint.secondAxisLocal()) : null;
        if (constraint.connectionMode() == ConnectionMode.BEARING) {
            Vector3d worldAxis = resolveCurrentBearingWorldAxis(first, second, constraint);
            firstAxisLocal = transformWorldAxisToLocal(first, worldAxis);
            secondAxisLocal = transformWorldAxisToLocal(second, worldAxis);
        }

        return new ConstraintRebuildState(
                first.logicalPose().transformPositionInverse(sharedWorldPoint, new Vector3d()),
                second.logicalPose().transformPositionInverse(sharedWorldPoint, new Vector3d()),
                currentRelativeOrientation,
                firstAxisLocal,
                secondAxisLocal
        );
    }

    /**
     * Turns each stored local axis into world space and averages the unit results. An axis that is
     * null or has squared length at or below 1e-6 is skipped. For example, (1,0,0) and (0,1,0) sum
     * to (1,1,0), which normalizes to about (0.707,0.707,0).
     */
    private static Vector3d resolveCurrentBearingWorldAxis(
            ServerSubLevel first,
            ServerSubLevel second,
            ToolgunConstraintTracker.TrackedConstraint constraint
    ) {
        Vector3d worldAxis = new Vector3d();
        int contributors = 0;
        if (constraint.firstAxisLocal() != null && constraint.firstAxisLocal().lengthSquared() > 1.0E-6) {
            Vector3d transformed = new Vector3d(constraint.firstAxisLocal());
            first.logicalPose().orientation().transform(transformed);
            if (transformed.lengthSquared() > 1.0E-6) {
                worldAxis.add(transformed.normalize());
                contributors++;
            }
        }

        if (constraint.secondAxisLocal() != null && constraint.secondAxisLocal().lengthSquared() > 1.0E-6) {
            Vector3d transformed = new Vector3d(constraint.secondAxisLocal());
            second.logicalPose().orientation().transform(transformed);
            if (transformed.lengthSquared() > 1.0E-6) {
                worldAxis.add(transformed.normalize());
                contributors++;
            }
        }

        // Falls back to world up (0,1,0) when no axis counted or when opposite axes cancel out.
        if (contributors == 0 || worldAxis.lengthSquared() <= 1.0E-6) {
            return new Vector3d(0.0, 1.0, 0.0);
        }

        return worldAxis.normalize();
    }

    /**
     * Applies the inverse orientation to bring the world axis into the sublevel's frame, falling
     * back to local (0,1,0) if the result is degenerate.
     */
    private static Vector3d transformWorldAxisToLocal(ServerSubLevel subLevel, Vector3d worldAxis) {
        Vector3d localAxis = new Vector3d(worldAxis);
        subLevel.logicalPose().orientation().transformInverse(localAxis);
        if (localAxis.lengthSquared() <= 1.0E-6) {
            return new Vector3d(0.0, 1.0, 0.0);
        }

        return localAxis.normalize();
    }

    /**
     * Unlike finish, this leaves the session in place.
     */
    private static TranslateSession requireSession(ServerLevel level, UUID playerId) throws IOException {
        TranslateSession session = SESSIONS.get(playerId);
        if (session == null || !session.dimensionId().equals(level.dimension().location().toString())) {
            throw new IOException("no active translate session");
        }

        return session;
    }

    /**
     * Throws IOException if the id is missing or is not a ServerSubLevel.
     */
    private static ServerSubLevel requireSubLevel(ServerLevel level, UUID subLevelId) throws IOException {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel subLevel = container.getSubLevel(subLevelId);
        if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
            throw new IOException("missing sublevel");
        }

        return serverSubLevel;
    }

    /**
     * Vectors and quaternions are copied, so later changes in the tracker do not alter the saved
     * state. Null axes stay null, and the handle is passed as is.
     */
    private static List<ToolgunConstraintTracker.TrackedConstraint> snapshotConstraints(UUID subLevelId) {
        List<ToolgunConstraintTracker.TrackedConstraint> snapshots = new ArrayList<>();
        for (ToolgunConstraintTracker.TrackedConstraint constraint : ToolgunConstraintTracker.getConstraintsForSubLevel(subLevelId)) {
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

    /**
     * pendingLocalOffset is changed in place by adjust, even though the record's own fields are
     * final.
     */
    private record TranslateSession(
            String dimensionId,
            UUID subLevelId,
            Vector3d pivotLocalPoint,
            Vector3d pendingLocalOffset,
            List<ToolgunConstraintTracker.TrackedConstraint> originalConstraints
    ) {
    }

    /**
     * The axes may be null for a non-bearing constraint that had none saved.
     */
    private record ConstraintRebuildState(
            Vector3d firstLocalPoint,
            Vector3d secondLocalPoint,
            Quaterniond relativeOrientation,
            Vector3d firstAxisLocal,
            Vector3d secondAxisLocal
    ) {
    }
}
