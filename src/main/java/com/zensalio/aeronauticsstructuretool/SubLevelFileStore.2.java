package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {
    private static final ThreadLocal<ConnectedStructureSnapshot> LAST_LOAD_SNAPSHOT = new ThreadLocal<>();

    record ConnectedStructureSnapshot(UUID rootStructureId, int structureCount, double totalMass) {
    }

    private record DriveByWireRestoreRequest(BlockPos backupBlockPos, CompoundTag snapshotTag) {
    }

    private record SynaxisControllerWireRestoreRequest(UUID sourceSublevelId,
                                                       BlockPos sourceLocalPos,
                                                       UUID sinkSublevelId,
                                                       BlockPos sinkLocalPos,
                                                       Direction direction,
                                                       String channel) {
    }

    private record SynaxisCompanionJointRestoreRequest(UUID ownerSublevelId,
                                                       BlockPos ownerLocalPos,
                                                       UUID targetSublevelId,
                                                       BlockPos targetLocalPos,
                                                       Direction direction,
                                                       Direction alignmentDirection,
                                                       UUID expectedSublevelId) {
    }

    private record SynaxisCimulinkEndpointRestoreRequest(UUID oldEndpointId, UUID sublevelId, BlockPos localPos) {
    }

    private record SynaxisCimulinkLinkRestoreRequest(UUID fromEndpointId,
                                                     String fromPort,
                                                     UUID toEndpointId,
                                                     String toPort) {
    }

    record SavedSubLevelBlueprint(UUID blueprintId,
                                  UUID originalId,
                                  String name,
                                  CompoundTag plotTag,
                                  List<RuntimeContraptionBlueprint> runtimeContraptions,
                                  Vector3d relativePosition,
                                  Vector3d relativeRotationData,
                                  Quaterniond relativeOrientation,
                                  boolean collisionDisabled,
                                  int sourceMinBuildHeight,
                                  Vector3d localAnchor,
                                  List<CompoundTag> superGlueEntries,
                                  List<CompoundTag> honeyGlueEntries) {
    }

    record LoadedSubLevel(SavedSubLevelBlueprint saved,
                          ServerSubLevel subLevel,
                          PlotBlockTransform transform,
                          Vector3d placementAnchor) {
    }

    public static void load(ServerLevel level, BlockPos clickedPos, Direction face, String rawName) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        Path file = getSaveDirectory(FMLPaths.GAMEDIR.get()).resolve(name + ".excraft");
        if (!Files.exists(file)) {
            throw new IOException("file not found");
        }
        load(level, clickedPos, face, name, Files.readAllBytes(file));
    }

    public static void load(ServerLevel level,
                            BlockPos clickedPos,
                            Direction face,
                            String rawName,
                            byte[] fileBytes) throws IOException {
        load(level,
                clickedPos,
                face,
                rawName,
                fileBytes,
                clickedPos.getX() + 0.5D,
                clickedPos.getY() + 0.5D,
                clickedPos.getZ() + 0.5D,
                0,
                100,
                0,
                0,
                0,
                PlacementSnapMode.LEGACY,
                false,
                ConnectionMode.FIXED);
    }

    static void clearLastLoadSnapshot() {
        LAST_LOAD_SNAPSHOT.remove();
    }

    static ConnectedStructureSnapshot consumeLastLoadSnapshot() {
        ConnectedStructureSnapshot snapshot = LAST_LOAD_SNAPSHOT.get();
        LAST_LOAD_SNAPSHOT.remove();
        return snapshot;
    }

    static ConnectedStructureSnapshot snapshotConnectedStructure(ServerLevel level, ServerSubLevel rootSubLevel) {
        List<ServerSubLevel> connected = collectConnectedSubLevels(level, rootSubLevel, 0.5D);
        double totalMass = 0.0D;
        for (ServerSubLevel subLevel : connected) {
            totalMass += subLevel.getMassTracker().getMass();
        }
        return new ConnectedStructureSnapshot(rootSubLevel.getUniqueId(), connected.size(), totalMass);
    }

    static ConnectedStructureSnapshot snapshotConnectedStructureAt(ServerLevel level, BlockPos worldPos) {
        SubLevel containing = Sable.HELPER.getContaining(level, worldPos);
        if (containing instanceof ServerSubLevel rootSubLevel) {
            return snapshotConnectedStructure(level, rootSubLevel);
        }
        return null;
    }

    public static void load(ServerLevel level,
                            BlockPos clickedPos,
                            Direction face,
                            String rawName,
                            byte[] fileBytes,
                            double hitX,
                            double hitY,
                            double hitZ,
                            int rotationDegrees,
                            int scalePercent,
                            int offsetX,
                            int offsetY,
                            int offsetZ,
                            PlacementSnapMode snapMode,
                            boolean autoWeld,
                            ConnectionMode connectionMode) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        CompoundTag root;
        try (InputStream input = new ByteArrayInputStream(fileBytes)) {
            root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }

        String format = root.getString("format");
        if (!"enxv_aeronautics_plot_print_v8".equals(format) && !"enxv_aeronautics_plot_print_v9".equals(format) || !root.contains("sublevels")) {
            throw new IOException("This blueprint can't be loaded that way yet. / 这种蓝图暂时不能用这种方式加载。");
        }
        loadCurrent(level, clickedPos, face, name, root, hitX, hitY, hitZ, rotationDegrees, scalePercent, offsetX, offsetY, offsetZ, snapMode, autoWeld, connectionMode);
    }

    public static String sanitize(String rawName) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < rawName.length(); index++) {
            char current = rawName.charAt(index);
            if (Character.isLetterOrDigit(current) || current == '_' || current == '-' || current == ' ') {
                builder.append(current);
            }
        }
        return builder.toString().trim();
    }

    public static void writeClientBlueprint(String rawName, byte[] fileBytes) throws IOException {
        writeBlueprint(getSaveDirectory(FMLPaths.GAMEDIR.get()), rawName, fileBytes);
    }

    public static byte[] readClientBlueprintBytes(String rawName) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        Path file = getSaveDirectory(FMLPaths.GAMEDIR.get()).resolve(name + ".excraft");
        if (!Files.exists(file)) {
            throw new IOException("file not found");
        }

        return Files.readAllBytes(file);
    }

    public static BlueprintMaterialSummary readMaterialSummary(byte[] fileBytes) throws IOException {
        try (InputStream input = new ByteArrayInputStream(fileBytes)) {
            CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            return BlueprintMaterialSummary.readFromRoot(root);
        }
    }

    public static void writeServerBlueprint(Path serverRoot, UUID playerId, String rawName, byte[] fileBytes) throws IOException {
        writeBlueprint(getServerSaveDirectory(serverRoot, playerId), rawName, fileBytes);
    }

    private static void writeBlueprint(Path directory, String rawName, byte[] fileBytes) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        Files.createDirectories(directory);
        Path file = directory.resolve(name + ".excraft");
        try (OutputStream output = Files.newOutputStream(file)) {
            output.write(fileBytes);
        }
    }

    private static void loadCurrent(ServerLevel level,
                                    BlockPos clickedPos,
                                    Direction face,
                                    String name,
                                    CompoundTag root,
                                    double hitX,
                                    double hitY,
                                    double hitZ,
                                    int rotationDegrees,
                                    int scalePercent,
                                    int offsetX,
                                    int offsetY,
                                    int offsetZ,
                                    PlacementSnapMode snapMode,
                                    boolean autoWeld,
                                    ConnectionMode connectionMode) throws IOException {
        String format = root.getString("format");
        int sourceMinBuildHeight = root.contains("source_min_build_height", 3)
                ? root.getInt("source_min_build_height")
                : -64;
        List<SavedSubLevelBlueprint> savedSublevels = readSavedSublevels(root, sourceMinBuildHeight);
        if (savedSublevels.isEmpty()) {
            throw new IOException("empty sublevel list");
        }
        DriveByWireBlueprintSummary driveByWireSummary = summarizeDriveByWire(savedSublevels);
        logDriveByWireSupport("load", name, driveByWireSummary);
        for (SavedSubLevelBlueprint saved : savedSublevels) {
        }
        boolean runtimeRestoration = savedSublevels.stream().anyMatch(saved -> !saved.runtimeContraptions().isEmpty());
        if (scalePercent != 100 && runtimeRestoration) {
            throw new IOException("scaled printing is not supported for dynamic structures yet");
        }

        UUID rootBlueprintId = root.hasUUID("root_sublevel")
                ? root.getUUID("root_sublevel")
                : savedSublevels.getFirst().blueprintId();
        ServerSubLevel weldTargetSubLevel = autoWeld && Sable.HELPER.getContaining(level, clickedPos) instanceof ServerSubLevel existingSubLevel
                ? existingSubLevel
                : null;
        double scaleFactor = Math.max(0.25D, scalePercent / 100.0D);
        Quaterniond rootOrientation = readQuaternion(root.getCompound("root_orientation"), new Quaterniond());
        Quaterniond extraRotation = StructurePlacementMath.computeExtraRotation(face, rotationDegrees);
        rootOrientation.mul(extraRotation).normalize();
        Vector3d rootRotationOffset = readVector(root.getCompound("root_rotation_offset"), new Vector3d());
        rootRotationOffset.mul(scaleFactor);
        rootOrientation.transform(rootRotationOffset);
        Vector3d target = StructurePlacementMath.computePlacementTarget(clickedPos, face, hitX, hitY, hitZ, snapMode, offsetX, offsetY, offsetZ);
        Pose3d rootPlacementPose = new Pose3d();
        rootPlacementPose.position().set(target);
        rootPlacementPose.orientation().set(rootOrientation);
        rootPlacementPose.rotationPoint().set(rootRotationOffset);
        rootPlacementPose.scale().set(scaleFactor, scaleFactor, scaleFactor);
        logBlueprintLoadRequest(name, format, level, target, rootPlacementPose, savedSublevels.size(), rootBlueprintId);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        Map<UUID, LoadedSubLevel> loadedSublevels = new LinkedHashMap<>();
        for (SavedSubLevelBlueprint saved : savedSublevels) {
            Vector3d placementAnchor = new Vector3d(saved.relativePosition());
            rootPlacementPose.transformPosition(placementAnchor);
            Vector3d rotationPoint = new Vector3d(saved.relativeRotationData());
            rotationPoint.mul(scaleFactor);
            rootOrientation.transform(rotationPoint);
            Quaterniond orientation = new Quaterniond(rootOrientation).mul(saved.relativeOrientation());
            Pose3d pose = new Pose3d();
            pose.position().set(placementAnchor);
            pose.orientation().set(orientation);
            pose.rotationPoint().set(rotationPoint);
            pose.scale().set(scaleFactor, scaleFactor, scaleFactor);

            ServerSubLevel subLevel;
            try {
                subLevel = (ServerSubLevel) container.allocateNewSubLevel(pose);
            } catch (Exception exception) {
                throw new IOException("failed to allocate sublevel for print", exception);
            }

            if (!saved.name().isBlank()) {
                subLevel.setName(saved.name());
            }
            alignSubLevelPositionToAnchor(subLevel, placementAnchor, null);
            loadedSublevels.put(saved.blueprintId(), new LoadedSubLevel(saved, subLevel, PlotBlockTransform.capture(subLevel), placementAnchor));
        }

        BoundingBox3i aggregateBounds = new BoundingBox3i();
        boolean firstBounds = true;
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            if (firstBounds) {
                aggregateBounds.set(new BoundingBox3d(loaded.subLevel().boundingBox()));
                firstBounds = false;
            } else {
                aggregateBounds.expandTo(new BoundingBox3i(new BoundingBox3d(loaded.subLevel().boundingBox())));
            }
        }

        SubLevelSchematicSerializationContext placeContext = createPlaceContext(loadedSublevels, aggregateBounds, rootBlueprintId);

        int totalBlockEntities = 0;
        int totalRuntimeContraptions = 0;
        List<DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource> driveByWireWorldSources = new ArrayList<>();
        List<DriveByWireRestoreRequest> driveByWireRestoreRequests = new ArrayList<>();
        List<SynaxisControllerWireRestoreRequest> synaxisControllerWireRestoreRequests = new ArrayList<>();
        List<SynaxisCompanionJointRestoreRequest> synaxisCompanionJointRestoreRequests = new ArrayList<>();
        List<SynaxisCimulinkEndpointRestoreRequest> synaxisCimulinkEndpointRestoreRequests = new ArrayList<>();
        List<SynaxisCimulinkLinkRestoreRequest> synaxisCimulinkLinkRestoreRequests = new ArrayList<>();
        // A manifest at the root replaces the per-plot Cimulink data
        boolean hasGlobalSynaxisCimulinkManifest = root.contains("AST_SynaxisCimulink", Tag.TAG_COMPOUND);
        if (hasGlobalSynaxisCimulinkManifest) {
            collectSynaxisCimulinkRestoreRequestsForLoad(
                    root,
                    synaxisCimulinkEndpointRestoreRequests,
                    synaxisCimulinkLinkRestoreRequests
            );
        }
        try {
            SubLevelSchematicSerializationContext.setCurrentContext(placeContext);
            for (LoadedSubLevel loaded : loadedSublevels.values()) {
                CompoundTag plotTag = loaded.saved().plotTag().copy();
                sanitizePlotTagForLoad(level, plotTag, loaded.saved().sourceMinBuildHeight());
                sanitizeKnownMismatchedBlockEntities(plotTag, "load");
                remapSpecialBlockEntityDataForLoad(plotTag, loadedSublevels, loaded, rootPlacementPose);
                int blockEntityCount = remapPlotBlockEntityPositionsForLoad(plotTag, loaded);
                collectSynaxisControllerWireRestoreRequestsForLoad(plotTag, synaxisControllerWireRestoreRequests);
                collectSynaxisCompanionJointRestoreRequestsForLoad(plotTag, synaxisCompanionJointRestoreRequests);
                if (!hasGlobalSynaxisCimulinkManifest) {
                    collectSynaxisCimulinkRestoreRequestsForLoad(
                            plotTag,
                            synaxisCimulinkEndpointRestoreRequests,
                            synaxisCimulinkLinkRestoreRequests
                    );
                }
                remapDriveByWireBlockEntityDataForLoad(plotTag, name, placeContext);
                collectDriveByWireRestoreRequestsForLoad(plotTag, driveByWireRestoreRequests);
                collectDriveByWireWorldSourcesForLoad(
                        plotTag,
                        loadedSublevels,
                        driveByWireWorldSources
                );

                loaded.subLevel().getPlot().load(plotTag);
                totalBlockEntities += blockEntityCount;
                totalRuntimeContraptions += loaded.saved().runtimeContraptions().size();
            }
        } catch (Exception exception) {
            throw new IOException("plot print failed", exception);
        } finally {
            SubLevelSchematicSerializationContext.setCurrentContext(null);
        }

        alignLoadedSublevels(loadedSublevels, rootBlueprintId, target);
        refreshRopeAttachmentsAfterAlignment(level, loadedSublevels);

        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            repairKnownCrossSublevelLinks(level, loaded.transform());
            pipeline.teleport(loaded.subLevel(), loaded.subLevel().logicalPose().position(), loaded.subLevel().logicalPose().orientation());
            loaded.subLevel().updateLastPose();
        }
        restoreSuperGlueAfterLoad(level, loadedSublevels);
        restoreHoneyGlueAfterLoad(level, loadedSublevels);
        rebuildCreateBeltsAfterLoad(level, loadedSublevels);
        refreshCreateKineticsAfterLoad(level, loadedSublevels);
        restoreSynaxisCompanionJoints(level, name, loadedSublevels, synaxisCompanionJointRestoreRequests);
        restoreSynaxisControllerWires(level, name, loadedSublevels, synaxisControllerWireRestoreRequests);
        restoreSynaxisCimulink(
                level,
                name,
                loadedSublevels,
                synaxisCimulinkEndpointRestoreRequests,
                synaxisCimulinkLinkRestoreRequests
        );
        restoreDriveByWireNetworksImmediately(level, name, driveByWireRestoreRequests);
        ToolgunConstraintTracker.restoreConstraintsFromSave(
            level,
            root.getList(ToolgunConstraintTracker.constraintsTagName(), Tag.TAG_COMPOUND),
            loadedSublevels
        );
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            AeronauticsStructureToolMod.RESTORE_MANAGER.queue(
                    level,
                    loaded,
                    loaded.saved().runtimeContraptions(),
                    List.of(loaded.subLevel().getUniqueId())
            );
        }
        AeronauticsStructureToolMod.DRIVEBYWIRE_WORLD_SOURCE_REFRESH_MANAGER.watchSources(
                level,
                driveByWireWorldSources
        );
        if (driveByWireSummary.backupSnapshotCount() > 0) {
            AeronauticsStructureToolMod.DRIVEBYWIRE_FULL_SYNC_MANAGER.schedule(level, name);
        }
        AeronauticsStructureToolMod.LOGGER.info(
                "Loaded structure '{}' with {} sublevels, {} block entities and {} runtime contraptions queued",
                name,
                loadedSublevels.size(),
                totalBlockEntities,
                totalRuntimeContraptions
        );
        if (!loadedSublevels.containsKey(rootBlueprintId)) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "Root blueprint id {} was missing while loading '{}'",
                    rootBlueprintId,
                    name
            );
        }
        if (autoWeld && weldTargetSubLevel != null) {
            LoadedSubLevel rootLoaded = requireRootLoaded(loadedSublevels, rootBlueprintId);
            Vector3d weldPoint = new Vector3d(hitX, hitY, hitZ);
            Vector3d worldAxis = SubLevelConstraintHelper.worldAxisFromFace(face);
            SubLevelConstraintHelper.weldAtWorldPoint(level, weldTargetSubLevel, rootLoaded.subLevel(), weldPoint, weldPoint, weldPoint, worldAxis, connectionMode);
        }

        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            if (loaded.saved().collisionDisabled()) {
                AeronauticsStructureToolMod.SUBLEVEL_COLLISION_TOGGLE_MANAGER.applyDisabledCollisionState(
                        level,
                        loaded.subLevel()
                );
            }
        }

        LoadedSubLevel rootLoaded = requireRootLoaded(loadedSublevels, rootBlueprintId);
        LAST_LOAD_SNAPSHOT.set(snapshotConnectedStructure(level, rootLoaded.subLevel()));
    }

    private static List<ServerSubLevel> collectConnectedSubLevels(ServerLevel level, ServerSubLevel rootSubLevel, double connectedSublevelProximityBlocks) {
        LinkedHashMap<UUID, ServerSubLevel> allSublevels = new LinkedHashMap<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            allSublevels.put(subLevel.getUniqueId(), subLevel);
        }

        LinkedHashSet<ServerSubLevel> discovered = new LinkedHashSet<>();
        discovered.add(rootSubLevel);
        for (SubLevel subLevel : SubLevelHelper.getConnectedChain(rootSubLevel)) {
            if (subLevel instanceof ServerSubLevel serverSubLevel) {
                discovered.add(serverSubLevel);
            }
        }

        // Breadth-first walk over constraint, direct and proximity connections
        Queue<ServerSubLevel> queue = new ArrayDeque<>(discovered);
        Set<UUID> queued = new LinkedHashSet<>();
        for (ServerSubLevel subLevel : discovered) {
            queued.add(subLevel.getUniqueId());
        }

        while (!queue.isEmpty()) {
            ServerSubLevel current = queue.remove();
            for (ServerSubLevel dependency : findToolgunConstraintConnections(current, allSublevels)) {
                if (queued.add(dependency.getUniqueId())) {
                    discovered.add(dependency);
                    queue.add(dependency);
                }
            }
            for (ServerSubLevel dependency : findDirectConnections(level, current, allSublevels)) {
                if (queued.add(dependency.getUniqueId())) {
                    discovered.add(dependency);
                    queue.add(dependency);
                }
            }
            for (ServerSubLevel dependency : findNearbySubLevels(current, allSublevels, connectedSublevelProximityBlocks)) {
                if (queued.add(dependency.getUniqueId())) {
                    discovered.add(dependency);
                    queue.add(dependency);
                }
            }
        }

        return new ArrayList<>(discovered);
    }

}
