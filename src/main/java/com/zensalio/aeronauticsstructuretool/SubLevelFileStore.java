package com.zensalio.aeronauticsstructuretool;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {

    private static final boolean VERBOSE_BLUEPRINT_LOGGING = false;
    private static final boolean DRIVEBYWIRE_SNAPSHOT_DIAGNOSTICS = false;

    /**
     * Default distance, in blocks, within which sublevels count as connected when collecting a
     * structure.
     */
    private static final double DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS = 0.5D;

    private static final int VANILLA_MIN_BUILD_HEIGHT = -64;

    public static final String FILE_EXTENSION = ".excraft";

    private static final String PLOT_TAG = "plot";

    private static final String FORMAT_TAG = "format";

    private static final String NAME_TAG = "name";

    private static final String RUNTIME_CONTRAPTIONS_TAG = "runtime_contraptions";

    private static final String PLOT_CHUNKS_TAG = "chunks";

    private static final String PLOT_BLOCK_ENTITIES_TAG = "block_entities";

    private static final String SUBLEVELS_TAG = "sublevels";

    private static final String ROOT_SUBLEVEL_TAG = "root_sublevel";

    private static final String ROOT_ORIENTATION_TAG = "root_orientation";

    private static final String ROOT_ROTATION_OFFSET_TAG = "root_rotation_offset";

    private static final String SOURCE_MIN_BUILD_HEIGHT_TAG = "source_min_build_height";

    private static final String SUBLEVEL_ID_TAG = "sublevel_id";

    private static final String ORIGINAL_SUBLEVEL_ID_TAG = "original_sublevel_id";

    private static final String DISABLE_STRUCTURE_COLLISION_TAG = "AstDisableStructureCollision";

    private static final String RELATIVE_POSITION_TAG = "relative_position";

    private static final String RELATIVE_ROTATION_OFFSET_TAG = "relative_rotation_offset";

    private static final String RELATIVE_ORIENTATION_TAG = "relative_orientation";

    private static final String FORMAT_VALUE_V8 = "enxv_aeronautics_plot_print_v8";

    private static final String FORMAT_VALUE_V9 = "enxv_aeronautics_plot_print_v9";

    private static final String FORMAT_VALUE = "enxv_aeronautics_plot_print_v8";

    private static final String ID_TAG = "id";

    private static final String SWIVEL_PLATE_BE_ID = "simulated:swivel_bearing_link_block";

    private static final String SWIVEL_BEARING_BE_ID = "simulated:swivel_bearing";

    private static final String ROPE_ATTACHED_ID_TAG = "HasRopeAttached";

    private static final String ROPE_OWN_STRAND_TAG = "OwnStrand";

    private static final String ROPE_STRAND_TAG = "Strand";

    private static final String ROPE_ATTACHMENTS_TAG = "attachments";

    private static final String ROPE_ATTACHMENT_SUBLEVEL_ID_TAG = "subLevelID";

    private static final String ROPE_ATTACHMENT_BLOCK_TAG = "blockAttachment";

    private static final String ROPE_POINTS_TAG = "points";

    private static final String PARENT_POS_TAG = "ParentPos";

    private static final String PARENT_SUBLEVEL_ID_TAG = "ParentSubLevelId";

    private static final String SWIVEL_PLATE_POS_TAG = "SwivelPlate";

    private static final String SWIVEL_CHILD_SUBLEVEL_ID_TAG = "SubLevelID";

    private static final String DOCKING_CONNECTOR_BE_ID = "simulated:docking_connector";

    private static final String DOCKING_OTHER_CONNECTOR_TAG = "OtherConnector";

    private static final String DOCKING_OTHER_CONNECTOR_SUBLEVEL_ID_TAG = "OtherConnectorSubLevelId";

    private static final String LEGACY_AERO_UNIVERSAL_JOINT_BE_ID = "aero_universal_joint:universal_joint";

    private static final String AERO_UNIVERSAL_JOINT_BE_ID = "aeronautics_utility_objects:universal_joint";

    private static final String AERO_HYDRAULIC_CONNECTION_HEAD_BE_ID =
            "aeronautics_utility_objects:hydraulic_connection_head";

    private static final String AERO_DAMPING_STRESS_BEARING_BE_ID =
            "aeronautics_utility_objects:damping_stress_bearing";

    private static final String AERO_UNIVERSAL_JOINT_LINKED_POS_TAG = "LinkedPos";

    private static final String AERO_UNIVERSAL_JOINT_LINKED_SUBLEVEL_TAG = "LinkedSubLevel";

    private static final String AERO_HYDRAULIC_HINGE_LINK_POS_TAG = "HingeLinkPos";

    private static final String AERO_HYDRAULIC_HINGE_SUBLEVEL_TAG = "HingeSubLevel";

    private static final String HARDBLOCK_GUN_SIGHT_EYEPIECE_BE_ID = "hardblock:gun_sight_eyepiece";

    private static final String HARDBLOCK_GUN_SIGHT_OBJECTIVE_BE_ID = "hardblock:gun_sight_objective";

    private static final String HARDBLOCK_LINKED_OBJECTIVE_POS_TAG = "LinkedObjectivePos";

    private static final String HARDBLOCK_LINKED_RADAR_POS_TAG = "LinkedRadarPos";

    private static final String HARDBLOCK_LINKED_EYEPIECE_POS_TAG = "LinkedEyepiecePos";

    private static final String AST_HARDBLOCK_LINKED_OBJECTIVE_SUBLEVEL_TAG = "AST_LinkedObjectiveSubLevel";

    private static final String AST_HARDBLOCK_LINKED_RADAR_SUBLEVEL_TAG = "AST_LinkedRadarSubLevel";

    private static final String AST_HARDBLOCK_LINKED_EYEPIECE_SUBLEVEL_TAG = "AST_LinkedEyepieceSubLevel";

    private static final String OFFROAD_WHEEL_MOUNT_BE_ID = "offroad:wheel_mount";

    private static final String CREATE_COPYCAT_BE_ID = "create:copycat";

    private static final String SIMULATED_HONEY_GLUE_ENTITY_ID = "simulated:honey_glue";

    private static final String CREATE_BELT_BE_ID = "create:belt";

    private static final String CREATE_REDSTONE_LINK_BE_ID = "create:redstone_link";

    private static final String TIN_CAN_VEHICLE_REDSTONE_LINK_BLOCK_ID =
            "tin_can_telegraph:vehicle_redstone_link";

    private static final String CREATE_BELT_CONTROLLER_TAG = "Controller";

    private static final String COPYCATS_NAMESPACE_PREFIX = "copycats:";

    private static final String DRIVEBYWIRE_NAMESPACE_PREFIX = "drivebywire:";

    private static final String DRIVEBYWIRE_BACKUP_BLOCK_ID = "drivebywire:backup_block";

    private static final String DRIVEBYWIRE_CONTROLLER_HUB_ID = "drivebywire:controller_hub";

    private static final String DRIVEBYWIRE_TWEAKED_CONTROLLER_HUB_ID = "drivebywire:tweaked_controller_hub";

    private static final String DRIVEBYWIRE_WIRE_NETWORK_TAG = "WireNetwork";

    private static final String AST_DRIVEBYWIRE_WIRE_NETWORK_TAG = "AST_DriveByWireWireNetwork";

    private static final String AST_SYNAXIS_CONTROLLER_WIRES_TAG = "AST_SynaxisControllerWires";

    private static final String AST_SYNAXIS_COMPANION_JOINTS_TAG = "AST_SynaxisCompanionJoints";

    private static final String AST_SYNAXIS_CIMULINK_TAG = "AST_SynaxisCimulink";

    private static final String AST_CREATE_SUPER_GLUE_TAG = "AST_CreateSuperGlue";

    private static final String AST_SIMULATED_HONEY_GLUE_TAG = "AST_SimulatedHoneyGlue";

    private static final String DRIVEBYWIRE_CONNECTIONS_TAG = "Connections";

    private static final String DRIVEBYWIRE_SOURCE_TAG = "Source";

    private static final String DRIVEBYWIRE_SINK_TAG = "Sink";

    private static final String DRIVEBYWIRE_DIRECTION_TAG = "Direction";

    private static final String DRIVEBYWIRE_CHANNEL_TAG = "Channel";

    private static final String DRIVEBYWIRE_SOURCE_OWNER_SUBLEVEL_TAG = "SourceOwnerSubLevel";

    private static final String DRIVEBYWIRE_SINK_OWNER_SUBLEVEL_TAG = "SinkOwnerSubLevel";

    private static final String DRIVEBYWIRE_OWNER_SUBLEVEL_TAG = "OwnerSubLevel";

    private static final String DRIVEBYWIRE_SNAPSHOT_VERSION_TAG = "SnapshotVersion";

    private static final String DRIVEBYWIRE_UNSUPPORTED_CONNECTIONS_TAG = "UnsupportedConnections";

    private static final String DRIVEBYWIRE_PLACEMENT_RESOLVED_TAG = "PlacementResolved";

    private static final String SYNAXIS_ENTRIES_TAG = "entries";

    private static final String SYNAXIS_SOURCE_SUBLEVEL_TAG = "source_sublevel";

    private static final String SYNAXIS_SOURCE_POS_TAG = "source_pos";

    private static final String SYNAXIS_SINK_SUBLEVEL_TAG = "sink_sublevel";

    private static final String SYNAXIS_SINK_POS_TAG = "sink_pos";

    private static final String SYNAXIS_OWNER_SUBLEVEL_TAG = "owner_sublevel";

    private static final String SYNAXIS_OWNER_POS_TAG = "owner_pos";

    private static final String SYNAXIS_TARGET_SUBLEVEL_TAG = "target_sublevel";

    private static final String SYNAXIS_TARGET_POS_TAG = "target_pos";

    private static final String SYNAXIS_EXPECTED_SUBLEVEL_TAG = "expected_sublevel";

    private static final String SYNAXIS_OLD_ENDPOINT_ID_TAG = "old_endpoint_id";

    private static final String SYNAXIS_REF_SUBLEVEL_TAG = "ref_sublevel";

    private static final String SYNAXIS_REF_POS_TAG = "ref_pos";

    private static final String SYNAXIS_FROM_ENDPOINT_TAG = "from_endpoint";

    private static final String SYNAXIS_FROM_PORT_TAG = "from_port";

    private static final String SYNAXIS_TO_ENDPOINT_TAG = "to_endpoint";

    private static final String SYNAXIS_TO_PORT_TAG = "to_port";

    private static final String DIRECTION_TAG = "direction";

    private static final String ALIGNMENT_DIRECTION_TAG = "alignment_direction";

    /**
     * Per-thread record of the most recent loaded structure, so concurrent server threads do not
     * see each other's snapshot.
     */
    private static final ThreadLocal<ConnectedStructureSnapshot> LAST_LOAD_SNAPSHOT = new ThreadLocal<>();

    private SubLevelFileStore() {
    }

    public static Path getSaveDirectory(Path gameDir) {
        return gameDir.resolve("enxv_aeronautics_structures");
    }

    public static Path getServerSaveDirectory(Path gameDir, java.util.UUID playerId) {
        return gameDir.resolve("enxv_aeronautics_server_structures").resolve(playerId.toString());
    }

    /**
     * Strips exactly one trailing FILE_EXTENSION; names without it are returned as they are.
     */
    public static String displayName(String fileName) {
        return fileName.endsWith(FILE_EXTENSION)
                ? fileName.substring(0, fileName.length() - FILE_EXTENSION.length())
                : fileName;
    }

    public static SavedBlueprint capture(ServerLevel level, BlockPos clickedPos, String rawName)
            throws IOException {
        return capture(level, clickedPos, rawName, DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS);
    }

    /**
     * Fails unless the clicked block lies inside a server-side sublevel; positions in the plain
     * world are rejected.
     */
    public static SavedBlueprint capture(ServerLevel level, BlockPos clickedPos, String rawName, double connectedSublevelProximityBlocks)
            throws IOException {
        SubLevel containing = Sable.HELPER.getContaining(level, clickedPos);
        if (containing instanceof ServerSubLevel rootSubLevel) {
            return capture(level, rootSubLevel, rawName, clickedPos, connectedSublevelProximityBlocks);
        }

        throw new IOException("not a physical structure");
    }

    public static SavedBlueprint capture(ServerLevel level, UUID rootStructureId, String rawName)
            throws IOException {
        return capture(level, rootStructureId, rawName, DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS);
    }

    public static SavedBlueprint capture(ServerLevel level, UUID rootStructureId, String rawName, double connectedSublevelProximityBlocks)
            throws IOException {
        ServerSubLevel rootSubLevel = requireSubLevel(level, rootStructureId);
        // The capture position is the root plot's center block mapped to world coordinates,
        // standing in for a clicked block when capturing by id.
        BlockPos capturePos = PlotBlockTransform.capture(rootSubLevel)
                .toGlobalBlockPos(rootSubLevel.getPlot().getCenterBlock());
        return capture(level, rootSubLevel, rawName, capturePos, connectedSublevelProximityBlocks);
    }

    /**
     * Shared capture path; the name is sanitized and must not become empty, and at least one
     * connected sublevel must be found, or an IOException is thrown before anything is built.
     */
    private static SavedBlueprint capture(ServerLevel level, ServerSubLevel rootSubLevel, String rawName, BlockPos capturePos, double connectedSublevelProximityBlocks)
            throws IOException {
        if (rootSubLevel == null) {
            throw new IOException("not a physical structure");
        }

        String safeName = sanitize(rawName);
        if (safeName.isEmpty()) {
            throw new IOException("empty name");
        }

        List<ServerSubLevel> collectedSubLevels = collectConnectedSubLevels(level, rootSubLevel, connectedSublevelProximityBlocks);
        if (collectedSubLevels.isEmpty()) {
            throw new IOException("no connected sublevels found");
        }

        CapturePlan plan = CapturePlan.create(rootSubLevel, collectedSubLevels);
        CompoundTag root = new CompoundTag();
        // The format tag is written from FORMAT_VALUE_V8 directly, not from FORMAT_VALUE or
        // FORMAT_VALUE_V9, so readers of these files must accept the v8 string.
        root.putString(FORMAT_TAG, FORMAT_VALUE_V8);
        root.putString(NAME_TAG, safeName);
        root.putUUID(ROOT_SUBLEVEL_TAG, plan.rootBlueprintId());
        root.put(ROOT_ORIENTATION_TAG, writeQuaternion(plan.rootOrientation()));
        root.put(ROOT_ROTATION_OFFSET_TAG, writeVector(plan.rootRotationOffset()));
        // The source world's minimum build height is stored so a loader can shift absolute block Y
        // values; on a world with the vanilla minimum of -64 the stored value is -64.
        root.putInt(SOURCE_MIN_BUILD_HEIGHT_TAG, level.getMinBuildHeight());

        ListTag sublevelsTag = new ListTag();
        int totalBlockEntities = 0;
        int totalRuntimeContraptions = 0;
        DriveByWireBlueprintSummary driveByWireSummary = new DriveByWireBlueprintSummary();
        // Bounds start from the root sublevel and grow to cover every captured sublevel, so the
        // save context below sees one box enclosing the whole connected structure.
        BoundingBox3i aggregateBounds = new BoundingBox3i(new BoundingBox3d(rootSubLevel.boundingBox()));
        for (CapturedSubLevel captured : plan.sublevels()) {
            aggregateBounds.expandTo(new BoundingBox3i(new BoundingBox3d(captured.subLevel().boundingBox())));
        }
        // Each sublevel gets a fresh save context built from the shared plan and aggregate bounds,
        // so no per-sublevel state carries over to the next one.
        for (CapturedSubLevel captured : plan.sublevels()) {
            PlotBlockTransform transform = PlotBlockTransform.capture(captured.subLevel());
            SubLevelSchematicSerializationContext context = createSaveContext(plan, aggregateBounds);
            // The drive-by-wire snapshot is taken before the plot is saved and only attached
            // afterwards, because the plot tag does not exist until save() returns.
            CompoundTag astDriveByWireSnapshot = createDriveByWireSnapshotForSave(level, capturePos, captured.subLevel(), context);
            CompoundTag plotTag;
            // The plot serializer reads the current context, so it is only set around the save call.
            try {
                SubLevelSchematicSerializationContext.setCurrentContext(context);
                plotTag = captured.subLevel().getPlot().save();
            } finally {
                // Clearing in finally keeps a thrown save from leaving a stale context set for the
                // next serializer on this thread.
                SubLevelSchematicSerializationContext.setCurrentContext(null);
            }
            // The order of these passes matters: mismatched block entities are sanitized first,
            // then Synaxis data, then special ids are remapped to blueprint ids, and only then are
            // wires, joints and glue captured against the remapped tag.
            sanitizeKnownMismatchedBlockEntities(plotTag, "save");
            sanitizeSynaxisBlockEntityDataForSave(level, plotTag);
            remapSpecialBlockEntityDataForSave(plotTag, plan, captured);
            captureSynaxisControllerWiresForSave(level, plotTag, plan, captured.subLevel());
            captureSynaxisCompanionJointsForSave(level, plotTag, plan, captured);
            captureSuperGlueForSave(level, transform, plotTag);
            captureHoneyGlueForSave(level, transform, plotTag);
            if (!astDriveByWireSnapshot.isEmpty()) {
                // A copy is stored so the plot tag owns its own snapshot instance.
                plotTag.put(AST_DRIVEBYWIRE_WIRE_NETWORK_TAG, astDriveByWireSnapshot.copy());
            }
            // The summary is fed before block entity positions are localized, so it sees the tag
            // as captured with plot-absolute positions.
            driveByWireSummary.include(plotTag);
            // From here on the plot's block entity positions are plot-local, and the returned
            // count only feeds the totals and log line.
            int blockEntityCount = localizePlotBlockEntityPositions(plotTag);
            List<RuntimeContraptionBlueprint> runtimeContraptions = RuntimeContraptionBlueprint.capture(level, transform);

            totalBlockEntities += blockEntityCount;
            totalRuntimeContraptions += runtimeContraptions.size();

            CompoundTag sublevelTag = new CompoundTag();
            sublevelTag.putUUID(SUBLEVEL_ID_TAG, captured.blueprintId());
            sublevelTag.putUUID(ORIGINAL_SUBLEVEL_ID_TAG, captured.subLevel().getUniqueId());
            // A sublevel with no name is stored as an empty string, so the name tag is always
            // present.
            sublevelTag.putString(NAME_TAG, Objects.requireNonNullElse(captured.subLevel().getName(), ""));
            sublevelTag.put(PLOT_TAG, plotTag);
            sublevelTag.put(RUNTIME_CONTRAPTIONS_TAG, RuntimeContraptionBlueprint.writeList(runtimeContraptions));
            // The collision flag is written only when collision is disabled; its absence means
            // collision is enabled.
            if (SubLevelCollisionToggleManager.isCollisionDisabled(captured.subLevel())) {
                sublevelTag.putBoolean(DISABLE_STRUCTURE_COLLISION_TAG, true);
            }
            // Relative position, rotation offset and orientation are taken from the capture plan,
            // relative to the root, so a load can rebuild the layout around any new root
            // placement.
            sublevelTag.put(RELATIVE_POSITION_TAG, writeVector(captured.relativePosition()));
            sublevelTag.put(RELATIVE_ROTATION_OFFSET_TAG, writeVector(captured.relativeRotationOffset()));
            sublevelTag.put(RELATIVE_ORIENTATION_TAG, writeQuaternion(captured.relativeOrientation()));
            sublevelsTag.add(sublevelTag);
        }
        root.put(SUBLEVELS_TAG, sublevelsTag);
        // The material summary is computed from the finished sublevel list, so it reflects the
        // tags after every sanitize and remap pass above.
        BlueprintMaterialSummary materialSummary = BlueprintMaterialSummary.captureFromSublevels(
                sublevelsTag,
                level.getMinBuildHeight());
        root.put("AST_MaterialSummary", materialSummary.toTag());
        // The Cimulink manifest covers the whole plan rather than one sublevel, so it lives on the
        // root tag and is left out when empty.
        CompoundTag synaxisCimulinkManifest = captureSynaxisCimulinkForSave(level, plan);
        if (!synaxisCimulinkManifest.isEmpty()) {
            root.put(AST_SYNAXIS_CIMULINK_TAG, synaxisCimulinkManifest);
        }
        // Toolgun constraints are written against both the plan and the raw collected list, so
        // they cover links between any of the captured sublevels.
        root.put(ToolgunConstraintTracker.constraintsTagName(), ToolgunConstraintTracker.writeConstraintsForSave(plan, collectedSubLevels));
        logDriveByWireSupport("save", safeName, driveByWireSummary);
        AeronauticsStructureToolMod.LOGGER.info(
                "Saved structure '{}' with {} sublevels, {} block entities and {} runtime contraptions",
                safeName,
                plan.sublevels().size(),
                totalBlockEntities,
                totalRuntimeContraptions
        );

        byte[] fileContents;
        // The NBT is compressed into memory and returned as bytes; writing to disk is left to the
        // caller.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            NbtIo.writeCompressed(root, output);
            fileContents = output.toByteArray();
        }
        // The returned file name is the sanitized name without FILE_EXTENSION.
        return new SavedBlueprint(safeName, fileContents, materialSummary);
    }

    /**
     * Collects the same connected set that a capture with the default proximity would save, then
     * removes each sublevel from the level's container.
     */
    public static void removeConnectedStructure(ServerLevel level, BlockPos clickedPos) throws IOException {
        SubLevel containing = Sable.HELPER.getContaining(level, clickedPos);
        if (containing instanceof ServerSubLevel rootSubLevel) {
            List<ServerSubLevel> collectedSubLevels = collectConnectedSubLevels(level, rootSubLevel, DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS);
            // Contraption entities are discarded first, while the sublevels still exist and their
            // plots can still be scanned for bearings and controllers.
            purgeRuntimeContraptionEntities(level, collectedSubLevels);
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (ServerSubLevel subLevel : collectedSubLevels) {
                container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            }

            return;
        }

        throw new IOException("not a physical structure");
    }

    // Discards contraption entities driven from inside the given sublevels before they are removed.
    private static void purgeRuntimeContraptionEntities(ServerLevel level, List<ServerSubLevel> subLevels) {
        for (ServerSubLevel subLevel : subLevels) {
            PlotBlockTransform transform = PlotBlockTransform.capture(subLevel);
            for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
                // Bearings own their moved contraption directly, so it is discarded here even if
                // its entity lies outside the plot.
                if (blockEntity instanceof MechanicalBearingBlockEntity bearing) {
                    ControlledContraptionEntity moved = bearing.getMovedContraption();
                    if (moved != null && moved.isAlive()) {
                        moved.discard();
                    }
                }
            }

            for (Entity entity : transform.findEntities(level)) {
                if (!RuntimeContraptionBlueprint.isSupportedRuntimeEntity(entity)) {
                    continue;
                }

                BlockPos controllerPos = RuntimeContraptionBlueprint.getControllerPos(entity);
                // Other runtime contraption entities are discarded only when their controller
                // block lies inside this plot, which leaves contraptions driven from elsewhere
                // untouched.
                if (controllerPos != null && transform.containsPlotAbsolute(controllerPos)) {
                    entity.discard();
                }
            }
        }
    }

    /**
     * Resolves a sublevel by id, throwing an IOException for a null id, a missing container, or an
     * id that is unknown or not a server sublevel.
     */
    private static ServerSubLevel requireSubLevel(ServerLevel level, UUID rootStructureId) throws IOException {
        if (rootStructureId == null) {
            throw new IOException("missing structure id");
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            throw new IOException("sublevel container unavailable");
        }
        SubLevel subLevel = container.getSubLevel(rootStructureId);
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            return serverSubLevel;
        }
        throw new IOException("structure not found: " + rootStructureId);
    }

    public record SavedBlueprint(String fileName, byte[] fileContents, BlueprintMaterialSummary materialSummary) {
    }

    /**
     * One sublevel in a capture plan: its blueprint id replaces the live id in saved data, and the
     * relative fields place it against the root.
     */
    record CapturedSubLevel(
            UUID blueprintId,
            ServerSubLevel subLevel,
            Vector3d relativePosition,
            Vector3d relativeRotationOffset,
            Quaterniond relativeOrientation,
            Vector3d localAnchor
    ) {
    }

    record ConnectedStructureSnapshot(UUID rootStructureId, int structureCount, double totalMass) {
    }
}
