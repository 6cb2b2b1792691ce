package com.zensalio.aeronauticsstructuretool;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {

    record LoadedSubLevel(
            SavedSubLevelBlueprint saved,
            ServerSubLevel subLevel,
            PlotBlockTransform transform,
            Vector3d placementAnchor
    ) {
    }

    record CapturedSubLevel(
            UUID blueprintId,
            ServerSubLevel subLevel,
            Vector3d relativePosition,
            Vector3d relativeRotationOffset,
            Quaterniond relativeOrientation,
            Vector3d localAnchor
    ) {
    }

    private record DriveByWireRestoreCounts(
            int attempted,
            int restored,
            int existing,
            int deferred,
            int skipped
    ) {
        private static final DriveByWireRestoreCounts EMPTY = new DriveByWireRestoreCounts(0, 0, 0, 0, 0);
    }

    private static DriveByWireRestoreCounts replayDriveByWireConnections(
            ServerLevel level,
            Method createConnectionMethod,
            CompoundTag assetData
    ) throws ReflectiveOperationException {
        int snapshotVersion = assetData.getInt("SnapshotVersion");
        // Snapshots older than version 3, or whose placement was never resolved, replay nothing
        // and report all counts as zero.
        if (snapshotVersion < 3 || !assetData.getBoolean("PlacementResolved")) {
            return DriveByWireRestoreCounts.EMPTY;
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (!(container instanceof ServerSubLevelContainer serverContainer)) {
            return DriveByWireRestoreCounts.EMPTY;
        }

        ListTag connections = assetData.getList("Connections", Tag.TAG_COMPOUND);
        int attempted = 0;
        int restored = 0;
        int existing = 0;
        int deferred = 0;
        int skipped = 0;

        for (int i = 0; i < connections.size(); i++) {
            CompoundTag connectionTag = connections.getCompound(i);
            // A connection missing either owner UUID, either packed position or the direction byte
            // cannot be rebuilt, so it counts as skipped and is never attempted.
            if (!connectionTag.hasUUID("SourceOwnerSubLevel")
                    || !connectionTag.hasUUID("SinkOwnerSubLevel")
                    || !connectionTag.contains("Source", Tag.TAG_LONG)
                    || !connectionTag.contains("Sink", Tag.TAG_LONG)
                    || !connectionTag.contains("Direction", Tag.TAG_BYTE)) {
                skipped++;
                continue;
            }

            UUID sourceOwner = connectionTag.getUUID("SourceOwnerSubLevel");
            UUID sinkOwner = connectionTag.getUUID("SinkOwnerSubLevel");
            // Connections whose owning sub-levels are not present yet are counted as deferred.
            if (!(serverContainer.getSubLevel(sourceOwner) instanceof ServerSubLevel sourceSubLevel)
                    || !(serverContainer.getSubLevel(sinkOwner) instanceof ServerSubLevel sinkSubLevel)) {
                deferred++;
                continue;
            }

            BlockPos localSource = BlockPos.of(connectionTag.getLong("Source"));
            BlockPos localSink = BlockPos.of(connectionTag.getLong("Sink"));
            // Each endpoint is converted with its own owner's current transform, because source
            // and sink may sit on different sub-levels with different placements.
            PlotBlockTransform sourceTransform = PlotBlockTransform.capture(sourceSubLevel);
            PlotBlockTransform sinkTransform = PlotBlockTransform.capture(sinkSubLevel);
            BlockPos globalSource = sourceTransform.toGlobalBlockPos(localSource);
            BlockPos globalSink = sinkTransform.toGlobalBlockPos(localSink);
            Direction direction = Direction.from3DDataValue(connectionTag.getByte("Direction"));
            String channel = connectionTag.getString("Channel");

            // Only connections that reach the reflective call count as attempted, so attempted
            // equals restored plus existing plus the skips that come from the result text.
            attempted++;
            Object result = createConnectionMethod.invoke(null, level, globalSource, globalSink, direction, channel);
            // The result is matched by substring of its text, so a null result or any text without
            // OK or EXISTS counts as skipped. OK is checked first, so a text containing both
            // counts as restored.
            String resultText = result == null ? "" : result.toString();
            if (resultText.contains("OK")) {
                restored++;
            } else if (resultText.contains("EXISTS")) {
                existing++;
            } else {
                skipped++;
            }
        }

        return new DriveByWireRestoreCounts(attempted, restored, existing, deferred, skipped);
    }

    /**
     * Reads an int accessor by name from a result object of unknown type. A null result, a missing
     * method, a reflective failure or a non-Integer value all give 0.
     */
    private static int readDriveByWireRestoreCount(Object restoreResult, String methodName) {
        if (restoreResult == null) {
            return 0;
        }

        try {
            Method countMethod = restoreResult.getClass().getMethod(methodName);
            Object value = countMethod.invoke(restoreResult);
            return value instanceof Integer count ? count : 0;
        } catch (ReflectiveOperationException exception) {
            return 0;
        }
    }

    /**
     * Resets the pending restore state of a drive-by-wire backup block entity so that it does not
     * retry its own restore. Any block entity of another registry type, or another class, is left
     * untouched.
     */
    private static void clearDriveByWirePendingBackup(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }

        // The registry key is compared as text, so a type with no registered key becomes the
        // string "null" and returns early.
        if (!"drivebywire:backup_block".equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType())))) {
            return;
        }

        try {
            Class<?> backupClass = Class.forName("edn.stratodonut.drivebywire.blocks.WireNetworkBackupBlockEntity");
            if (!backupClass.isInstance(blockEntity)) {
                return;
            }

            Field pendingField = backupClass.getDeclaredField("pendingBackupData");
            Field needsRestoreField = backupClass.getDeclaredField("needsRestore");
            Field cooldownField = backupClass.getDeclaredField("restoreRetryCooldown");
            Field attemptsField = backupClass.getDeclaredField("restoreAttempts");
            pendingField.setAccessible(true);
            needsRestoreField.setAccessible(true);
            cooldownField.setAccessible(true);
            attemptsField.setAccessible(true);

            // The pending data is cleared, the restore flag is lowered, and the cooldown and
            // attempt counters are zeroed. setChanged then marks the block entity so the new state
            // is saved.
            pendingField.set(blockEntity, null);
            needsRestoreField.setBoolean(blockEntity, false);
            cooldownField.setInt(blockEntity, 0);
            attemptsField.setInt(blockEntity, 0);
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | LinkageError exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to clear DriveByWire pending backup state at {}", pos, exception);
        }
    }

    /**
     * This is a linear scan over the loaded values, because the map is keyed by blueprint id and
     * not by runtime sub-level id.
     */
    private static boolean containsRuntimeSublevel(Map<UUID, LoadedSubLevel> loadedSublevels, UUID runtimeSubLevelId) {
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            if (loaded.subLevel().getUniqueId().equals(runtimeSubLevelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first captured sub-level whose plot contains the world position, or null when
     * none does. When plots overlap, plan order decides the match.
     */
    private static CapturedSubLevel findCapturedSubLevelByWorldPos(CapturePlan plan, BlockPos worldPos) {
        for (CapturedSubLevel captured : plan.sublevels()) {
            if (PlotBlockTransform.capture(captured.subLevel()).containsPlotAbsolute(worldPos)) {
                return captured;
            }
        }
        return null;
    }

    private static UUID resolveCurrentBlueprintId(CapturePlan plan, ServerSubLevel currentSubLevel) {
        for (CapturedSubLevel captured : plan.sublevels()) {
            if (captured.subLevel().equals(currentSubLevel)) {
                return captured.blueprintId();
            }
        }
        return null;
    }

    /**
     * Returns false, and never throws, when there is no block entity, when it is not a controller
     * signal source, or when the reflective call fails or returns anything other than Boolean
     * true.
     */
    static boolean synaxisSourceHasChannel(ServerLevel level, BlockPos sourceAbsolute, String channel) {
        BlockEntity blockEntity = level.getBlockEntity(sourceAbsolute);
        if (blockEntity == null) {
            return false;
        }

        try {
            Class<?> sourceClass = Class.forName("com.verr1.synaxis.foundation.controllerwire.ControllerSignalSource");
            if (!sourceClass.isInstance(blockEntity)) {
                return false;
            }

            Object hasChannel = sourceClass.getMethod("controllerWireHasChannel", String.class).invoke(blockEntity, channel);
            return hasChannel instanceof Boolean exists && exists;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean isSynaxisTombstoned(Object state) {
        // The state is matched by its string form, so both an enum constant and a plain string
        // named TOMBSTONED count.
        return state != null && "TOMBSTONED".equals(String.valueOf(state));
    }

    private static UUID readSynaxisEndpointUuid(Object id) {
        Object uuid = id == null ? null : invokeObject(id, "value");
        return uuid instanceof UUID endpointId ? endpointId : null;
    }

    private static boolean isSynaxisAddressInLevel(ServerLevel level, Object address) {
        Object dimension = address == null ? null : invokeObject(address, "dimension");
        return dimension != null && level.dimension().equals(dimension);
    }

    private static BlockPos readSynaxisAddressPos(Object address) {
        Object pos = address == null ? null : invokeObject(address, "pos");
        return pos instanceof BlockPos blockPos ? blockPos : null;
    }

    /**
     * Returns the endpoint id object, or null, when there is no block entity, when it is not an
     * endpoint provider, when the endpoint is null, or when reflection fails.
     */
    private static Object findSynaxisEndpointIdAt(ServerLevel level, BlockPos absolutePos) {
        BlockEntity blockEntity = level.getBlockEntity(absolutePos);
        if (blockEntity == null) {
            return null;
        }

        try {
            Class<?> providerClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointProvider");
            if (!providerClass.isInstance(blockEntity)) {
                return null;
            }

            Object endpoint = providerClass.getMethod("endpoint").invoke(blockEntity);
            return endpoint == null ? null : invokeObject(endpoint, "id");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Each step of the reflective chain may yield null. A missing graph, or link records that are
     * not a Collection, give false.
     */
    private static boolean synaxisCimulinkHasExistingLink(Object runtime, Object from, Object to) {
        Object cimulinkRuntime = invokeObject(runtime, "runtime");
        Object savedGraph = cimulinkRuntime == null ? null : invokeObject(cimulinkRuntime, "savedGraph");
        Object links = savedGraph == null ? null : invokeObject(savedGraph, "linkRecords");
        if (!(links instanceof Collection<?> linkRecords)) {
            return false;
        }

        for (Object link : linkRecords) {
            // Tombstoned links are ignored, so a removed link with the same endpoints does not
            // count as existing.
            if (link == null || isSynaxisTombstoned(invokeObject(link, "state"))) {
                continue;
            }
            Object existingFrom = invokeObject(link, "from");
            Object existingTo = invokeObject(link, "to");
            // The endpoints are compared with Objects.equals, so this relies on the id objects'
            // own equality and not on identity.
            if (Objects.equals(existingFrom, from) && Objects.equals(existingTo, to)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInstanceOf(Object value, String className) {
        try {
            return Class.forName(className).isInstance(value);
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    private static boolean readBooleanNoArg(Object runtime, String methodName) {
        Object result = invokeObject(runtime, methodName);
        return result instanceof Boolean value && value;
    }

    /**
     * When saving, the other connector's absolute position is rewritten as local to the sub-level
     * that holds it, and its runtime sub-level id is replaced by that sub-level's blueprint id.
     */
    private static void remapDockingConnectorTagForSave(CompoundTag blockEntityTag, CapturePlan plan, CapturedSubLevel subLevel) {
        if (!blockEntityTag.contains("OtherConnector")) {
            return;
        }

        net.minecraft.core.BlockPos otherConnector = NbtUtils.readBlockPos(blockEntityTag, "OtherConnector").orElse(null);
        if (otherConnector == null) {
            return;
        }

        CapturedSubLevel mappedSubLevel = subLevel;
        if (blockEntityTag.hasUUID("OtherConnectorSubLevelId")) {
            UUID runtimeSubLevelId = blockEntityTag.getUUID("OtherConnectorSubLevelId");
            CapturedSubLevel mappedCandidate = plan.findByOriginalId(runtimeSubLevelId);
            // If the referenced runtime sub-level is not part of the plan, the id is dropped. The
            // position then falls back to being saved relative to the connector's own sub-level.
            if (mappedCandidate != null) {
                mappedSubLevel = mappedCandidate;
                blockEntityTag.putUUID("OtherConnectorSubLevelId", mappedCandidate.blueprintId());
            } else {
                blockEntityTag.remove("OtherConnectorSubLevelId");
            }
        } else {
            // If the tag has no explicit id, the owner is found by plot containment. A match
            // writes the blueprint id; when nothing matches, no id is written and the connector's
            // own sub-level is used.
            for (CapturedSubLevel candidate : plan.sublevels()) {
                PlotBlockTransform candidateTransform = PlotBlockTransform.capture(candidate.subLevel());
                if (candidateTransform.containsPlotAbsolute(otherConnector)) {
                    mappedSubLevel = candidate;
                    blockEntityTag.putUUID("OtherConnectorSubLevelId", candidate.blueprintId());
                    break;
                }
            }
        }

        PlotBlockTransform transform = PlotBlockTransform.capture(mappedSubLevel.subLevel());
        blockEntityTag.put("OtherConnector", NbtUtils.writeBlockPos(transform.toSavedLocalBlockPos(otherConnector)));
    }

    /**
     * The belt controller is assumed to lie on the same sub-level as the belt, so no sub-level id
     * is stored for it.
     */
    private static void remapCreateBeltTagForSave(CompoundTag blockEntityTag, CapturedSubLevel subLevel) {
        if (!blockEntityTag.contains("Controller", Tag.TAG_COMPOUND)) {
            return;
        }

        net.minecraft.core.BlockPos controller = NbtUtils.readBlockPos(blockEntityTag, "Controller").orElse(null);
        if (controller == null) {
            return;
        }

        PlotBlockTransform transform = PlotBlockTransform.capture(subLevel.subLevel());
        blockEntityTag.put("Controller", NbtUtils.writeBlockPos(transform.toSavedLocalBlockPos(controller)));
    }

    /**
     * This is the inverse of the save remap. A saved blueprint id is swapped for the live
     * sub-level's runtime id. If that blueprint is not loaded, the id is removed and the position
     * is resolved against the current sub-level.
     */
    private static void remapDockingConnectorTagForLoad(CompoundTag blockEntityTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel subLevel) {
        if (!blockEntityTag.contains("OtherConnector")) {
            return;
        }

        net.minecraft.core.BlockPos otherConnectorLocal = NbtUtils.readBlockPos(blockEntityTag, "OtherConnector").orElse(null);
        if (otherConnectorLocal == null) {
            return;
        }

        LoadedSubLevel mappedSubLevel = subLevel;
        if (blockEntityTag.hasUUID("OtherConnectorSubLevelId")) {
            UUID savedSubLevelId = blockEntityTag.getUUID("OtherConnectorSubLevelId");
            LoadedSubLevel mappedCandidate = loadedSubLevels.get(savedSubLevelId);
            if (mappedCandidate != null) {
                mappedSubLevel = mappedCandidate;
                blockEntityTag.putUUID("OtherConnectorSubLevelId", mappedCandidate.subLevel().getUniqueId());
            } else {
                blockEntityTag.remove("OtherConnectorSubLevelId");
            }
        }

        blockEntityTag.put("OtherConnector", NbtUtils.writeBlockPos(toLoadedGlobalBlockPos(mappedSubLevel, otherConnectorLocal)));
    }

    private static void remapCreateBeltTagForLoad(CompoundTag blockEntityTag, LoadedSubLevel subLevel) {
        if (!blockEntityTag.contains("Controller", Tag.TAG_COMPOUND)) {
            return;
        }

        net.minecraft.core.BlockPos controllerLocal = NbtUtils.readBlockPos(blockEntityTag, "Controller").orElse(null);
        if (controllerLocal == null) {
            return;
        }

        blockEntityTag.put("Controller", NbtUtils.writeBlockPos(toLoadedGlobalBlockPos(subLevel, controllerLocal)));
    }

    private static void remapHardblockGunSightEyepieceTagForSave(CompoundTag blockEntityTag, CapturePlan plan) {
        remapLinkedBlockPosTagForSave(blockEntityTag, "LinkedObjectivePos", "AST_LinkedObjectiveSubLevel", plan);
        remapLinkedBlockPosTagForSave(blockEntityTag, "LinkedRadarPos", "AST_LinkedRadarSubLevel", plan);
    }

    private static void remapHardblockGunSightObjectiveTagForSave(CompoundTag blockEntityTag, CapturePlan plan) {
        remapLinkedBlockPosTagForSave(blockEntityTag, "LinkedEyepiecePos", "AST_LinkedEyepieceSubLevel", plan);
    }

    private static void remapHardblockGunSightEyepieceTagForLoad(CompoundTag blockEntityTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel currentSubLevel) {
        remapLinkedBlockPosTagForLoad(blockEntityTag, "LinkedObjectivePos", "AST_LinkedObjectiveSubLevel", loadedSubLevels, currentSubLevel);
        remapLinkedBlockPosTagForLoad(blockEntityTag, "LinkedRadarPos", "AST_LinkedRadarSubLevel", loadedSubLevels, currentSubLevel);
    }

    private static void remapHardblockGunSightObjectiveTagForLoad(CompoundTag blockEntityTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel currentSubLevel) {
        remapLinkedBlockPosTagForLoad(blockEntityTag, "LinkedEyepiecePos", "AST_LinkedEyepieceSubLevel", loadedSubLevels, currentSubLevel);
    }

    private static void remapAeroUniversalJointTagForSave(CompoundTag blockEntityTag, CapturePlan plan) {
        remapAeroIntArrayBlockPosLinkForSave(blockEntityTag, "LinkedPos", "LinkedSubLevel", plan);
    }

    private static void remapAeroUniversalJointTagForLoad(CompoundTag blockEntityTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel currentSubLevel) {
        remapAeroIntArrayBlockPosLinkForLoad(blockEntityTag, "LinkedPos", "LinkedSubLevel", loadedSubLevels, currentSubLevel);
    }

    private static void remapAeroHydraulicConnectionHeadTagForSave(CompoundTag blockEntityTag, CapturePlan plan) {
        remapAeroIntArrayBlockPosLinkForSave(blockEntityTag, "LinkedPos", "LinkedSubLevel", plan);
        remapAeroIntArrayBlockPosLinkForSave(blockEntityTag, "HingeLinkPos", "HingeSubLevel", plan);
    }

    private static void remapAeroHydraulicConnectionHeadTagForLoad(CompoundTag blockEntityTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel currentSubLevel) {
        remapAeroIntArrayBlockPosLinkForLoad(blockEntityTag, "LinkedPos", "LinkedSubLevel", loadedSubLevels, currentSubLevel);
        remapAeroIntArrayBlockPosLinkForLoad(blockEntityTag, "HingeLinkPos", "HingeSubLevel", loadedSubLevels, currentSubLevel);
    }

    /**
     * If the position tag is absent, any stale sub-level id is removed as well. An unreadable
     * position, or one outside every captured plot, drops both tags, so a link is saved only when
     * its target is in the plan.
     */
    private static void remapAeroIntArrayBlockPosLinkForSave(CompoundTag blockEntityTag, String linkedPosTag, String linkedSubLevelTag, CapturePlan plan) {
        if (!blockEntityTag.contains(linkedPosTag)) {
            blockEntityTag.remove(linkedSubLevelTag);
            return;
        }

        BlockPos linkedPos = readFlexibleBlockPos(blockEntityTag, linkedPosTag);
        if (linkedPos == null) {
            blockEntityTag.remove(linkedPosTag);
            blockEntityTag.remove(linkedSubLevelTag);
            return;
        }

        CapturedSubLevel mappedSubLevel = findCapturedSubLevelByWorldPos(plan, linkedPos);
        if (mappedSubLevel == null) {
            blockEntityTag.remove(linkedPosTag);
            blockEntityTag.remove(linkedSubLevelTag);
            return;
        }

        PlotBlockTransform transform = PlotBlockTransform.capture(mappedSubLevel.subLevel());
        blockEntityTag.put(linkedPosTag, NbtUtils.writeBlockPos(transform.toSavedLocalBlockPos(linkedPos)));
        blockEntityTag.putUUID(linkedSubLevelTag, mappedSubLevel.blueprintId());
    }

    private static void remapAeroIntArrayBlockPosLinkForLoad(CompoundTag blockEntityTag, String linkedPosTag, String linkedSubLevelTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel currentSubLevel) {
        if (!blockEntityTag.contains(linkedPosTag)) {
            blockEntityTag.remove(linkedSubLevelTag);
            return;
        }

        BlockPos localLinkedPos = readFlexibleBlockPos(blockEntityTag, linkedPosTag);
        if (localLinkedPos == null) {
            blockEntityTag.remove(linkedPosTag);
            blockEntityTag.remove(linkedSubLevelTag);
            return;
        }

        // Unlike the docking connector, an id naming a blueprint that is not loaded drops the link
        // entirely instead of falling back. With no id at all, the current sub-level is used.
        LoadedSubLevel mappedSubLevel = currentSubLevel;
        if (blockEntityTag.hasUUID(linkedSubLevelTag)) {
            UUID savedSubLevelId = blockEntityTag.getUUID(linkedSubLevelTag);
            LoadedSubLevel mappedCandidate = loadedSubLevels.get(savedSubLevelId);
            if (mappedCandidate == null) {
                blockEntityTag.remove(linkedPosTag);
                blockEntityTag.remove(linkedSubLevelTag);
                return;
            }
            mappedSubLevel = mappedCandidate;
        }

        blockEntityTag.put(linkedPosTag, NbtUtils.writeBlockPos(toLoadedGlobalBlockPos(mappedSubLevel, localLinkedPos)));
        // The id is always rewritten to the live runtime id, even when it was absent before, so
        // the tags stay paired after load.
        blockEntityTag.putUUID(linkedSubLevelTag, mappedSubLevel.subLevel().getUniqueId());
    }

    /**
     * Two registry ids are accepted for the universal joint block entity, and both take the same
     * remap path.
     */
    private static boolean isAeroUniversalJointBlockEntityId(String blockEntityId) {
        return "aeronautics_utility_objects:universal_joint".equals(blockEntityId)
                || "aero_universal_joint:universal_joint".equals(blockEntityId);
    }

    private static boolean isSwivelBearingLikeBlockEntityId(String blockEntityId) {
        return "simulated:swivel_bearing".equals(blockEntityId)
                || "aeronautics_utility_objects:damping_stress_bearing".equals(blockEntityId);
    }

}
