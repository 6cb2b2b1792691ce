/*
 * Keeps a static registry of toolgun physics constraints between pairs of sublevels, mirrors it
 * per dimension into level SavedData, and rebuilds constraints after a world load or a blueprint
 * load. register and removeConstraintsForSubLevel change TRACKED_CONSTRAINTS, then rewrite that
 * dimension's saved entries and push visuals to clients. On each server level tick, Events checks
 * every 10 ticks whether the loaded chunk sets of the referenced sublevels changed. It drops the
 * affected runtime constraints and retries restorePersistentConstraints on a delayed, capped
 * schedule until the dimension's tracked count reaches its saved count. writeConstraintsForSave
 * and restoreConstraintsFromSave move endpoints into and out of blueprint-local coordinates keyed
 * by blueprint ids. All static maps are shared by every dimension and keyed by the dimension id
 * string.
 */
package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ToolgunConstraintTracker {
    private static final boolean VERBOSE_CONSTRAINT_LOGGING = false;
    /**
     * Runtime constraints from every dimension, keyed by constraint id. LinkedHashMap keeps
     * registration order, so saved entries and visual snapshots follow that order. cleanupInvalid
     * prunes entries whose handle is null or invalid, and most public methods call it first.
     */
    private static final Map<UUID, TrackedConstraint> TRACKED_CONSTRAINTS = new LinkedHashMap<>();
    /**
     * Game tick of the last persistent-restore attempt per dimension id; the tick handler uses it
     * to space retries.
     */
    private static final Map<String, Long> LAST_RESTORE_ATTEMPT = new LinkedHashMap<>();
    /**
     * Game tick of the last chunk-lifecycle scan per dimension id, which limits scans to one per
     * CHUNK_LIFECYCLE_CHECK_INTERVAL_TICKS.
     */
    private static final Map<String, Long> LAST_CHUNK_LIFECYCLE_CHECK = new LinkedHashMap<>();
    /**
     * Tick at which restore tracking was armed for a dimension. Its absence means tracking is
     * stopped, and the tick handler then makes no restore attempts.
     */
    private static final Map<String, Long> FIRST_LEVEL_SEEN_TICK = new LinkedHashMap<>();
    /**
     * Number of restore attempts made since the dimension was last armed; reset to 0 by level load
     * and by rearming.
     */
    private static final Map<String, Integer> PERSISTENT_RESTORE_ATTEMPTS = new LinkedHashMap<>();
    /**
     * Last loaded-chunk fingerprint per sublevel, keyed by "dimensionId|sublevelUuid" as built by
     * subLevelChunkSignatureKey.
     */
    private static final Map<String, ChunkLoadSignature> SUBLEVEL_CHUNK_SIGNATURES = new LinkedHashMap<>();
    /**
     * With the 5-tick initial delay and 5-tick retry interval, attempts fall at armed tick +5,
     * +10, … +150. At +155 the count is 30 and tracking stops.
     */
    private static final int MAX_PERSISTENT_RESTORE_ATTEMPTS = 30;
    private static final long CHUNK_LIFECYCLE_CHECK_INTERVAL_TICKS = 10L;
    /**
     * A stored point whose three coordinates all lie within ±100000 is treated as already usable
     * as a local point and is kept as is.
     */
    private static final double LOCAL_COORDINATE_MAGNITUDE_LIMIT = 100000.0;
    /**
     * Largest gap, in blocks, between the world positions of two blueprint endpoints that
     * snapBlueprintConstraintEndpoints will close by moving the second sublevel.
     */
    private static final double BLUEPRINT_ENDPOINT_SNAP_DISTANCE = 2.0;
    private static final long PERSISTENT_RESTORE_INITIAL_DELAY_TICKS = 5L;
    private static final long PERSISTENT_RESTORE_RETRY_INTERVAL_TICKS = 5L;
    /**
     * Name under which ConstraintSavedData is stored in each level's data storage.
     */
    private static final String SAVE_ID = "create_aeronautics_toolgun_constraints";
    /**
     * List key used both inside ConstraintSavedData and, through constraintsTagName, by code that
     * writes blueprint files.
     */
    private static final String CONSTRAINTS_TAG = "toolgun_constraints";
    private static final String DIMENSION_TAG = "dimension";
    private static final String CONSTRAINT_ID_TAG = "constraint_id";
    private static final String FIRST_SUBLEVEL_TAG = "first_sublevel";
    private static final String SECOND_SUBLEVEL_TAG = "second_sublevel";
    private static final String MODE_TAG = "mode";
    private static final String FIRST_LOCAL_TAG = "first_local";
    private static final String SECOND_LOCAL_TAG = "second_local";
    private static final String FIRST_WORLD_TAG = "first_world";
    private static final String SECOND_WORLD_TAG = "second_world";
    private static final String FIRST_PLOT_LOCAL_TAG = "first_plot_local";
    private static final String SECOND_PLOT_LOCAL_TAG = "second_plot_local";
    private static final String FIRST_DISPLAY_LOCAL_TAG = "first_display_local";
    private static final String SECOND_DISPLAY_LOCAL_TAG = "second_display_local";
    private static final String RELATIVE_ORIENTATION_TAG = "relative_orientation";
    private static final String FIRST_AXIS_LOCAL_TAG = "first_axis_local";
    private static final String SECOND_AXIS_LOCAL_TAG = "second_axis_local";

    private ToolgunConstraintTracker() {
    }

    /**
     * Adds or replaces a constraint by id, persists the whole dimension and syncs visuals. A null
     * constraint or a null handle is logged and ignored, with no state change.
     */
    public static void register(ServerLevel level, TrackedConstraint constraint) {
        if (constraint == null || constraint.handle() == null) {
            AeronauticsStructureToolMod.LOGGER.warn("Skipping registration of invalid tracked constraint in {}", level.dimension().location());
            return;
        }
        // Dead entries are pruned first so they are not written to saved data by the
        // replaceForLevel call below.
        cleanupInvalid();
        TrackedConstraint previous = TRACKED_CONSTRAINTS.put(constraint.constraintId(), constraint);
        // A replaced entry's physics handle is removed so two handles do not exist for one id. The
        // identity check keeps a re-registration of the same handle from destroying itself.
        // Removal failures are swallowed.
        if (previous != null && previous.handle() != null && previous.handle() != constraint.handle()) {
            try {
                previous.handle().remove();
            } catch (Exception ignored) {
            }
        }
        // Rewrites only this level's dimension. toPersistent resolves the sublevels now, so the
        // world and plot-local backups reflect their current poses.
        persistentData(level).replaceForLevel(level, TRACKED_CONSTRAINTS.values());
        ModPayloads.syncConstraintVisuals(level);
    }

    /**
     * Removes every tracked constraint with either endpoint on the given sublevel, in any
     * dimension, and returns how many were removed. Saved data is then rewritten for the passed
     * level only.
     */
    public static int removeConstraintsForSubLevel(ServerLevel level, UUID subLevelId) {
        cleanupInvalid();
        int removed = 0;
        Iterator<TrackedConstraint> iterator = TRACKED_CONSTRAINTS.values().iterator();
        while (iterator.hasNext()) {
            TrackedConstraint constraint = iterator.next();
            if (!constraint.firstSubLevelId().equals(subLevelId) && !constraint.secondSubLevelId().equals(subLevelId)) {
                continue;
            }
            // Handles are non-null here because cleanupInvalid ran above. A failing remove is
            // ignored and the entry is still dropped from the map.
            try {
                constraint.handle().remove();
            } catch (Exception ignored) {
            }
            iterator.remove();
            removed++;
        }
        persistentData(level).replaceForLevel(level, TRACKED_CONSTRAINTS.values());
        ModPayloads.syncConstraintVisuals(level);
        return removed;
    }

    /**
     * Exports constraints for a blueprint. Runtime sublevel ids are replaced by the blueprint ids
     * from the capture plan, and endpoint and display points are converted to saved-local form.
     * Constraints touching a sublevel outside includedSublevels are left out, and the result is an
     * empty ListTag if none qualify.
     */
    public static ListTag writeConstraintsForSave(SubLevelFileStore.CapturePlan plan, Collection<ServerSubLevel> includedSublevels) {
        cleanupInvalid();
        // Maps runtime sublevel id to blueprint id, only for included sublevels the plan actually
        // captured.
        Map<UUID, UUID> blueprintIds = new LinkedHashMap<>();
        for (ServerSubLevel subLevel : includedSublevels) {
            SubLevelFileStore.CapturedSubLevel captured = plan.findByOriginalId(subLevel.getUniqueId());
            if (captured != null) {
                blueprintIds.put(subLevel.getUniqueId(), captured.blueprintId());
            }
        }

        ListTag constraints = new ListTag();
        for (TrackedConstraint constraint : TRACKED_CONSTRAINTS.values()) {
            UUID firstBlueprintId = blueprintIds.get(constraint.firstSubLevelId());
            UUID secondBlueprintId = blueprintIds.get(constraint.secondSubLevelId());
            // Only constraints with both endpoints inside the save selection are written
            if (firstBlueprintId == null || secondBlueprintId == null) {
                continue;
            }
            // The captured entry is looked up again by blueprint id because its sublevel supplies
            // the plot transform that toBlueprintConstraintLocal needs.
            SubLevelFileStore.CapturedSubLevel firstCaptured = plan.findByBlueprintId(firstBlueprintId);
            SubLevelFileStore.CapturedSubLevel secondCaptured = plan.findByBlueprintId(secondBlueprintId);
            if (firstCaptured == null || secondCaptured == null) {
                continue;
            }

            CompoundTag tag = new CompoundTag();
            Vector3d firstSavedLocal = toBlueprintConstraintLocal(firstCaptured, constraint.firstLocalPoint());
            Vector3d secondSavedLocal = toBlueprintConstraintLocal(secondCaptured, constraint.secondLocalPoint());
            // The runtime constraint id is written as a source id. On restore a fresh id is
            // generated, and this value appears only in logs.
            tag.putUUID(CONSTRAINT_ID_TAG, constraint.constraintId());
            tag.putUUID(FIRST_SUBLEVEL_TAG, firstBlueprintId);
            tag.putUUID(SECOND_SUBLEVEL_TAG, secondBlueprintId);
            tag.putString(MODE_TAG, constraint.connectionMode().name());
            tag.put(FIRST_DISPLAY_LOCAL_TAG, writeVector(toBlueprintConstraintLocal(firstCaptured, constraint.firstDisplayLocalPoint())));
            tag.put(SECOND_DISPLAY_LOCAL_TAG, writeVector(toBlueprintConstraintLocal(secondCaptured, constraint.secondDisplayLocalPoint())));
            tag.put(FIRST_LOCAL_TAG, writeVector(firstSavedLocal));
            tag.put(SECOND_LOCAL_TAG, writeVector(secondSavedLocal));
            // Orientation and axis vectors are stored without any coordinate transform, and the
            // restore side reads them back unchanged too.
            tag.put(RELATIVE_ORIENTATION_TAG, writeQuaternion(constraint.relativeOrientation()));
            if (constraint.firstAxisLocal() != null) {
                tag.put(FIRST_AXIS_LOCAL_TAG, writeVector(constraint.firstAxisLocal()));
            }
            if (constraint.secondAxisLocal() != null) {
                tag.put(SECOND_AXIS_LOCAL_TAG, writeVector(constraint.secondAxisLocal()));
            }
            constraints.add(tag);
        }
        return constraints;
    }

    /**
     * Rebuilds blueprint constraints once their sublevels are loaded; loadedSublevels is keyed by
     * blueprint id. A null or empty list returns without a visual sync. Each entry succeeds or
     * fails on its own, and failures are only logged.
     */
    public static void restoreConstraintsFromSave(ServerLevel level, ListTag constraintsTag, Map<UUID, SubLevelFileStore.LoadedSubLevel> loadedSublevels) {
        if (constraintsTag == null || constraintsTag.isEmpty()) {
            return;
        }
        cleanupInvalid();
        for (int i = 0; i < constraintsTag.size(); i++) {
            CompoundTag tag = constraintsTag.getCompound(i);
            restoreBlueprintConstraint(level, tag, loadedSublevels);
        }
        // register already syncs after each restored entry; this final sync also runs when every
        // entry was skipped.
        ModPayloads.syncConstraintVisuals(level);
    }

    /**
     * Rebuilds saved constraints of this level's dimension that are not currently tracked.
     * Restored records go straight into TRACKED_CONSTRAINTS without register, so saved data is not
     * rewritten and only the single sync at the end is sent. Tracking for the dimension stops only
     * when nothing was unresolved and the counts match.
     */
    public static void restorePersistentConstraints(ServerLevel level) {
        cleanupInvalid();
        ConstraintSavedData savedData = persistentData(level);
        String dimensionId = level.dimension().location().toString();
        boolean unresolvedAny = false;
        for (PersistentConstraint persistent : savedData.constraintsFor(level)) {
            // Skipping live ids keeps repeated tick retries from creating duplicate handles for
            // one constraint.
            if (TRACKED_CONSTRAINTS.containsKey(persistent.constraintId())) {
                continue;
            }
            try {
                // Resolution may fall back to the stored world points when the saved sublevel ids
                // no longer exist.
                ServerSubLevel first = resolvePersistentSubLevel(level, persistent.firstSubLevelId(), persistent.firstWorldPoint());
                ServerSubLevel second = resolvePersistentSubLevel(level, persistent.secondSubLevelId(), persistent.secondWorldPoint());
                if (first == null || second == null) {
                    unresolvedAny = true;
                    AeronauticsStructureToolMod.LOGGER.warn("Persistent toolgun constraint {} unresolved in {}: firstSubLevel={} secondSubLevel={} firstWorld={} secondWorld={}",
                            persistent.constraintId(),
                            dimensionId,
                            persistent.firstSubLevelId(),
                            persistent.secondSubLevelId(),
                            formatVector(persistent.firstWorldPoint()),
                            formatVector(persistent.secondWorldPoint()));
                    continue;
                }

                // The fallback lookups can map both ends onto one sublevel; such an entry is
                // skipped and counted as unresolved.
                if (first.getUniqueId().equals(second.getUniqueId())) {
                    unresolvedAny = true;
                    AeronauticsStructureToolMod.LOGGER.warn("Skipping persistent toolgun constraint {} in {} because both ends resolved to the same sublevel {}",
                            persistent.constraintId(),
                            dimensionId,
                            first.getUniqueId());
                    continue;
                }
                // Local points are re-derived against each sublevel's current plot and pose,
                // preferring the plot-local backup, then the raw value, then the world point.
                Vector3d firstLocalPoint = normalizePersistentLocalPoint(first, persistent.firstLocalPoint(), persistent.firstPlotLocalPoint(), persistent.firstWorldPoint());
                Vector3d secondLocalPoint = normalizePersistentLocalPoint(second, persistent.secondLocalPoint(), persistent.secondPlotLocalPoint(), persistent.secondWorldPoint());
                Vector3d firstDisplayLocalPoint = normalizePersistentDisplayLocalPoint(first, persistent.firstDisplayLocalPoint());
                Vector3d secondDisplayLocalPoint = normalizePersistentDisplayLocalPoint(second, persistent.secondDisplayLocalPoint());
                TrackedConstraint restored = SubLevelConstraintHelper.restoreTrackedConstraint(
                        level,
                        first,
                        second,
                        firstLocalPoint,
                        secondLocalPoint,
                        firstDisplayLocalPoint,
                        secondDisplayLocalPoint,
                        persistent.relativeOrientation(),
                        persistent.firstAxisLocal(),
                        persistent.secondAxisLocal(),
                        persistent.connectionMode(),
                        persistent.constraintId());
                if (restored == null || restored.handle() == null) {
                    unresolvedAny = true;
                    AeronauticsStructureToolMod.LOGGER.warn("Persistent toolgun constraint {} in {} did not produce a valid handle", persistent.constraintId(), dimensionId);
                    continue;
                }
                TRACKED_CONSTRAINTS.put(restored.constraintId(), restored);
            } catch (Exception exception) {
                AeronauticsStructureToolMod.LOGGER.warn("Failed to restore persistent toolgun constraint {}", persistent.constraintId(), exception);
            }
        }
        // Saved entries are compared with tracked constraints of the same dimension. If any entry
        // failed, the tick handler keeps retrying until its attempt cap.
        if (!unresolvedAny && savedData.constraintsFor(level).size() == TRACKED_CONSTRAINTS.values().stream().filter(c -> dimensionId.equals(c.dimensionId())).count()) {
            stopPersistentRestoreTracking(dimensionId);
        }
        ModPayloads.syncConstraintVisuals(level);
    }

    public static ListTag emptyConstraintList() {
        return new ListTag();
    }

    /**
     * Exposes the saved-data list key so other code can store blueprint constraints under the same
     * name.
     */
    public static String constraintsTagName() {
        return CONSTRAINTS_TAG;
    }

    /**
     * Returns a new list of the live tracked records that touch the sublevel, from every
     * dimension, not copies.
     */
    public static List<TrackedConstraint> getConstraintsForSubLevel(UUID subLevelId) {
        cleanupInvalid();
        List<TrackedConstraint> results = new ArrayList<>();
        for (TrackedConstraint constraint : TRACKED_CONSTRAINTS.values()) {
            if (constraint.firstSubLevelId().equals(subLevelId) || constraint.secondSubLevelId().equals(subLevelId)) {
                results.add(constraint);
            }
        }
        return results;
    }

    /**
     * Drops tracked entries whose handle is null or no longer valid. Saved data is not changed, so
     * a dropped entry stays persisted and can be rebuilt by restorePersistentConstraints while
     * restore tracking is armed.
     */
    public static void cleanupInvalid() {
        Iterator<TrackedConstraint> iterator = TRACKED_CONSTRAINTS.values().iterator();
        while (iterator.hasNext()) {
            TrackedConstraint constraint = iterator.next();
            PhysicsConstraintHandle handle = constraint.handle();
            if (handle == null || !handle.isValid()) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds the client-facing view for one dimension. Vectors are copied so a snapshot shares no
     * mutable vector with the tracked record. Only the first axis is carried, as null when absent.
     */
    public static List<ConstraintVisualSnapshot> getConstraintVisualSnapshots(ServerLevel level) {
        cleanupInvalid();
        String dimensionId = level.dimension().location().toString();
        List<ConstraintVisualSnapshot> snapshots = new ArrayList<>();
        for (TrackedConstraint constraint : TRACKED_CONSTRAINTS.values()) {
            if (!dimensionId.equals(constraint.dimensionId())) {
                continue;
            }
            snapshots.add(new ConstraintVisualSnapshot(
                    constraint.firstSubLevelId(),
                    constraint.secondSubLevelId(),
                    constraint.connectionMode(),
                    new Vector3d(constraint.firstDisplayLocalPoint()),
                    new Vector3d(constraint.secondDisplayLocalPoint()),
                    new Vector3d(constraint.firstLocalPoint()),
                    new Vector3d(constraint.secondLocalPoint()),
                    constraint.firstAxisLocal() == null ? null : new Vector3d(constraint.firstAxisLocal())));
        }
        return snapshots;
    }

    /**
     * Finds the sublevel for a saved endpoint in three stages. First the saved id is tried, then
     * the sublevel containing the block at the stored world point, then the nearest plot center. A
     * null stored point stops after the first stage.
     */
    private static ServerSubLevel resolvePersistentSubLevel(ServerLevel level, UUID preferredId, Vector3d storedPoint) {
        if (SubLevelContainer.getContainer(level).getSubLevel(preferredId) instanceof ServerSubLevel subLevel) {
            return subLevel;
        }
        if (storedPoint == null) {
            return null;
        }
        // BlockPos.containing floors each coordinate, so (-0.5, 3.2, 7.9) becomes block (-1, 3,
        // 7).
        BlockPos anchorPos = BlockPos.containing(storedPoint.x, storedPoint.y, storedPoint.z);
        SubLevel containing = Sable.HELPER.getContaining(level, anchorPos);
        if (containing instanceof ServerSubLevel serverSubLevel) {
            return serverSubLevel;
        }
        // Fall back to the sublevel whose plot center is closest to the stored world point
        ServerSubLevel best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerSubLevel candidate : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            BlockPos centerBlock = candidate.getPlot().getCenterBlock();
            // The plot's center block is mapped to world space through the candidate's logical
            // pose for the distance test.
            Vector3d candidateWorld = candidate.logicalPose().transformPosition(new Vector3d(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ()), new Vector3d());
            double distance = candidateWorld.distanceSquared(storedPoint);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        // Distances are squared, so the limit is 64 blocks. A center 50 blocks away gives 2500 ≤
        // 4096 and is used, while one 70 blocks away gives 4900 and yields null. With no
        // sublevels, bestDistance stays at MAX_VALUE and the result is null.
        return bestDistance <= 64.0 * 64.0 ? best : null;
    }

    /**
     * Inverse of toBlueprintConstraintLocal on the loading side. A point whose block is already
     * inside the loaded plot is copied, and any other point is treated as saved-local and mapped
     * with toGlobalPosition. Null inputs pass through unchanged.
     */
    private static Vector3d normalizeBlueprintConstraintPoint(SubLevelFileStore.LoadedSubLevel loaded, Vector3d storedPoint) {
        if (loaded == null || storedPoint == null) {
            return storedPoint;
        }

        BlockPos storedBlockPos = BlockPos.containing(storedPoint.x, storedPoint.y, storedPoint.z);
        if (loaded.transform().containsPlotAbsolute(storedBlockPos)) {
            return new Vector3d(storedPoint);
        }

        return loaded.transform().toGlobalPosition(storedPoint);
    }

    /**
     * Converts a runtime point into blueprint saved-local form only if its block lies inside the
     * captured sublevel's plot. Points outside the plot are copied unchanged, and a null point is
     * returned as null.
     */
    private static Vector3d toBlueprintConstraintLocal(SubLevelFileStore.CapturedSubLevel captured, Vector3d runtimePoint) {
        if (captured == null || runtimePoint == null) {
            return runtimePoint;
        }

        // The transform is captured from the sublevel's state at the moment of export.
        SubLevelFileStore.PlotBlockTransform transform = SubLevelFileStore.PlotBlockTransform.capture(captured.subLevel());
        BlockPos blockPos = BlockPos.containing(runtimePoint.x, runtimePoint.y, runtimePoint.z);
        if (!transform.containsPlotAbsolute(blockPos)) {
            return new Vector3d(runtimePoint);
        }

        // The point is copied before conversion so the tracked record's vector is left untouched.
        return transform.toSavedLocalPosition(new Vector3d(runtimePoint));
    }

    /**
     * Restores one blueprint entry. Both blueprint ids must map to loaded sublevels, otherwise the
     * entry is logged and skipped.
     */
    private static void restoreBlueprintConstraint(
            ServerLevel level,
            CompoundTag tag,
            Map<UUID, SubLevelFileStore.LoadedSubLevel> loadedSublevels) {
        UUID firstBlueprintId = tag.getUUID(FIRST_SUBLEVEL_TAG);
        UUID secondBlueprintId = tag.getUUID(SECOND_SUBLEVEL_TAG);
        SubLevelFileStore.LoadedSubLevel firstLoaded = loadedSublevels.get(firstBlueprintId);
        SubLevelFileStore.LoadedSubLevel secondLoaded = loadedSublevels.get(secondBlueprintId);
        if (firstLoaded == null || secondLoaded == null) {
            AeronauticsStructureToolMod.LOGGER.warn("Constraint blueprint restore skip in {}: firstBlueprint={} secondBlueprint={} firstLoaded={} secondLoaded={} entry={}",
                    level.dimension().location(),
                    firstBlueprintId,
                    secondBlueprintId,
                    firstLoaded != null,
                    secondLoaded != null,
                    describeConstraintTag(tag));
            return;
        }

        UUID sourceConstraintId = tag.contains(CONSTRAINT_ID_TAG) ? tag.getUUID(CONSTRAINT_ID_TAG) : null;
        // A new random id is used, so a restored constraint never replaces an existing tracked
        // entry in register, even when the same blueprint is loaded twice.
        UUID constraintId = UUID.randomUUID();
        ConnectionMode connectionMode = ConnectionMode.fromName(tag.getString(MODE_TAG));
        // Display points are optional and stay null when absent. Present ones are normalized like
        // the constraint points.
        Vector3d firstDisplayPoint = tag.contains(FIRST_DISPLAY_LOCAL_TAG, Tag.TAG_COMPOUND) ? normalizeBlueprintConstraintPoint(firstLoaded, readVector(tag.getCompound(FIRST_DISPLAY_LOCAL_TAG))) : null;
        Vector3d secondDisplayPoint = tag.contains(SECOND_DISPLAY_LOCAL_TAG, Tag.TAG_COMPOUND) ? normalizeBlueprintConstraintPoint(secondLoaded, readVector(tag.getCompound(SECOND_DISPLAY_LOCAL_TAG))) : null;
        // The endpoint vectors are read without a presence check, so a missing tag reads as (0, 0,
        // 0) through getCompound and getDouble.
        Vector3d firstPoint = normalizeBlueprintConstraintPoint(firstLoaded, readVector(tag.getCompound(FIRST_LOCAL_TAG)));
        Vector3d secondPoint = normalizeBlueprintConstraintPoint(secondLoaded, readVector(tag.getCompound(SECOND_LOCAL_TAG)));
        Quaterniond relativeOrientation = readQuaternion(tag.getCompound(RELATIVE_ORIENTATION_TAG));
        // Axes are read as written, with no plot transform, matching the export side.
        Vector3d firstAxisLocal = tag.contains(FIRST_AXIS_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(tag.getCompound(FIRST_AXIS_LOCAL_TAG)) : null;
        Vector3d secondAxisLocal = tag.contains(SECOND_AXIS_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(tag.getCompound(SECOND_AXIS_LOCAL_TAG)) : null;

        try {
            // The snap runs before the constraint is built, so the physics constraint is created
            // with its endpoints already together.
            snapBlueprintConstraintEndpoints(level, firstLoaded, firstPoint, secondLoaded, secondPoint, sourceConstraintId, constraintId);
            TrackedConstraint restored = SubLevelConstraintHelper.restoreTrackedConstraint(
                    level,
                    firstLoaded.subLevel(),
                    secondLoaded.subLevel(),
                    firstPoint,
                    secondPoint,
                    firstDisplayPoint,
                    secondDisplayPoint,
                    relativeOrientation,
                    firstAxisLocal,
                    secondAxisLocal,
                    connectionMode,
                    constraintId);
            if (restored == null || restored.handle() == null) {
                AeronauticsStructureToolMod.LOGGER.warn("Constraint blueprint restore produced invalid handle in {}: constraintId={} entry={}",
                        level.dimension().location(),
                        constraintId,
                        describeConstraintTag(tag));
                return;
            }
            // register persists the new constraint and syncs visuals for it.
            register(level, restored);
        } catch (Exception exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to restore blueprint toolgun constraint source={} runtime={} in {}",
                    sourceConstraintId,
                    constraintId,
                    level.dimension().location(),
                    exception);
        }
    }

    // Moves the second sublevel so both endpoints meet, unless they already coincide or are too far apart
    private static void snapBlueprintConstraintEndpoints(
            ServerLevel level,
            SubLevelFileStore.LoadedSubLevel firstLoaded,
            Vector3d firstPoint,
            SubLevelFileStore.LoadedSubLevel secondLoaded,
            Vector3d secondPoint,
            UUID sourceConstraintId,
            UUID runtimeConstraintId) throws IOException {
        // Copies are passed because transformPosition writes into its destination, leaving the
        // caller's points unchanged.
        Vector3d firstWorld = firstLoaded.subLevel().logicalPose().transformPosition(new Vector3d(firstPoint), new Vector3d());
        Vector3d secondWorld = secondLoaded.subLevel().logicalPose().transformPosition(new Vector3d(secondPoint), new Vector3d());
        // For example, a gap of 1.5 moves the second sublevel, while 0.00005 or 3.0 leaves it as
        // is. The 2.0 limit is inclusive.
        double distance = firstWorld.distance(secondWorld);
        if (distance <= 1.0e-4) {
            return;
        }
        if (distance > BLUEPRINT_ENDPOINT_SNAP_DISTANCE) {
            return;
        }
        // Moves the second sublevel so its local endpoint lands on the first endpoint's world
        // position.
        SubLevelConstraintHelper.moveSubLevelPointToWorld(level, secondLoaded.subLevel(), new Vector3d(secondPoint), new Vector3d(firstWorld));
    }

    /**
     * Chooses the best available source for a saved local point. The order is the plot-local
     * backup through the current plot transform, then the raw point if small enough, then the
     * world point inverted through the current pose, then plot containment, and last
     * toGlobalPosition. A null sublevel or null point is returned unchanged.
     */
    private static Vector3d normalizePersistentLocalPoint(ServerSubLevel subLevel, Vector3d storedPoint, Vector3d storedPlotLocalPoint, Vector3d worldPoint) {
        if (subLevel == null || storedPoint == null) {
            return storedPoint;
        }

        if (storedPlotLocalPoint != null) {
            SubLevelFileStore.PlotBlockTransform transform = SubLevelFileStore.PlotBlockTransform.capture(subLevel);
            return transform.toGlobalPosition(new Vector3d(storedPlotLocalPoint));
        }

        // For example, (12.5, 64, -3) passes the magnitude test and is kept as a copy, even when a
        // world backup exists.
        if (looksLikeSavedLocalPoint(storedPoint)) {
            return new Vector3d(storedPoint);
        }

        // The world point is inverted through the sublevel's current logical pose, not the pose it
        // had when saved.
        if (worldPoint != null) {
            return subLevel.logicalPose().transformPositionInverse(new Vector3d(worldPoint), new Vector3d());
        }

        // Reached only when there is no plot-local or world backup and a coordinate exceeds
        // ±100000.
        SubLevelFileStore.PlotBlockTransform transform = SubLevelFileStore.PlotBlockTransform.capture(subLevel);
        if (transform.containsPlotAbsolute(BlockPos.containing(storedPoint.x, storedPoint.y, storedPoint.z))) {
            return new Vector3d(storedPoint);
        }

        return transform.toGlobalPosition(storedPoint);
    }

    /**
     * Display points have no plot-local or world backup. Small-magnitude points and points already
     * inside the plot are kept, as a copy. Anything else goes through toGlobalPosition.
     */
    private static Vector3d normalizePersistentDisplayLocalPoint(ServerSubLevel subLevel, Vector3d storedPoint) {
        // A null display point stays null and is passed on as null to restoreTrackedConstraint.
        if (subLevel == null || storedPoint == null) {
            return storedPoint;
        }

        if (looksLikeSavedLocalPoint(storedPoint)) {
            return new Vector3d(storedPoint);
        }

        SubLevelFileStore.PlotBlockTransform transform = SubLevelFileStore.PlotBlockTransform.capture(subLevel);
        if (transform.containsPlotAbsolute(BlockPos.containing(storedPoint.x, storedPoint.y, storedPoint.z))) {
            return new Vector3d(storedPoint);
        }

        return transform.toGlobalPosition(new Vector3d(storedPoint));
    }

    /**
     * Bounds are inclusive on each axis, so (100000, 0, 0) passes and (100000.5, 0, 0) does not.
     * Any NaN coordinate fails because its comparisons are false.
     */
    private static boolean looksLikeSavedLocalPoint(Vector3d storedPoint) {
        return Math.abs(storedPoint.x) <= LOCAL_COORDINATE_MAGNITUDE_LIMIT
                && Math.abs(storedPoint.y) <= LOCAL_COORDINATE_MAGNITUDE_LIMIT
                && Math.abs(storedPoint.z) <= LOCAL_COORDINATE_MAGNITUDE_LIMIT;
    }

    /**
     * Removes the physics handles and map entries of one dimension only. Saved data is kept, so
     * the constraints can be restored on the next load. A null handle throws inside the try and is
     * ignored like any other failure.
     */
    private static void clearTrackedForDimension(String dimensionId) {
        Iterator<TrackedConstraint> iterator = TRACKED_CONSTRAINTS.values().iterator();
        while (iterator.hasNext()) {
            TrackedConstraint constraint = iterator.next();
            if (!dimensionId.equals(constraint.dimensionId())) {
                continue;
            }
            try {
                constraint.handle().remove();
            } catch (Exception ignored) {
            }
            iterator.remove();
        }
    }

    /**
     * Removing the first-seen tick makes the tick handler return before any restore attempt until
     * the dimension is rearmed. Chunk signatures are kept, so lifecycle scans continue.
     */
    private static void stopPersistentRestoreTracking(String dimensionId) {
        LAST_RESTORE_ATTEMPT.remove(dimensionId);
        FIRST_LEVEL_SEEN_TICK.remove(dimensionId);
        PERSISTENT_RESTORE_ATTEMPTS.remove(dimensionId);
    }

    private static void clearChunkSignaturesForDimension(String dimensionId) {
        // The trailing separator keeps "a:b" from matching keys of a dimension named "a:bc".
        String prefix = dimensionId + "|";
        SUBLEVEL_CHUNK_SIGNATURES.keySet().removeIf(key -> key.startsWith(prefix));
        LAST_CHUNK_LIFECYCLE_CHECK.remove(dimensionId);
    }

    private static String subLevelChunkSignatureKey(String dimensionId, UUID subLevelId) {
        return dimensionId + "|" + subLevelId;
    }

    // Cheap fingerprint of the set of loaded plot chunks, used to detect load/unload changes
    private static ChunkLoadSignature loadedChunkSignature(ServerSubLevel subLevel) {
        // Count, XOR and sum of the packed chunk positions are all order-independent, so the same
        // set gives an equal signature whatever the iteration order. The sum may overflow and
        // wrap, which stays deterministic.
        int count = 0;
        long xor = 0L;
        long sum = 0L;
        for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            ChunkPos pos = holder.getChunk().getPos();
            // ChunkPos.asLong packs x and z into one long, so each chunk contributes one value.
            long chunkPos = ChunkPos.asLong(pos.x, pos.z);
            count++;
            xor ^= chunkPos;
            sum += chunkPos;
        }
        return new ChunkLoadSignature(count, xor, sum);
    }

    /**
     * Restarts scheduling for a dimension. The first-seen tick is set to now, so the next attempt
     * waits the 5-tick initial delay, and the attempt count returns to 0.
     */
    private static void rearmPersistentRestoreTracking(ServerLevel level, String dimensionId, long now, String reason) {
        FIRST_LEVEL_SEEN_TICK.put(dimensionId, now);
        LAST_RESTORE_ATTEMPT.remove(dimensionId);
        PERSISTENT_RESTORE_ATTEMPTS.put(dimensionId, 0);
    }

    /**
     * Returns the ids of referenced sublevels whose loaded chunk set changed since the previous
     * scan. The first sighting of a sublevel only records its signature, and a sublevel that
     * disappeared counts as changed only if it had a recorded signature.
     */
    private static Set<UUID> collectSubLevelsWithChunkLifecycleChanges(
            ServerLevel level,
            String dimensionId,
            Collection<PersistentConstraint> persistedConstraints) {
        Set<UUID> referencedSubLevels = new HashSet<>();
        Set<UUID> changedSubLevels = new HashSet<>();
        for (PersistentConstraint constraint : persistedConstraints) {
            referencedSubLevels.add(constraint.firstSubLevelId());
            referencedSubLevels.add(constraint.secondSubLevelId());
        }

        // Only sublevels named by saved constraints of this dimension are fingerprinted.
        for (UUID subLevelId : referencedSubLevels) {
            String key = subLevelChunkSignatureKey(dimensionId, subLevelId);
            ServerSubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId) instanceof ServerSubLevel serverSubLevel ? serverSubLevel : null;
            if (subLevel == null) {
                if (SUBLEVEL_CHUNK_SIGNATURES.remove(key) != null) {
                    changedSubLevels.add(subLevelId);
                }
                continue;
            }

            ChunkLoadSignature currentSignature = loadedChunkSignature(subLevel);
            // put returns the previous signature while storing the new one, so the comparison and
            // the update happen in one step.
            ChunkLoadSignature previousSignature = SUBLEVEL_CHUNK_SIGNATURES.put(key, currentSignature);
            if (previousSignature != null && !previousSignature.equals(currentSignature)) {
                changedSubLevels.add(subLevelId);
            }
        }

        String prefix = dimensionId + "|";
        // Signature keys of this dimension that are no longer referenced are dropped. The key
        // suffix after the prefix is parsed back into a UUID.
        SUBLEVEL_CHUNK_SIGNATURES.keySet().removeIf(key -> key.startsWith(prefix) && !referencedSubLevels.contains(UUID.fromString(key.substring(prefix.length()))));
        return changedSubLevels;
    }

    /**
     * Removes runtime constraints of one dimension that touch any given sublevel, leaving saved
     * data intact so the restore loop can rebuild them. It returns whether anything was removed,
     * and returns false at once for an empty set.
     */
    private static boolean removeRuntimeConstraintsForSubLevels(String dimensionId, Collection<UUID> subLevelIds) {
        if (subLevelIds.isEmpty()) {
            return false;
        }
        boolean removedAny = false;
        Iterator<TrackedConstraint> iterator = TRACKED_CONSTRAINTS.values().iterator();
        while (iterator.hasNext()) {
            TrackedConstraint constraint = iterator.next();
            if (!dimensionId.equals(constraint.dimensionId())) {
                continue;
            }
            if (!(subLevelIds.contains(constraint.firstSubLevelId()) || subLevelIds.contains(constraint.secondSubLevelId()))) {
                continue;
            }
            try {
                if (constraint.handle() != null) {
                    constraint.handle().remove();
                }
            } catch (Exception ignored) {
            }
            iterator.remove();
            removedAny = true;
        }
        return removedAny;
    }

    /**
     * Stores the three components as doubles under "x", "y" and "z"; readVector reads the same
     * keys.
     */
    private static CompoundTag writeVector(Vector3d vector) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", vector.x);
        tag.putDouble("y", vector.y);
        tag.putDouble("z", vector.z);
        return tag;
    }

    /**
     * Absent keys read as 0.0, so an empty compound becomes (0, 0, 0).
     */
    private static Vector3d readVector(CompoundTag tag) {
        return new Vector3d(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }

    /**
     * Stores all four components, including "w", so readQuaternion can rebuild the exact value.
     */
    private static CompoundTag writeQuaternion(Quaterniond quaternion) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", quaternion.x);
        tag.putDouble("y", quaternion.y);
        tag.putDouble("z", quaternion.z);
        tag.putDouble("w", quaternion.w);
        return tag;
    }

    private static Quaterniond readQuaternion(CompoundTag tag) {
        return new Quaterniond(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getDouble("w"));
    }

    /**
     * Locale.ROOT keeps the dot as decimal separator whatever the server locale. Values are
     * rounded to three places, and null prints as "null".
     */
    private static String formatVector(Vector3d vector) {
        if (vector == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", vector.x, vector.y, vector.z);
    }

    private static String formatQuaternion(Quaterniond quaternion) {
        if (quaternion == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)", quaternion.x, quaternion.y, quaternion.z, quaternion.w);
    }

    /**
     * Builds a one-line summary of a tracked constraint for logs. A null constraint prints as
     * "null", and a missing or invalid handle shows handleValid=false.
     */
    private static String describeTrackedConstraint(TrackedConstraint constraint) {
        if (constraint == null) {
            return "null";
        }
        return String.format(
                Locale.ROOT,
                "id=%s dim=%s first=%s second=%s mode=%s firstLocal=%s secondLocal=%s relativeOrientation=%s firstAxisLocal=%s secondAxisLocal=%s handleValid=%s",
                constraint.constraintId(),
                constraint.dimensionId(),
                constraint.firstSubLevelId(),
                constraint.secondSubLevelId(),
                constraint.connectionMode(),
                formatVector(constraint.firstLocalPoint()),
                formatVector(constraint.secondLocalPoint()),
                formatQuaternion(constraint.relativeOrientation()),
                formatVector(constraint.firstAxisLocal()),
                formatVector(constraint.secondAxisLocal()),
                constraint.handle() != null && constraint.handle().isValid());
    }

    private static String describeConstraintTag(CompoundTag tag) {
        return String.format(
                Locale.ROOT,
                "constraintId=%s firstBlueprint=%s secondBlueprint=%s mode=%s firstLocal=%s secondLocal=%s relativeOrientation=%s firstAxisLocal=%s secondAxisLocal=%s",
                tag.contains(CONSTRAINT_ID_TAG) ? tag.getUUID(CONSTRAINT_ID_TAG) : "<missing>",
                tag.contains(FIRST_SUBLEVEL_TAG) ? tag.getUUID(FIRST_SUBLEVEL_TAG) : "<missing>",
                tag.contains(SECOND_SUBLEVEL_TAG) ? tag.getUUID(SECOND_SUBLEVEL_TAG) : "<missing>",
                tag.getString(MODE_TAG),
                tag.contains(FIRST_LOCAL_TAG, Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound(FIRST_LOCAL_TAG))) : "<none>",
                tag.contains(SECOND_LOCAL_TAG, Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound(SECOND_LOCAL_TAG))) : "<none>",
                tag.contains(RELATIVE_ORIENTATION_TAG, Tag.TAG_COMPOUND) ? formatQuaternion(readQuaternion(tag.getCompound(RELATIVE_ORIENTATION_TAG))) : "<none>",
                tag.contains(FIRST_AXIS_LOCAL_TAG, Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound(FIRST_AXIS_LOCAL_TAG))) : "<none>",
                tag.contains(SECOND_AXIS_LOCAL_TAG, Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound(SECOND_AXIS_LOCAL_TAG))) : "<none>");
    }

    /**
     * computeIfAbsent loads the saved data from disk under SAVE_ID or creates an empty one through
     * the factory, and returns the same instance for later calls on that level.
     */
    private static ConstraintSavedData persistentData(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(ConstraintSavedData.factory(), SAVE_ID);
    }

    /**
     * Converts a tracked constraint into its saved form with backups for later resolution. If a
     * sublevel cannot be found by id now, its world and plot-local backups are null.
     */
    private static PersistentConstraint toPersistent(ServerLevel level, TrackedConstraint trackedConstraint) {
        ServerSubLevel first = SubLevelContainer.getContainer(level).getSubLevel(trackedConstraint.firstSubLevelId()) instanceof ServerSubLevel subLevel ? subLevel : null;
        ServerSubLevel second = SubLevelContainer.getContainer(level).getSubLevel(trackedConstraint.secondSubLevelId()) instanceof ServerSubLevel secondSubLevel ? secondSubLevel : null;
        SubLevelFileStore.PlotBlockTransform firstTransform = first == null ? null : SubLevelFileStore.PlotBlockTransform.capture(first);
        SubLevelFileStore.PlotBlockTransform secondTransform = second == null ? null : SubLevelFileStore.PlotBlockTransform.capture(second);
        Vector3d firstStored = new Vector3d(trackedConstraint.firstLocalPoint());
        Vector3d secondStored = new Vector3d(trackedConstraint.secondLocalPoint());
        return new PersistentConstraint(
                trackedConstraint.dimensionId(),
                trackedConstraint.constraintId(),
                trackedConstraint.firstSubLevelId(),
                trackedConstraint.secondSubLevelId(),
                trackedConstraint.connectionMode(),
                new Vector3d(trackedConstraint.firstDisplayLocalPoint()),
                new Vector3d(trackedConstraint.secondDisplayLocalPoint()),
                firstStored,
                secondStored,
                first == null ? null : first.logicalPose().transformPosition(new Vector3d(trackedConstraint.firstLocalPoint()), new Vector3d()),
                second == null ? null : second.logicalPose().transformPosition(new Vector3d(trackedConstraint.secondLocalPoint()), new Vector3d()),
                firstTransform == null ? null : firstTransform.toSavedLocalPosition(new Vector3d(trackedConstraint.firstLocalPoint())),
                secondTransform == null ? null : secondTransform.toSavedLocalPosition(new Vector3d(trackedConstraint.secondLocalPoint())),
                new Quaterniond(trackedConstraint.relativeOrientation()),
                trackedConstraint.firstAxisLocal() == null ? null : new Vector3d(trackedConstraint.firstAxisLocal()),
                trackedConstraint.secondAxisLocal() == null ? null : new Vector3d(trackedConstraint.secondAxisLocal()));
    }

    /**
     * Live constraint record. The local points are mapped to world space by each sublevel's
     * logical pose, and the display points are sent to clients for rendering. The handle links the
     * record to the physics engine, and cleanupInvalid drops the record once the handle is no
     * longer valid.
     */
    public record TrackedConstraint(
            String dimensionId,
            UUID constraintId,
            UUID firstSubLevelId,
            UUID secondSubLevelId,
            ConnectionMode connectionMode,
            Vector3d firstDisplayLocalPoint,
            Vector3d secondDisplayLocalPoint,
            Vector3d firstLocalPoint,
            Vector3d secondLocalPoint,
            Quaterniond relativeOrientation,
            Vector3d firstAxisLocal,
            Vector3d secondAxisLocal,
            PhysicsConstraintHandle handle) {
    }

    /**
     * Client-bound copy of one constraint, limited to what rendering needs; only the first axis is
     * included.
     */
    public record ConstraintVisualSnapshot(
            UUID firstSubLevelId,
            UUID secondSubLevelId,
            ConnectionMode connectionMode,
            Vector3d firstDisplayLocalPoint,
            Vector3d secondDisplayLocalPoint,
            Vector3d firstConstraintLocalPoint,
            Vector3d secondConstraintLocalPoint,
            Vector3d firstAxisLocal) {
    }

    /**
     * Saved form of a constraint. It adds world and plot-local backups of each endpoint so restore
     * can still place it when sublevel ids or plot coordinates differ from those at save time.
     */
    private record PersistentConstraint(
            String dimensionId,
            UUID constraintId,
            UUID firstSubLevelId,
            UUID secondSubLevelId,
            ConnectionMode connectionMode,
            Vector3d firstDisplayLocalPoint,
            Vector3d secondDisplayLocalPoint,
            Vector3d firstLocalPoint,
            Vector3d secondLocalPoint,
            Vector3d firstWorldPoint,
            Vector3d secondWorldPoint,
            Vector3d firstPlotLocalPoint,
            Vector3d secondPlotLocalPoint,
            Quaterniond relativeOrientation,
            Vector3d firstAxisLocal,
            Vector3d secondAxisLocal) {
    }

    /**
     * Record equality compares all three fields, which is how a changed chunk set is detected.
     */
    private record ChunkLoadSignature(int count, long xor, long sum) {
    }

    /**
     * Per-level saved data holding entries keyed by constraint id. Each entry also records its
     * dimension, and replaceForLevel and constraintsFor filter on it.
     */
    private static final class ConstraintSavedData extends SavedData {
        private final Map<UUID, PersistentConstraint> constraints = new LinkedHashMap<>();

        /**
         * The constructor creates empty data, and load is used when saved data already exists.
         */
        static SavedData.Factory<ConstraintSavedData> factory() {
            return new SavedData.Factory<>(ConstraintSavedData::new, ConstraintSavedData::load);
        }

        /**
         * Rebuilds entries from the list tag. Optional vectors become null when absent, while
         * endpoints and orientation are read directly. A repeated constraint id overwrites the
         * earlier entry.
         */
        static ConstraintSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
            ConstraintSavedData data = new ConstraintSavedData();
            ListTag list = tag.getList(CONSTRAINTS_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                UUID constraintId = entry.getUUID(CONSTRAINT_ID_TAG);
                data.constraints.put(constraintId, new PersistentConstraint(
                        entry.getString(DIMENSION_TAG),
                        constraintId,
                        entry.getUUID(FIRST_SUBLEVEL_TAG),
                        entry.getUUID(SECOND_SUBLEVEL_TAG),
                        ConnectionMode.fromName(entry.getString(MODE_TAG)),
                        entry.contains(FIRST_DISPLAY_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(FIRST_DISPLAY_LOCAL_TAG)) : null,
                        entry.contains(SECOND_DISPLAY_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(SECOND_DISPLAY_LOCAL_TAG)) : null,
                        readVector(entry.getCompound(FIRST_LOCAL_TAG)),
                        readVector(entry.getCompound(SECOND_LOCAL_TAG)),
                        entry.contains(FIRST_WORLD_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(FIRST_WORLD_TAG)) : null,
                        entry.contains(SECOND_WORLD_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(SECOND_WORLD_TAG)) : null,
                        entry.contains(FIRST_PLOT_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(FIRST_PLOT_LOCAL_TAG)) : null,
                        entry.contains(SECOND_PLOT_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(SECOND_PLOT_LOCAL_TAG)) : null,
                        readQuaternion(entry.getCompound(RELATIVE_ORIENTATION_TAG)),
                        entry.contains(FIRST_AXIS_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(FIRST_AXIS_LOCAL_TAG)) : null,
                        entry.contains(SECOND_AXIS_LOCAL_TAG, Tag.TAG_COMPOUND) ? readVector(entry.getCompound(SECOND_AXIS_LOCAL_TAG)) : null));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (PersistentConstraint constraint : constraints.values()) {
                CompoundTag entry = new CompoundTag();
                entry.putString(DIMENSION_TAG, constraint.dimensionId());
                entry.putUUID(CONSTRAINT_ID_TAG, constraint.constraintId());
                entry.putUUID(FIRST_SUBLEVEL_TAG, constraint.firstSubLevelId());
                entry.putUUID(SECOND_SUBLEVEL_TAG, constraint.secondSubLevelId());
                entry.putString(MODE_TAG, constraint.connectionMode().name());
                if (constraint.firstDisplayLocalPoint() != null) {
                    entry.put(FIRST_DISPLAY_LOCAL_TAG, writeVector(constraint.firstDisplayLocalPoint()));
                }
                if (constraint.secondDisplayLocalPoint() != null) {
                    entry.put(SECOND_DISPLAY_LOCAL_TAG, writeVector(constraint.secondDisplayLocalPoint()));
                }
                entry.put(FIRST_LOCAL_TAG, writeVector(constraint.firstLocalPoint()));
                entry.put(SECOND_LOCAL_TAG, writeVector(constraint.secondLocalPoint()));
                if (constraint.firstWorldPoint() != null) {
                    entry.put(FIRST_WORLD_TAG, writeVector(constraint.firstWorldPoint()));
                }
                if (constraint.secondWorldPoint() != null) {
                    entry.put(SECOND_WORLD_TAG, writeVector(constraint.secondWorldPoint()));
                }
                if (constraint.firstPlotLocalPoint() != null) {
                    entry.put(FIRST_PLOT_LOCAL_TAG, writeVector(constraint.firstPlotLocalPoint()));
                }
                if (constraint.secondPlotLocalPoint() != null) {
                    entry.put(SECOND_PLOT_LOCAL_TAG, writeVector(constraint.secondPlotLocalPoint()));
                }
                entry.put(RELATIVE_ORIENTATION_TAG, writeQuaternion(constraint.relativeOrientation()));
                if (constraint.firstAxisLocal() != null) {
                    entry.put(FIRST_AXIS_LOCAL_TAG, writeVector(constraint.firstAxisLocal()));
                }
                if (constraint.secondAxisLocal() != null) {
                    entry.put(SECOND_AXIS_LOCAL_TAG, writeVector(constraint.secondAxisLocal()));
                }
                list.add(entry);
            }
            tag.put(CONSTRAINTS_TAG, list);
            return tag;
        }

        /**
         * Replaces every saved entry of this level's dimension with the given tracked constraints
         * of that dimension, leaving other dimensions alone. setDirty marks the data to be written
         * at the next save.
         */
        void replaceForLevel(ServerLevel level, Collection<TrackedConstraint> trackedConstraints) {
            String dimensionId = level.dimension().location().toString();
            constraints.entrySet().removeIf(entry -> dimensionId.equals(entry.getValue().dimensionId()));
            for (TrackedConstraint trackedConstraint : trackedConstraints) {
                if (!dimensionId.equals(trackedConstraint.dimensionId())) {
                    continue;
                }
                constraints.put(trackedConstraint.constraintId(), toPersistent(level, trackedConstraint));
            }
            setDirty();
        }

        /**
         * Returns a fresh list of this dimension's saved entries in insertion order.
         */
        List<PersistentConstraint> constraintsFor(ServerLevel level) {
            String dimensionId = level.dimension().location().toString();
            List<PersistentConstraint> results = new ArrayList<>();
            for (PersistentConstraint constraint : constraints.values()) {
                if (dimensionId.equals(constraint.dimensionId())) {
                    results.add(constraint);
                }
            }
            return results;
        }
    }

    @EventBusSubscriber(modid = "create_aeronautics_toolgun")
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void onLevelLoad(LevelEvent.Load event) {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            String dimensionId = level.dimension().location().toString();
            FIRST_LEVEL_SEEN_TICK.put(dimensionId, level.getGameTime());
            LAST_RESTORE_ATTEMPT.remove(dimensionId);
            PERSISTENT_RESTORE_ATTEMPTS.put(dimensionId, 0);
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            String dimensionId = level.dimension().location().toString();
            clearTrackedForDimension(dimensionId);
            clearChunkSignaturesForDimension(dimensionId);
            LAST_RESTORE_ATTEMPT.remove(dimensionId);
            FIRST_LEVEL_SEEN_TICK.remove(dimensionId);
            PERSISTENT_RESTORE_ATTEMPTS.remove(dimensionId);
        }

        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            String dimensionId = level.dimension().location().toString();
            cleanupInvalid();
            long now = level.getGameTime();
            List<PersistentConstraint> persistedConstraints = persistentData(level).constraintsFor(level);
            int savedCount = persistedConstraints.size();
            // With no saved entries there is nothing to restore, so all signature and scheduling
            // state for the dimension is cleared.
            if (savedCount == 0) {
                clearChunkSignaturesForDimension(dimensionId);
                stopPersistentRestoreTracking(dimensionId);
                return;
            }

            // Constraints on sublevels whose loaded chunks changed are dropped and restored again
            Long lastLifecycleCheck = LAST_CHUNK_LIFECYCLE_CHECK.get(dimensionId);
            // Scans at most once per 10 ticks; a scan at tick 100 allows the next at 110. The
            // first tick after load always scans because no time is stored.
            if (lastLifecycleCheck == null || now - lastLifecycleCheck >= CHUNK_LIFECYCLE_CHECK_INTERVAL_TICKS) {
                LAST_CHUNK_LIFECYCLE_CHECK.put(dimensionId, now);
                Set<UUID> changedSubLevels = collectSubLevelsWithChunkLifecycleChanges(level, dimensionId, persistedConstraints);
                if (!changedSubLevels.isEmpty()) {
                    boolean removedAny = removeRuntimeConstraintsForSubLevels(dimensionId, changedSubLevels);
                    if (removedAny) {
                        ModPayloads.syncConstraintVisuals(level);
                    }
                    // Rearming restarts the attempt count, so a sublevel whose chunks reload gets
                    // a fresh round of up to 30 attempts.
                    rearmPersistentRestoreTracking(level, dimensionId, now, "sublevel loaded chunk set changed for " + changedSubLevels);
                }
            }

            Long firstSeenState = FIRST_LEVEL_SEEN_TICK.get(dimensionId);
            // Null means tracking was stopped or never armed, so no restore attempt is made.
            if (firstSeenState == null) {
                return;
            }
            long firstSeen = firstSeenState;
            int attempts = PERSISTENT_RESTORE_ATTEMPTS.getOrDefault(dimensionId, 0);
            // For example, armed at tick 200, the first attempt can run at tick 205.
            if (now - firstSeen < PERSISTENT_RESTORE_INITIAL_DELAY_TICKS) {
                return;
            }

            Long lastAttempt = LAST_RESTORE_ATTEMPT.get(dimensionId);
            if (lastAttempt != null && now - lastAttempt < PERSISTENT_RESTORE_RETRY_INTERVAL_TICKS) {
                return;
            }

            // The cap is checked only when an attempt is due, so tracking stops on the tick that
            // would have made attempt 31.
            if (attempts >= MAX_PERSISTENT_RESTORE_ATTEMPTS) {
                stopPersistentRestoreTracking(dimensionId);
                AeronauticsStructureToolMod.LOGGER.warn("Stopped retrying toolgun constraint restore in {} after {} attempts", dimensionId, attempts);
                return;
            }

            // The attempt is recorded before the restore runs, so an attempt that throws still
            // counts and is spaced like the others.
            LAST_RESTORE_ATTEMPT.put(dimensionId, now);
            PERSISTENT_RESTORE_ATTEMPTS.put(dimensionId, attempts + 1);
            restorePersistentConstraints(level);
            cleanupInvalid();
            long trackedAfterRestore = TRACKED_CONSTRAINTS.values().stream().filter(constraint -> dimensionId.equals(constraint.dimensionId())).count();
            // Uses ≥ rather than equality, so having more tracked constraints than saved entries
            // also stops tracking.
            if (trackedAfterRestore >= persistentData(level).constraintsFor(level).size()) {
                stopPersistentRestoreTracking(dimensionId);
            }
        }

        @SubscribeEvent
        public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            ModPayloads.syncConstraintVisualsTo(player, level);
        }

        @SubscribeEvent
        public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            ModPayloads.syncConstraintVisualsTo(player, level);
        }
    }
}
