package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {

    private record DriveByWireRestoreRequest(BlockPos backupBlockPos, CompoundTag snapshotTag) {
    }

    private record SynaxisCimulinkEndpointRestoreRequest(UUID oldEndpointId, UUID sublevelId, BlockPos localPos) {
    }

    record LoadedSubLevel(SavedSubLevelBlueprint saved, ServerSubLevel subLevel, PlotBlockTransform transform,
                          Vector3d placementAnchor) {
    }

    record CapturedSubLevel(UUID blueprintId, ServerSubLevel subLevel, Vector3d relativePosition,
                            Vector3d relativeRotationOffset, Quaterniond relativeOrientation, Vector3d localAnchor) {
    }

    // Reads the Synaxis Cimulink graph reflectively and keeps only endpoints and links inside the captured sub-levels.
    private static CompoundTag captureSynaxisCimulinkForSave(ServerLevel level, CapturePlan plan) {
        try {
            Class<?> worldRuntimesClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes");
            Object levelRuntime = worldRuntimesClass.getMethod("forLevel", ServerLevel.class).invoke(null, level);
            Object runtime = invokeObject(levelRuntime, "runtime");
            Object savedGraph = runtime == null ? null : invokeObject(runtime, "savedGraph");
            Object endpointsValue = savedGraph == null ? null : invokeObject(savedGraph, "endpoints");
            Object linksValue = savedGraph == null ? null : invokeObject(savedGraph, "linkRecords");
            // A missing runtime, graph or empty endpoint map yields an empty tag, which callers
            // treat as nothing to restore.
            if (!(endpointsValue instanceof Map<?, ?> endpoints) || endpoints.isEmpty()) {
                return new CompoundTag();
            }

            Map<UUID, SynaxisCimulinkEndpointRestoreRequest> globalEndpointRefs = new LinkedHashMap<>();
            for (Object endpointRecord : endpoints.values()) {
                // Tombstoned and null endpoint records are skipped, as are those with no readable
                // UUID, no address position, or an address in another level.
                if (endpointRecord == null || isSynaxisTombstoned(invokeObject(endpointRecord, "state"))) {
                    continue;
                }
                Object endpointId = invokeObject(endpointRecord, "id");
                UUID endpointUuid = readSynaxisEndpointUuid(endpointId);
                Object address = invokeObject(endpointRecord, "lastKnownAddress");
                BlockPos addressPos = readSynaxisAddressPos(address);
                if (endpointUuid == null || addressPos == null || !isSynaxisAddressInLevel(level, address)) {
                    continue;
                }

                // Endpoints whose address lies outside every captured sub-level are left out of
                // the manifest.
                CapturedSubLevel endpointSubLevel = findCapturedSubLevelByWorldPos(plan, addressPos);
                if (endpointSubLevel == null) {
                    continue;
                }

                PlotBlockTransform endpointTransform = PlotBlockTransform.capture(endpointSubLevel.subLevel());
                // The endpoint position is stored relative to the owning sub-level's plot, keyed
                // by the blueprint id, so it can be re-resolved after placement.
                BlockPos localPos = endpointTransform.toSavedLocalBlockPos(addressPos);
                globalEndpointRefs.put(endpointUuid, new SynaxisCimulinkEndpointRestoreRequest(
                        endpointUuid,
                        endpointSubLevel.blueprintId(),
                        localPos
                ));
            }

            if (globalEndpointRefs.isEmpty()) {
                return new CompoundTag();
            }

            ListTag endpointEntries = new ListTag();
            for (SynaxisCimulinkEndpointRestoreRequest endpointRef : globalEndpointRefs.values()) {
                CompoundTag endpointTag = new CompoundTag();
                endpointTag.putUUID("old_endpoint_id", endpointRef.oldEndpointId());
                endpointTag.putUUID("ref_sublevel", endpointRef.sublevelId());
                endpointTag.put("ref_pos", NbtUtils.writeBlockPos(endpointRef.localPos()));
                endpointEntries.add(endpointTag);
            }

            ListTag linkEntries = new ListTag();
            if (linksValue instanceof Collection<?> links) {
                for (Object linkRecord : links) {
                    if (linkRecord == null || isSynaxisTombstoned(invokeObject(linkRecord, "state"))) {
                        continue;
                    }
                    Object fromRef = invokeObject(linkRecord, "from");
                    Object toRef = invokeObject(linkRecord, "to");
                    UUID fromEndpointId = readSynaxisEndpointUuid(invokeObject(fromRef, "endpointId"));
                    UUID toEndpointId = readSynaxisEndpointUuid(invokeObject(toRef, "endpointId"));
                    if (fromEndpointId == null || toEndpointId == null) {
                        continue;
                    }
                    // A link is kept only when both ends are endpoints captured above, so a saved
                    // link never points outside the saved sub-levels.
                    if (!globalEndpointRefs.containsKey(fromEndpointId) || !globalEndpointRefs.containsKey(toEndpointId)) {
                        continue;
                    }
                    String fromPort = Objects.toString(invokeObject(fromRef, "port"), "");
                    String toPort = Objects.toString(invokeObject(toRef, "port"), "");
                    // Links whose port is null or blank on either end are dropped.
                    if (fromPort.isBlank() || toPort.isBlank()) {
                        continue;
                    }
                    CompoundTag linkTag = new CompoundTag();
                    linkTag.putUUID("from_endpoint", fromEndpointId);
                    linkTag.putString("from_port", fromPort);
                    linkTag.putUUID("to_endpoint", toEndpointId);
                    linkTag.putString("to_port", toPort);
                    linkEntries.add(linkTag);
                }
            }

            // An empty tag is returned rather than a manifest with no lists, so callers can test
            // isEmpty alone.
            if (endpointEntries.isEmpty() && linkEntries.isEmpty()) {
                return new CompoundTag();
            }
            CompoundTag manifestTag = new CompoundTag();
            if (!endpointEntries.isEmpty()) {
                manifestTag.put("endpoints", endpointEntries);
            }
            if (!linkEntries.isEmpty()) {
                manifestTag.put("links", linkEntries);
            }
            return manifestTag;
        } catch (ReflectiveOperationException | LinkageError reflectionException) {
            return new CompoundTag();
        }
    }

    private static CompoundTag createDriveByWireSnapshotForSave(ServerLevel level, BlockPos clickedPos, ServerSubLevel subLevel,
                                                                SubLevelSchematicSerializationContext context) {
        try {
            Class<?> managerClass = Class.forName("edn.stratodonut.drivebywire.wire.WireNetworkManager");
            Method getMethod = managerClass.getMethod("get", Level.class);
            Method createBackupSnapshotMethod = managerClass.getMethod("createBackupSnapshot", Level.class, BlockPos.class, Direction.class);
            Method getNetworkMethod = managerClass.getMethod("getNetwork");
            Object manager = getMethod.invoke(null, level);
            // The backup snapshot is anchored at the world position of the plot centre, facing
            // north.
            BlockPos anchorPos = PlotBlockTransform.capture(subLevel).toGlobalBlockPos(subLevel.getPlot().getCenterBlock());
            CompoundTag snapshot;
            try {
                // The serialization context is set for the duration of the snapshot call so the
                // backup can map sub-level positions to schematic UUIDs and local positions.
                SubLevelSchematicSerializationContext.setCurrentContext(context);
                Object backupSnapshot = createBackupSnapshotMethod.invoke(manager, level, anchorPos, Direction.NORTH);
                snapshot = readDriveByWireSnapshotData(backupSnapshot);
            } finally {
                SubLevelSchematicSerializationContext.setCurrentContext(null);
            }
            // Fall back to scanning the live wire network when the backup snapshot yields nothing.
            if (snapshot.isEmpty()) {
                snapshot = createDriveByWireSnapshotFromRuntimeNetwork(level, subLevel, context, manager, getNetworkMethod, clickedPos, anchorPos);
            }
            if (!snapshot.isEmpty()) {
            }
            return snapshot;
        } catch (ReflectiveOperationException | LinkageError exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to capture synthetic DriveByWire snapshot for save at {}",
                    clickedPos, exception);
            return new CompoundTag();
        }
    }

    private static CompoundTag createDriveByWireSnapshotFromRuntimeNetwork(ServerLevel level, ServerSubLevel currentSubLevel,
                                                                           SubLevelSchematicSerializationContext context, Object manager,
                                                                           Method getNetworkMethod, BlockPos clickedPos,
                                                                           BlockPos anchorPos) {
        try {
            Object rawNetwork = getNetworkMethod.invoke(manager);
            if (!(rawNetwork instanceof Map<?, ?> network)) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "DriveByWire runtime save scan failed: getNetwork() did not return a map for subLevelId={} clicked={} anchor={}",
                        currentSubLevel.getUniqueId(), clickedPos, anchorPos);
                return new CompoundTag();
            }

            CompoundTag snapshot = new CompoundTag();
            SubLevelSchematicSerializationContext.SchematicMapping ownerMapping = context.getMappings().get(currentSubLevel.getUniqueId());
            if (ownerMapping != null) {
                snapshot.putUUID("OwnerSubLevel", ownerMapping.newUUID());
            }

            ListTag connections = new ListTag();
            int unsupportedConnections = 0;
            int candidateSources = 0;
            int candidateConnections = 0;
            Method sinkPositionMethod = null;
            Method sinkDirectionMethod = null;
            for (Map.Entry<?, ?> sourceEntry : network.entrySet()) {
                if (!(sourceEntry.getKey() instanceof Long sourceLong) || !(sourceEntry.getValue() instanceof Map<?, ?> channels)) {
                    continue;
                }
                BlockPos sourcePos = BlockPos.of(sourceLong);
                // Only sources inside the sub-level being saved are considered; sinks may lie in
                // any sub-level or in the placement bounding box.
                SubLevel sourceSubLevel = Sable.HELPER.getContaining(level, sourcePos);
                if (!isSameSubLevel(currentSubLevel, sourceSubLevel)) {
                    continue;
                }
                candidateSources++;

                for (Map.Entry<?, ?> channelEntry : channels.entrySet()) {
                    if (!(channelEntry.getKey() instanceof String channel) || !(channelEntry.getValue() instanceof Collection<?> sinks)) {
                        continue;
                    }
                    for (Object sink : sinks) {
                        if (sink == null) {
                            continue;
                        }
                        // The accessor methods are looked up once from the first non-null sink and
                        // reused, which assumes every sink shares that class.
                        if (sinkPositionMethod == null || sinkDirectionMethod == null) {
                            sinkPositionMethod = sink.getClass().getMethod("position");
                            sinkDirectionMethod = sink.getClass().getMethod("direction");
                        }
                        Object sinkPositionValue = sinkPositionMethod.invoke(sink);
                        Object sinkDirectionValue = sinkDirectionMethod.invoke(sink);
                        // Sinks whose position is not a packed long or whose direction is not an
                        // Integer are counted as unsupported and skipped.
                        if (!(sinkPositionValue instanceof Long sinkLong) || !(sinkDirectionValue instanceof Integer sinkDirection)) {
                            unsupportedConnections++;
                            continue;
                        }

                        candidateConnections++;
                        BlockPos sinkPos = BlockPos.of(sinkLong);
                        SubLevel sinkSubLevel = Sable.HELPER.getContaining(level, sinkPos);
                        CompoundTag connectionTag = new CompoundTag();
                        boolean wroteSource = writeDriveByWireSchematicEndpoint(connectionTag, "Source", "SourceOwnerSubLevel", sourcePos, sourceSubLevel, context);
                        boolean wroteSink = writeDriveByWireSchematicEndpoint(connectionTag, "Sink", "SinkOwnerSubLevel", sinkPos, sinkSubLevel, context);
                        // A connection is written only when both endpoints can be expressed in
                        // schematic space; otherwise it is counted as unsupported.
                        if (!wroteSource || !wroteSink) {
                            unsupportedConnections++;
                            continue;
                        }
                        // The direction is narrowed to a byte; values outside -128 to 127 would
                        // wrap.
                        connectionTag.putByte("Direction", (byte) sinkDirection.intValue());
                        connectionTag.putString("Channel", channel);
                        connections.add(connectionTag);
                    }
                }
            }

            AeronauticsStructureToolMod.LOGGER.info(
                    "DriveByWire runtime save scan fallback: subLevelId={} clicked={} anchor={} candidateSources={} candidateConnections={} capturedConnections={} unsupported={}",
                    currentSubLevel.getUniqueId(), clickedPos, anchorPos, candidateSources, candidateConnections, connections.size(), unsupportedConnections);

            // No captured connections gives an empty tag so the caller reports nothing, though
            // unsupported ones were still logged.
            if (connections.isEmpty()) {
                return new CompoundTag();
            }
            snapshot.put("Connections", connections);
            // The snapshot is marked version 3 and not yet placement-resolved, so load must
            // transform positions before use.
            snapshot.putInt("SnapshotVersion", 3);
            snapshot.putInt("UnsupportedConnections", unsupportedConnections);
            snapshot.putBoolean("PlacementResolved", false);
            return snapshot;
        } catch (ReflectiveOperationException | LinkageError reflectionException) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "DriveByWire runtime save scan fallback failed for subLevelId={} clicked={} anchor={}",
                    currentSubLevel.getUniqueId(), clickedPos, anchorPos, reflectionException);
            return new CompoundTag();
        }
    }

    // Writes a position relative to its owning sub-level mapping, or to the schematic placement when it lies in the bounding box.
    private static boolean writeDriveByWireSchematicEndpoint(CompoundTag targetTag, String positionTag,
                                                             String ownerTag, BlockPos worldPos, SubLevel ownerSubLevel,
                                                             SubLevelSchematicSerializationContext context) {
        // The owning sub-level's mapping wins over the bounding-box fallback; the owner UUID is
        // only written in the mapping case.
        if (ownerSubLevel != null) {
            SubLevelSchematicSerializationContext.SchematicMapping mapping = context.getMappings().get(ownerSubLevel.getUniqueId());
            if (mapping != null) {
                targetTag.putUUID(ownerTag, mapping.newUUID());
                BlockPos transformed = mapping.transform().get(worldPos);
                targetTag.putLong(positionTag, transformed.asLong());
                return true;
            }
        }
        if (context.getBoundingBox() != null && context.getBoundingBox().contains(worldPos.getX(), worldPos.getY(), worldPos.getZ())) {
            // Without a placement transform, the world position is stored unchanged.
            BlockPos transformed = context.getPlaceTransform() == null ? worldPos : context.getPlaceTransform().get(worldPos);
            targetTag.putLong(positionTag, transformed.asLong());
            return true;
        }
        return false;
    }

    private static boolean isSameSubLevel(SubLevel expected, SubLevel actual) {
        // Sub-levels are compared by unique id, and a null on either side never matches.
        return expected != null && actual != null && Objects.equals(expected.getUniqueId(), actual.getUniqueId());
    }

    private static CompoundTag readDriveByWireSnapshotData(Object backupSnapshot) {
        if (backupSnapshot == null) {
            return new CompoundTag();
        }
        try {
            Method dataMethod = backupSnapshot.getClass().getMethod("data");
            Object value = dataMethod.invoke(backupSnapshot);
            // The data tag is copied so later edits to the snapshot do not change the backup
            // object's state.
            return value instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
        } catch (ReflectiveOperationException reflectionException) {
            return new CompoundTag();
        }
    }

    private static void remapSpecialBlockEntityDataForLoad(CompoundTag plotTag, Map<UUID, LoadedSubLevel> loadedSublevels,
                                                           LoadedSubLevel currentSubLevel, Pose3d rootPlacementPose) {
        // Each block entity is remapped by its id with at most one special handler, but rope data
        // is remapped for every block entity regardless of id.
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            String blockEntityId = blockEntityTag.getString("id");
            if ("simulated:swivel_bearing_link_block".equals(blockEntityId)) {
                remapSwivelPlateTagForLoad(blockEntityTag, loadedSublevels);
            } else if (isSwivelBearingLikeBlockEntityId(blockEntityId)) {
                remapSwivelBearingTagForLoad(blockEntityTag, loadedSublevels);
            } else if ("simulated:docking_connector".equals(blockEntityId)) {
                remapDockingConnectorTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel);
            } else if (isAeroUniversalJointBlockEntityId(blockEntityId)) {
                remapAeroUniversalJointTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel);
            } else if ("aeronautics_utility_objects:hydraulic_connection_head".equals(blockEntityId)) {
                remapAeroHydraulicConnectionHeadTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel);
            } else if ("create:belt".equals(blockEntityId)) {
                remapCreateBeltTagForLoad(blockEntityTag, currentSubLevel);
            } else if ("hardblock:gun_sight_eyepiece".equals(blockEntityId)) {
                remapHardblockGunSightEyepieceTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel);
            } else if ("hardblock:gun_sight_objective".equals(blockEntityId)) {
                remapHardblockGunSightObjectiveTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel);
            }
            remapRopeTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel, rootPlacementPose);
        });
    }

    private static void remapDriveByWireBlockEntityDataForLoad(CompoundTag plotTag, String blueprintName,
                                                               SubLevelSchematicSerializationContext placeContext) {
        if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
            CompoundTag snapshotTag = plotTag.getCompound("AST_DriveByWireWireNetwork");
            // The plot-level network snapshot is transformed relative to the plot origin; it is
            // replaced only when a new, non-null tag comes back.
            CompoundTag transformed = transformDriveByWireSnapshotForPlacement(snapshotTag, BlockPos.ZERO, placeContext);
            if (transformed != null && transformed != snapshotTag) {
                plotTag.put("AST_DriveByWireWireNetwork", transformed);
            }
        }

        forEachPlotBlockEntity(plotTag, blockEntityTag -> _lambda$remapDriveByWireBlockEntityDataForLoad$7(blueprintName, placeContext, blockEntityTag));
    }

    private static void collectDriveByWireWorldSourcesForLoad(CompoundTag plotTag, Map<UUID, LoadedSubLevel> loadedSublevels,
                                                              List<DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource> worldSources) {
        if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
            collectDriveByWireWorldSourcesFromSnapshot(plotTag.getCompound("AST_DriveByWireWireNetwork"), loadedSublevels, worldSources);
        }
        collectDriveByWireWorldSourcesFromBlockEntities(plotTag, loadedSublevels, worldSources);
    }

    private static void collectDriveByWireWorldSourcesFromBlockEntities(CompoundTag plotTag,
                                                                        Map<UUID, LoadedSubLevel> loadedSublevels,
                                                                        List<DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource> worldSources) {
        Set<String> seen = new LinkedHashSet<>();
        // Tallies: world connections, missing owner/source, unknown owner, collected sources.
        int[] counts = new int[4];

        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            if (!"drivebywire:backup_block".equals(blockEntityTag.getString("id")) || !blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
                return;
            }

            CompoundTag snapshotTag = blockEntityTag.getCompound("WireNetwork");
            ListTag connections = snapshotTag.getList("Connections", Tag.TAG_COMPOUND);
            for (int i = 0; i < connections.size(); i++) {
                CompoundTag connectionTag = connections.getCompound(i);
                // Only connections on the "world" channel produce world sources.
                if (!"world".equals(connectionTag.getString("Channel"))) {
                    continue;
                }
                counts[0]++;
                if (!connectionTag.hasUUID("SourceOwnerSubLevel") || !connectionTag.contains("Source", Tag.TAG_LONG)) {
                    counts[1]++;
                    continue;
                }

                UUID ownerId = connectionTag.getUUID("SourceOwnerSubLevel");
                // Sources owned by sub-levels that were not loaded this time are skipped.
                if (!containsRuntimeSublevel(loadedSublevels, ownerId)) {
                    counts[2]++;
                    continue;
                }

                BlockPos localSourcePos = BlockPos.of(connectionTag.getLong("Source"));
                // Sources are de-duplicated by owner UUID and packed local position, so several
                // backup blocks naming one source add it once.
                String key = ownerId + "|" + localSourcePos.asLong();
                if (seen.add(key)) {
                    counts[3]++;
                    worldSources.add(new DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource(ownerId, localSourcePos));
                }
            }
        });
    }

    private static void collectDriveByWireWorldSourcesFromSnapshot(CompoundTag snapshotTag,
                                                                   Map<UUID, LoadedSubLevel> loadedSublevels,
                                                                   List<DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource> worldSources) {
        // This set is separate from the one used for block entities, so a source named in both the
        // plot snapshot and a backup block may be added twice.
        Set<String> seen = new LinkedHashSet<>();
        ListTag connections = snapshotTag.getList("Connections", Tag.TAG_COMPOUND);
        for (int i = 0; i < connections.size(); i++) {
            CompoundTag connectionTag = connections.getCompound(i);
            if (!"world".equals(connectionTag.getString("Channel"))
                    || !connectionTag.hasUUID("SourceOwnerSubLevel")
                    || !connectionTag.contains("Source", Tag.TAG_LONG)) {
                continue;
            }

            UUID ownerId = connectionTag.getUUID("SourceOwnerSubLevel");
            if (!containsRuntimeSublevel(loadedSublevels, ownerId)) {
                continue;
            }

            BlockPos localSourcePos = BlockPos.of(connectionTag.getLong("Source"));
            String key = ownerId + "|" + localSourcePos.asLong();
            if (seen.add(key)) {
                worldSources.add(new DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource(ownerId, localSourcePos));
            }
        }
    }

    private static void collectDriveByWireRestoreRequestsForLoad(CompoundTag plotTag, List<DriveByWireRestoreRequest> restoreRequests) {
        if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
            // The plot-level snapshot is queued at BlockPos.ZERO; backup block snapshots are
            // queued at their own stored position.
            restoreRequests.add(new DriveByWireRestoreRequest(BlockPos.ZERO, plotTag.getCompound("AST_DriveByWireWireNetwork").copy()));
        }
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            if (!"drivebywire:backup_block".equals(blockEntityTag.getString("id")) || !blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
                return;
            }
            // Snapshots are copied so restoring cannot alter the plot tag being loaded.
            restoreRequests.add(new DriveByWireRestoreRequest(readBlockEntityPos(blockEntityTag), blockEntityTag.getCompound("WireNetwork").copy()));
        });
    }

}
