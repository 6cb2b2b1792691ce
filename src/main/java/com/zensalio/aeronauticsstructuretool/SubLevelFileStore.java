/*
 * Saves connected physical structures to compressed NBT blueprints and prints them back into a
 * level. Capture walks constraint, block-entity and proximity links out from a root sublevel, then
 * writes each sublevel's plot, its pose relative to the root, and its cross-sublevel references
 * rewritten as plot-local positions and fresh blueprint ids. Load allocates new sublevels around a
 * placement pose, turns those references into the new runtime ids and positions, and loads every
 * plot under one serialization context. It then aligns the group to the target and restores glue,
 * belts, kinetics, ropes, constraints and optional-mod wiring, which it reaches through reflection
 * and skips when absent.
 */
package com.zensalio.aeronauticsstructuretool;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import it.unimi.dsi.fastutil.Function;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * All members are static and callers pass the level and sublevels in explicitly. The only state
 * kept between calls is the per-thread snapshot of the last load.
 */
public final class SubLevelFileStore {

    private static final boolean VERBOSE_BLUEPRINT_LOGGING = false;
    private static final boolean DRIVEBYWIRE_SNAPSHOT_DIAGNOSTICS = false;

    /**
     * Largest gap per axis, in blocks, at which two integer sublevel bounding boxes count as
     * connected by proximity. Gaps between integer boxes are whole numbers, so 0.5 admits only a
     * gap of 0: the boxes must overlap or share a coordinate on all three axes. For example, x
     * ranges [0,10] and [10,20] qualify, but [0,10] and [11,20] do not.
     */
    private static final double DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS = 0.5D;

    /**
     * Floor assumed for the saving level when a blueprint has no source_min_build_height entry. On
     * load, chunk section indices in the plot are shifted from this floor to the target level's
     * floor.
     */
    private static final int VANILLA_MIN_BUILD_HEIGHT = -64;

    /**
     * Appended to every sanitized name on disk and removed again by displayName.
     */
    public static final String FILE_EXTENSION = ".excraft";

    /**
     * Per-sublevel key for the compound produced by the plot's own save, after this class has
     * edited its block-entity data.
     */
    private static final String PLOT_TAG = "plot";

    private static final String FORMAT_TAG = "format";

    private static final String NAME_TAG = "name";

    /**
     * Per-sublevel key for the list written by RuntimeContraptionBlueprint.writeList and read back
     * by readList.
     */
    private static final String RUNTIME_CONTRAPTIONS_TAG = "runtime_contraptions";

    private static final String PLOT_CHUNKS_TAG = "chunks";

    private static final String PLOT_BLOCK_ENTITIES_TAG = "block_entities";

    private static final String SUBLEVELS_TAG = "sublevels";

    /**
     * Root key holding the blueprint id of the sublevel the capture started from. Load falls back
     * to the first saved entry when the key is missing.
     */
    private static final String ROOT_SUBLEVEL_TAG = "root_sublevel";

    /**
     * Root orientation at save time. Load right-multiplies it by the face and rotation adjustment
     * before placing anything.
     */
    private static final String ROOT_ORIENTATION_TAG = "root_orientation";

    /**
     * Root rotation point, rotated into the root's own frame by the inverse root orientation, so
     * load can scale it and rotate it by the new orientation.
     */
    private static final String ROOT_ROTATION_OFFSET_TAG = "root_rotation_offset";

    /**
     * Minimum build height of the saving level. Load uses it to shift chunk section indices when
     * the target level's floor differs.
     */
    private static final String SOURCE_MIN_BUILD_HEIGHT_TAG = "source_min_build_height";

    /**
     * Fresh random id for this sublevel within the file. Every cross-sublevel reference written by
     * this class uses it instead of the runtime id.
     */
    private static final String SUBLEVEL_ID_TAG = "sublevel_id";

    /**
     * Runtime id the sublevel had when saved. When it is missing on read, it defaults to the
     * blueprint id.
     */
    private static final String ORIGINAL_SUBLEVEL_ID_TAG = "original_sublevel_id";

    /**
     * Written as true only for sublevels whose collision was disabled. A missing key reads as
     * false, so no state is reapplied on load.
     */
    private static final String DISABLE_STRUCTURE_COLLISION_TAG = "AstDisableStructureCollision";

    /**
     * The three relative keys hold each sublevel's plot-center position in the root frame, its
     * rotation point rotated into the root frame, and its orientation relative to the root's
     * orientation.
     */
    private static final String RELATIVE_POSITION_TAG = "relative_position";

    private static final String RELATIVE_ROTATION_OFFSET_TAG = "relative_rotation_offset";

    private static final String RELATIVE_ORIENTATION_TAG = "relative_orientation";

    /**
     * Format marker that capture writes. Load accepts this value and the v9 value below and sends
     * both through the same path.
     */
    private static final String FORMAT_VALUE_V8 = "enxv_aeronautics_plot_print_v8";

    private static final String FORMAT_VALUE_V9 = "enxv_aeronautics_plot_print_v9";

    private static final String FORMAT_VALUE = "enxv_aeronautics_plot_print_v8";

    private static final String ID_TAG = "id";

    /**
     * A swivel plate and its bearing point at each other across sublevels; their positions and
     * sublevel ids are rewritten on save and on load.
     */
    private static final String SWIVEL_PLATE_BE_ID = "simulated:swivel_bearing_link_block";

    private static final String SWIVEL_BEARING_BE_ID = "simulated:swivel_bearing";

    /**
     * Rope keys. A holder whose OwnStrand flag is set stores points and attachments inside its
     * Strand compound, and each attachment names its sublevel as a UUID string.
     */
    private static final String ROPE_ATTACHED_ID_TAG = "HasRopeAttached";

    private static final String ROPE_OWN_STRAND_TAG = "OwnStrand";

    private static final String ROPE_STRAND_TAG = "Strand";

    private static final String ROPE_ATTACHMENTS_TAG = "attachments";

    private static final String ROPE_ATTACHMENT_SUBLEVEL_ID_TAG = "subLevelID";

    private static final String ROPE_ATTACHMENT_BLOCK_TAG = "blockAttachment";

    private static final String ROPE_POINTS_TAG = "points";

    /**
     * A swivel plate stores its parent bearing's position and sublevel id. The bearing stores the
     * plate position and the child sublevel id under the two keys below.
     */
    private static final String PARENT_POS_TAG = "ParentPos";

    private static final String PARENT_SUBLEVEL_ID_TAG = "ParentSubLevelId";

    private static final String SWIVEL_PLATE_POS_TAG = "SwivelPlate";

    private static final String SWIVEL_CHILD_SUBLEVEL_ID_TAG = "SubLevelID";

    /**
     * A docking connector stores its partner's position and, optionally, the partner's sublevel
     * id.
     */
    private static final String DOCKING_CONNECTOR_BE_ID = "simulated:docking_connector";

    private static final String DOCKING_OTHER_CONNECTOR_TAG = "OtherConnector";

    private static final String DOCKING_OTHER_CONNECTOR_SUBLEVEL_ID_TAG = "OtherConnectorSubLevelId";

    /**
     * Both the legacy and the current universal-joint id are handled identically by
     * isAeroUniversalJointBlockEntityId.
     */
    private static final String LEGACY_AERO_UNIVERSAL_JOINT_BE_ID = "aero_universal_joint:universal_joint";

    private static final String AERO_UNIVERSAL_JOINT_BE_ID = "aeronautics_utility_objects:universal_joint";

    private static final String AERO_HYDRAULIC_CONNECTION_HEAD_BE_ID =
            "aeronautics_utility_objects:hydraulic_connection_head";

    private static final String AERO_DAMPING_STRESS_BEARING_BE_ID =
            "aeronautics_utility_objects:damping_stress_bearing";

    /**
     * Linked positions for joints and hydraulic heads are written back as int arrays, with the
     * sublevel key holding a blueprint id in the file and a runtime id after load.
     */
    private static final String AERO_UNIVERSAL_JOINT_LINKED_POS_TAG = "LinkedPos";

    private static final String AERO_UNIVERSAL_JOINT_LINKED_SUBLEVEL_TAG = "LinkedSubLevel";

    private static final String AERO_HYDRAULIC_HINGE_LINK_POS_TAG = "HingeLinkPos";

    private static final String AERO_HYDRAULIC_HINGE_SUBLEVEL_TAG = "HingeSubLevel";

    private static final String HARDBLOCK_GUN_SIGHT_EYEPIECE_BE_ID = "hardblock:gun_sight_eyepiece";

    private static final String HARDBLOCK_GUN_SIGHT_OBJECTIVE_BE_ID = "hardblock:gun_sight_objective";

    private static final String HARDBLOCK_LINKED_OBJECTIVE_POS_TAG = "LinkedObjectivePos";

    private static final String HARDBLOCK_LINKED_RADAR_POS_TAG = "LinkedRadarPos";

    private static final String HARDBLOCK_LINKED_EYEPIECE_POS_TAG = "LinkedEyepiecePos";

    /**
     * Added by this class beside the gun-sight link positions, so load knows which sublevel each
     * stored position belongs to. Load removes them again once the positions are global.
     */
    private static final String AST_HARDBLOCK_LINKED_OBJECTIVE_SUBLEVEL_TAG = "AST_LinkedObjectiveSubLevel";

    private static final String AST_HARDBLOCK_LINKED_RADAR_SUBLEVEL_TAG = "AST_LinkedRadarSubLevel";

    private static final String AST_HARDBLOCK_LINKED_EYEPIECE_SUBLEVEL_TAG = "AST_LinkedEyepieceSubLevel";

    private static final String OFFROAD_WHEEL_MOUNT_BE_ID = "offroad:wheel_mount";

    /**
     * Copycat block entities, from Create and from the copycats namespace, are refreshed after
     * load so that their material is reapplied.
     */
    private static final String CREATE_COPYCAT_BE_ID = "create:copycat";

    private static final String SIMULATED_HONEY_GLUE_ENTITY_ID = "simulated:honey_glue";

    private static final String CREATE_BELT_BE_ID = "create:belt";

    /**
     * A create:redstone_link block entity found on a tin_can_telegraph vehicle link block is
     * dropped on save and on load.
     */
    private static final String CREATE_REDSTONE_LINK_BE_ID = "create:redstone_link";

    private static final String TIN_CAN_VEHICLE_REDSTONE_LINK_BLOCK_ID =
            "tin_can_telegraph:vehicle_redstone_link";

    /**
     * Belt controller position. It is stored relative to the belt's own sublevel, since the
     * controller is assumed to lie in the same plot.
     */
    private static final String CREATE_BELT_CONTROLLER_TAG = "Controller";

    private static final String COPYCATS_NAMESPACE_PREFIX = "copycats:";

    private static final String DRIVEBYWIRE_NAMESPACE_PREFIX = "drivebywire:";

    private static final String DRIVEBYWIRE_BACKUP_BLOCK_ID = "drivebywire:backup_block";

    private static final String DRIVEBYWIRE_CONTROLLER_HUB_ID = "drivebywire:controller_hub";

    private static final String DRIVEBYWIRE_TWEAKED_CONTROLLER_HUB_ID = "drivebywire:tweaked_controller_hub";

    /**
     * Key under which a DriveByWire backup block keeps its own network snapshot.
     */
    private static final String DRIVEBYWIRE_WIRE_NETWORK_TAG = "WireNetwork";

    /**
     * Plot-level key for the snapshot this class captures per sublevel. It is kept separate from
     * any backup block's own snapshot.
     */
    private static final String AST_DRIVEBYWIRE_WIRE_NETWORK_TAG = "AST_DriveByWireWireNetwork";

    /**
     * Plot-level manifests this class writes. Each holds an entries list whose positions are
     * plot-local and whose sublevel ids are blueprint ids.
     */
    private static final String AST_SYNAXIS_CONTROLLER_WIRES_TAG = "AST_SynaxisControllerWires";

    private static final String AST_SYNAXIS_COMPANION_JOINTS_TAG = "AST_SynaxisCompanionJoints";

    private static final String AST_SYNAXIS_CIMULINK_TAG = "AST_SynaxisCimulink";

    private static final String AST_CREATE_SUPER_GLUE_TAG = "AST_CreateSuperGlue";

    private static final String AST_SIMULATED_HONEY_GLUE_TAG = "AST_SimulatedHoneyGlue";

    /**
     * Keys of one DriveByWire connection. Source and Sink are packed BlockPos longs, Direction is
     * a 3D data value byte, and the owner keys name the sublevel of each end.
     */
    private static final String DRIVEBYWIRE_CONNECTIONS_TAG = "Connections";

    private static final String DRIVEBYWIRE_SOURCE_TAG = "Source";

    private static final String DRIVEBYWIRE_SINK_TAG = "Sink";

    private static final String DRIVEBYWIRE_DIRECTION_TAG = "Direction";

    private static final String DRIVEBYWIRE_CHANNEL_TAG = "Channel";

    private static final String DRIVEBYWIRE_SOURCE_OWNER_SUBLEVEL_TAG = "SourceOwnerSubLevel";

    private static final String DRIVEBYWIRE_SINK_OWNER_SUBLEVEL_TAG = "SinkOwnerSubLevel";

    private static final String DRIVEBYWIRE_OWNER_SUBLEVEL_TAG = "OwnerSubLevel";

    /**
     * Snapshots built by the live-network fallback are version 3. Replay skips anything below 3,
     * or anything not marked PlacementResolved.
     */
    private static final String DRIVEBYWIRE_SNAPSHOT_VERSION_TAG = "SnapshotVersion";

    private static final String DRIVEBYWIRE_UNSUPPORTED_CONNECTIONS_TAG = "UnsupportedConnections";

    private static final String DRIVEBYWIRE_PLACEMENT_RESOLVED_TAG = "PlacementResolved";

    /**
     * Keys of the Synaxis manifests. Controller wires use source/sink, companion joints use
     * owner/target/expected, and Cimulink uses endpoint ids and ports.
     */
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
     * Result of the most recent load on this thread, set as the last step of loadCurrent and taken
     * by consumeLastLoadSnapshot. Being thread-local, concurrent loads on different threads never
     * see each other's result.
     */
    private static final ThreadLocal<ConnectedStructureSnapshot> LAST_LOAD_SNAPSHOT = new ThreadLocal<>();

    private SubLevelFileStore() {
    }

    /**
     * Client-side blueprint folder directly under the game directory. It is shared by every name
     * without a per-player split.
     */
    public static Path getSaveDirectory(Path gameDir) {
        return gameDir.resolve("enxv_aeronautics_structures");
    }

    /**
     * Server copies are separated per player, in a subfolder named by the player's UUID string.
     */
    public static Path getServerSaveDirectory(Path gameDir, UUID playerId) {
        return gameDir.resolve("enxv_aeronautics_server_structures").resolve(playerId.toString());
    }

    /**
     * Strips one trailing extension, so "ship.excraft" becomes "ship". Names without the extension
     * are returned unchanged.
     */
    public static String displayName(String fileName) {
        return fileName.endsWith(FILE_EXTENSION)
                ? fileName.substring(0, fileName.length() - FILE_EXTENSION.length())
                : fileName;
    }

    /**
     * Uses the default proximity, so bounds alone join only sublevels whose boxes touch or
     * overlap.
     */
    public static SavedBlueprint capture(ServerLevel level, BlockPos clickedPos, String rawName)
            throws IOException {
        return capture(level, clickedPos, rawName, DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS);
    }

    /**
     * The clicked block must lie in a server sublevel's plot. Otherwise an IOException is thrown
     * and nothing is captured.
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

    /**
     * Resolves the root by id and derives a capture position from the root plot's center block.
     * The DriveByWire save path uses that position only for logging.
     */
    public static SavedBlueprint capture(ServerLevel level, UUID rootStructureId, String rawName, double connectedSublevelProximityBlocks)
            throws IOException {
        ServerSubLevel rootSubLevel = requireSubLevel(level, rootStructureId);
        BlockPos capturePos = PlotBlockTransform.capture(rootSubLevel)
                .toGlobalBlockPos(rootSubLevel.getPlot().getCenterBlock());
        return capture(level, rootSubLevel, rawName, capturePos, connectedSublevelProximityBlocks);
    }

    private static SavedBlueprint capture(ServerLevel level, ServerSubLevel rootSubLevel, String rawName, BlockPos capturePos, double connectedSublevelProximityBlocks)
            throws IOException {
        if (rootSubLevel == null) {
            throw new IOException("not a physical structure");
        }

        // Sanitizing can leave nothing, for example "!!!" becomes "". That name is rejected before
        // any sublevel is scanned.
        String safeName = sanitize(rawName);
        if (safeName.isEmpty()) {
            throw new IOException("empty name");
        }

        // The root comes first in the list and the others follow in discovery order. That order
        // fixes the order of entries in the file.
        List<ServerSubLevel> collectedSubLevels = collectConnectedSubLevels(level, rootSubLevel, connectedSublevelProximityBlocks);
        if (collectedSubLevels.isEmpty()) {
            throw new IOException("no connected sublevels found");
        }

        // Gives every collected sublevel a fresh random blueprint id and records its pose relative
        // to the root's pose at this moment.
        CapturePlan plan = CapturePlan.create(rootSubLevel, collectedSubLevels);
        CompoundTag root = new CompoundTag();
        root.putString(FORMAT_TAG, FORMAT_VALUE_V8);
        root.putString(NAME_TAG, safeName);
        root.putUUID(ROOT_SUBLEVEL_TAG, plan.rootBlueprintId());
        root.put(ROOT_ORIENTATION_TAG, writeQuaternion(plan.rootOrientation()));
        root.put(ROOT_ROTATION_OFFSET_TAG, writeVector(plan.rootRotationOffset()));
        // Without this value, load would assume the vanilla floor of -64 when shifting sections.
        root.putInt(SOURCE_MIN_BUILD_HEIGHT_TAG, level.getMinBuildHeight());

        // The running totals feed only the final log line. The DriveByWire summary is built from
        // each finished plot tag.
        ListTag sublevelsTag = new ListTag();
        int totalBlockEntities = 0;
        int totalRuntimeContraptions = 0;
        DriveByWireBlueprintSummary driveByWireSummary = new DriveByWireBlueprintSummary();
        // Starts from the root's box and grows over every captured sublevel. The result is one
        // integer box that covers the whole structure and is handed to each save context.
        BoundingBox3i aggregateBounds = new BoundingBox3i(new BoundingBox3d(rootSubLevel.boundingBox()));
        for (CapturedSubLevel captured : plan.sublevels()) {
            aggregateBounds.expandTo(new BoundingBox3i(new BoundingBox3d(captured.subLevel().boundingBox())));
        }
        for (CapturedSubLevel captured : plan.sublevels()) {
            PlotBlockTransform transform = PlotBlockTransform.capture(captured.subLevel());
            // A new context for each sublevel, each holding mappings for all captured sublevels.
            // This lets references that cross into another sublevel be translated to that
            // sublevel's blueprint id.
            SubLevelSchematicSerializationContext context = createSaveContext(plan, aggregateBounds);
            // Taken before the plot is saved. The call installs and clears the current context
            // itself, so it does not overlap the plot save's context.
            CompoundTag astDriveByWireSnapshot = createDriveByWireSnapshotForSave(level, capturePos, captured.subLevel(), context);
            CompoundTag plotTag;
            // The plot serializer reads the current context, so it is only set around the save call.
            try {
                SubLevelSchematicSerializationContext.setCurrentContext(context);
                plotTag = captured.subLevel().getPlot().save();
            } finally {
                SubLevelSchematicSerializationContext.setCurrentContext(null);
            }
            // Removes create:redstone_link entries whose block in the saved sections is a
            // tin_can_telegraph vehicle link, so that pair never reaches the file.
            sanitizeKnownMismatchedBlockEntities(level, plotTag, "save");
            // Looks up live block entities by each tag's x/y/z as a world position. It must
            // therefore run before localizePlotBlockEntityPositions rewrites x and z.
            sanitizeSynaxisBlockEntityDataForSave(level, plotTag);
            // Rewrites cross-sublevel links and rope data into blueprint form. Each linked
            // position is made local to whichever captured sublevel's plot contains it.
            remapSpecialBlockEntityDataForSave(plotTag, plan, captured);
            // These manifests are read from the live Synaxis managers, not from the plot tag, and
            // are attached to the plot tag of the sublevel that owns each source or joint.
            captureSynaxisControllerWiresForSave(level, plotTag, plan, captured.subLevel());
            captureSynaxisCompanionJointsForSave(level, plotTag, plan, captured);
            // Glue entities are not part of the plot save, so their boxes are stored separately in
            // plot-local coordinates.
            captureSuperGlueForSave(level, transform, plotTag);
            captureHoneyGlueForSave(level, transform, plotTag);
            // An empty snapshot means that neither the backup snapshot nor the live-network scan
            // found connections, so nothing is attached.
            if (!astDriveByWireSnapshot.isEmpty()) {
                plotTag.put(AST_DRIVEBYWIRE_WIRE_NETWORK_TAG, astDriveByWireSnapshot.copy());
            }
            // Runs after the snapshot is attached, so the summary's synthetic snapshot count
            // includes it.
            driveByWireSummary.include(plotTag);
            // From here on, block-entity x and z in this tag are plot-local. The returned count
            // feeds only the log.
            int blockEntityCount = localizePlotBlockEntityPositions(plotTag);
            // Contraptions are captured from the live level through the plot transform, not from
            // the plot tag.
            List<RuntimeContraptionBlueprint> runtimeContraptions = RuntimeContraptionBlueprint.capture(level, transform);

            totalBlockEntities += blockEntityCount;
            totalRuntimeContraptions += runtimeContraptions.size();

            CompoundTag sublevelTag = new CompoundTag();
            sublevelTag.putUUID(SUBLEVEL_ID_TAG, captured.blueprintId());
            sublevelTag.putUUID(ORIGINAL_SUBLEVEL_ID_TAG, captured.subLevel().getUniqueId());
            // A null name is stored as "". Load skips setting names that are blank.
            sublevelTag.putString(NAME_TAG, Objects.requireNonNullElse(captured.subLevel().getName(), ""));
            sublevelTag.put(PLOT_TAG, plotTag);
            sublevelTag.put(RUNTIME_CONTRAPTIONS_TAG, RuntimeContraptionBlueprint.writeList(runtimeContraptions));
            // The flag is written only when collision is disabled. A missing key reads back as
            // false.
            if (SubLevelCollisionToggleManager.isCollisionDisabled(captured.subLevel())) {
                sublevelTag.putBoolean(DISABLE_STRUCTURE_COLLISION_TAG, true);
            }
            sublevelTag.put(RELATIVE_POSITION_TAG, writeVector(captured.relativePosition()));
            sublevelTag.put(RELATIVE_ROTATION_OFFSET_TAG, writeVector(captured.relativeRotationOffset()));
            sublevelTag.put(RELATIVE_ORIENTATION_TAG, writeQuaternion(captured.relativeOrientation()));
            sublevelsTag.add(sublevelTag);
        }
        root.put(SUBLEVELS_TAG, sublevelsTag);
        // Built from the finished sublevel list and the source floor, and stored at the root so
        // readMaterialSummary can read it without parsing plots.
        BlueprintMaterialSummary materialSummary = BlueprintMaterialSummary.captureFromSublevels(
                sublevelsTag,
                level.getMinBuildHeight());
        root.put("AST_MaterialSummary", materialSummary.toTag());
        // The Cimulink graph is captured once for the whole plan. Load prefers this root-level
        // manifest over any per-plot copy.
        CompoundTag synaxisCimulinkManifest = captureSynaxisCimulinkForSave(level, plan);
        if (!synaxisCimulinkManifest.isEmpty()) {
            root.put(AST_SYNAXIS_CIMULINK_TAG, synaxisCimulinkManifest);
        }
        // Tracked constraints between captured sublevels are written under the tracker's own key
        // and restored by the tracker on load.
        root.put(ToolgunConstraintTracker.constraintsTagName(), ToolgunConstraintTracker.writeConstraintsForSave(plan, collectedSubLevels));
        logDriveByWireSupport("save", safeName, driveByWireSummary);
        AeronauticsStructureToolMod.LOGGER.info(
                "Saved structure '{}' with {} sublevels, {} block entities and {} runtime contraptions",
                safeName,
                plan.sublevels().size(),
                totalBlockEntities,
                totalRuntimeContraptions
        );

        // The tree is compressed into memory only. Writing to disk is left to the caller through
        // writeClientBlueprint or writeServerBlueprint.
        byte[] fileContents;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            NbtIo.writeCompressed(root, output);
            fileContents = output.toByteArray();
        }
        return new SavedBlueprint(safeName, fileContents, materialSummary);
    }

    /**
     * Removes the same set that a default-proximity capture from this position would save.
     */
    public static void removeConnectedStructure(ServerLevel level, BlockPos clickedPos) throws IOException {
        SubLevel containing = Sable.HELPER.getContaining(level, clickedPos);
        if (containing instanceof ServerSubLevel rootSubLevel) {
            List<ServerSubLevel> collectedSubLevels = collectConnectedSubLevels(level, rootSubLevel, DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS);
            // Contraption entities are discarded first, while the plots they are looked up through
            // still exist.
            purgeRuntimeContraptionEntities(level, collectedSubLevels);
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // Constraints are removed from the tracker before each sublevel is removed from the
            // container.
            for (ServerSubLevel subLevel : collectedSubLevels) {
                ToolgunConstraintTracker.removeConstraintsForSubLevel(level, subLevel.getUniqueId());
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
            // A bearing holds its moved contraption directly, so that entity is discarded when it
            // is still alive.
            for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
                if (blockEntity instanceof MechanicalBearingBlockEntity bearing) {
                    ControlledContraptionEntity moved = bearing.getMovedContraption();
                    if (moved != null && moved.isAlive()) {
                        moved.discard();
                    }
                }
            }

            // Any other supported contraption entity near the plot is discarded only when its
            // controller position falls inside this plot's chunk range.
            for (Entity entity : transform.findEntities(level)) {
                if (!RuntimeContraptionBlueprint.isSupportedRuntimeEntity(entity)) {
                    continue;
                }

                BlockPos controllerPos = RuntimeContraptionBlueprint.getControllerPos(entity);
                if (controllerPos != null && transform.containsPlotAbsolute(controllerPos)) {
                    entity.discard();
                }
            }
        }
    }

    /**
     * Each failure throws an IOException with its own message. A sublevel that is not a
     * ServerSubLevel counts as not found.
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

    /**
     * Result of capture: the sanitized name, the compressed file bytes, and the material summary
     * that is also stored inside those bytes.
     */
    public record SavedBlueprint(String fileName, byte[] fileContents, BlueprintMaterialSummary materialSummary) {
    }

    /**
     * One sublevel of a capture plan, with its fresh blueprint id and its pose relative to the
     * root. CapturePlan.create passes null for localAnchor.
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

    /**
     * Summary of a connected structure: the root's runtime id, how many sublevels are connected,
     * and their summed mass.
     */
    record ConnectedStructureSnapshot(UUID rootStructureId, int structureCount, double totalMass) {
    }

    /**
     * backupBlockPos is BlockPos.ZERO for the plot-level snapshot. Otherwise it is the backup
     * block's position after the load remap.
     */
    private record DriveByWireRestoreRequest(BlockPos backupBlockPos, CompoundTag snapshotTag) {
    }

    /**
     * One controller wire read from a plot manifest. Ids are blueprint ids and positions are
     * plot-local, until restore maps them into the new sublevels.
     */
    private record SynaxisControllerWireRestoreRequest(UUID sourceSublevelId,
                                                       BlockPos sourceLocalPos,
                                                       UUID sinkSublevelId,
                                                       BlockPos sinkLocalPos,
                                                       Direction direction,
                                                       String channel) {
    }

    /**
     * One companion joint from a plot manifest. expectedSublevelId is null when the joint had no
     * expected companion.
     */
    private record SynaxisCompanionJointRestoreRequest(UUID ownerSublevelId,
                                                       BlockPos ownerLocalPos,
                                                       UUID targetSublevelId,
                                                       BlockPos targetLocalPos,
                                                       Direction direction,
                                                       Direction alignmentDirection,
                                                       UUID expectedSublevelId) {
    }

    /**
     * Maps a saved Cimulink endpoint id to a plot-local position, where restore looks up the new
     * endpoint.
     */
    private record SynaxisCimulinkEndpointRestoreRequest(UUID oldEndpointId, UUID sublevelId, BlockPos localPos) {
    }

    /**
     * One saved Cimulink link between two old endpoint ids, each with a non-blank port name.
     */
    private record SynaxisCimulinkLinkRestoreRequest(UUID fromEndpointId,
                                                     String fromPort,
                                                     UUID toEndpointId,
                                                     String toPort) {
    }

    /**
     * Parsed form of one sublevel entry. Its plot tag still holds plot-local positions and
     * blueprint ids until the load remaps a copy of it.
     */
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

    /**
     * Reads the blueprint from the client save folder and places it with defaults.
     */
    public static void load(ServerLevel level, BlockPos clickedPos, Direction face, String rawName) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        // The name is sanitized before being resolved, so the file is always looked up directly
        // inside the save folder.
        Path file = getSaveDirectory(FMLPaths.GAMEDIR.get()).resolve(name + FILE_EXTENSION);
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
        // Defaults: the hit point is the clicked block's center, with no rotation, 100% scale, no
        // offset, legacy snapping, and no weld.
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

    /**
     * A load that throws before its last step stores no new snapshot. Clearing first keeps a
     * previous load's result from being read as this one's.
     */
    static void clearLastLoadSnapshot() {
        LAST_LOAD_SNAPSHOT.remove();
    }

    /**
     * Returns the stored snapshot and removes it, so a second call without a new load returns
     * null.
     */
    static ConnectedStructureSnapshot consumeLastLoadSnapshot() {
        ConnectedStructureSnapshot snapshot = LAST_LOAD_SNAPSHOT.get();
        LAST_LOAD_SNAPSHOT.remove();
        return snapshot;
    }

    /**
     * Mass is summed over the same default-proximity set that capture and removal use.
     */
    static ConnectedStructureSnapshot snapshotConnectedStructure(ServerLevel level, ServerSubLevel rootSubLevel) {
        List<ServerSubLevel> connected = collectConnectedSubLevels(level, rootSubLevel, DEFAULT_CONNECTED_SUBLEVEL_PROXIMITY_BLOCKS);
        double totalMass = 0.0D;
        for (ServerSubLevel subLevel : connected) {
            totalMass += subLevel.getMassTracker().getMass();
        }
        return new ConnectedStructureSnapshot(rootSubLevel.getUniqueId(), connected.size(), totalMass);
    }

    /**
     * Returns null when the position is not inside a server sublevel.
     */
    static ConnectedStructureSnapshot snapshotConnectedStructureAt(ServerLevel level, BlockPos worldPos) {
        SubLevel containing = Sable.HELPER.getContaining(level, worldPos);
        if (containing instanceof ServerSubLevel rootSubLevel) {
            return snapshotConnectedStructure(level, rootSubLevel);
        }
        return null;
    }

    /**
     * hitX, hitY and hitZ are in the coordinates of the clicked block's level space, mapped
     * through the clicked sublevel's pose when there is one. With autoWeld, the print's root is
     * welded to the clicked sublevel using connectionMode.
     */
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
        // readCompressed with an unlimited accounter puts no size cap on the decoded tree.
        try (InputStream input = new ByteArrayInputStream(fileBytes)) {
            root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }

        String format = root.getString("format");
        // && binds tighter than ||, so the file is rejected when the format is neither known
        // value, or when the sublevels key is missing.
        if (!FORMAT_VALUE_V8.equals(format) && !FORMAT_VALUE_V9.equals(format) || !root.contains("sublevels")) {
            throw new IOException("This blueprint can't be loaded that way yet. / 这种蓝图暂时不能用这种方式加载。");
        }
        loadCurrent(level, clickedPos, face, name, root, hitX, hitY, hitZ, rotationDegrees, scalePercent, offsetX, offsetY, offsetZ, snapMode, autoWeld, connectionMode);
    }

    /**
     * Keeps letters, digits, underscore, hyphen and space, then trims the ends. For example "
     * my/ship!.v2 " becomes "myshipv2". The result has no path separators or dots.
     */
    public static String sanitize(String rawName) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < rawName.length(); index++) {
            char current = rawName.charAt(index);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so names in
            // other scripts are preserved.
            if (Character.isLetterOrDigit(current) || current == '_' || current == '-' || current == ' ') {
                builder.append(current);
            }
        }
        return builder.toString().trim();
    }

    public static void writeClientBlueprint(String rawName, byte[] fileBytes) throws IOException {
        writeBlueprint(getSaveDirectory(FMLPaths.GAMEDIR.get()), rawName, fileBytes);
    }

    /**
     * Returns the raw compressed bytes. It does not parse or check the format.
     */
    public static byte[] readClientBlueprintBytes(String rawName) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        Path file = getSaveDirectory(FMLPaths.GAMEDIR.get()).resolve(name + FILE_EXTENSION);
        if (!Files.exists(file)) {
            throw new IOException("file not found");
        }

        return Files.readAllBytes(file);
    }

    /**
     * Decompresses the whole file only to read the root-level material summary.
     */
    public static BlueprintMaterialSummary readMaterialSummary(byte[] fileBytes) throws IOException {
        try (InputStream input = new ByteArrayInputStream(fileBytes)) {
            CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            return BlueprintMaterialSummary.readFromRoot(root);
        }
    }

    /**
     * Server copies live under the given root, in a folder per player.
     */
    public static void writeServerBlueprint(Path serverRoot, UUID playerId, String rawName, byte[] fileBytes) throws IOException {
        writeBlueprint(getServerSaveDirectory(serverRoot, playerId), rawName, fileBytes);
    }

    /**
     * Sanitizes again, so callers may pass an unsanitized name.
     */
    private static void writeBlueprint(Path directory, String rawName, byte[] fileBytes) throws IOException {
        String name = sanitize(rawName);
        if (name.isEmpty()) {
            throw new IOException("empty name");
        }

        // Creates any missing folders on the path.
        Files.createDirectories(directory);
        Path file = directory.resolve(name + FILE_EXTENSION);
        // The default open options create the file or truncate an existing one, so a same-named
        // blueprint is overwritten.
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
        // The floor recorded at save time, or -64 for files without it. Every saved plot is
        // shifted from this floor.
        int sourceMinBuildHeight = root.contains("source_min_build_height", Tag.TAG_INT)
                ? root.getInt("source_min_build_height")
                : VANILLA_MIN_BUILD_HEIGHT;
        // Every entry of the sublevels list that is a compound becomes one blueprint, in file
        // order. That order is kept in loadedSublevels.
        List<SavedSubLevelBlueprint> savedSublevels = readSavedSublevels(root, sourceMinBuildHeight);
        if (savedSublevels.isEmpty()) {
            throw new IOException("empty sublevel list");
        }
        // Scans the saved plots in the same way capture did, so the load log can be compared with
        // the save log.
        DriveByWireBlueprintSummary driveByWireSummary = summarizeDriveByWire(savedSublevels);
        logDriveByWireSupport("load", name, driveByWireSummary);
        // Scaling is refused when any sublevel carries runtime contractions to restore, and this
        // is checked before any sublevel is allocated.
        boolean runtimeRestoration = savedSublevels.stream().anyMatch(saved -> !saved.runtimeContraptions().isEmpty());
        if (scalePercent != 100 && runtimeRestoration) {
            throw new IOException("scaled printing is not supported for dynamic structures yet");
        }

        // Falls back to the first saved entry when the root key is missing. createPlaceContext and
        // requireRootLoaded make the same choice.
        UUID rootBlueprintId = root.hasUUID("root_sublevel")
                ? root.getUUID("root_sublevel")
                : savedSublevels.getFirst().blueprintId();
        // A block of a sub-level is clicked in that sub-level's plot, so the placement is mapped
        // from the plot into the world through the sub-level's pose.
        SubLevel clickedSubLevel = Sable.HELPER.getContaining(level, clickedPos);
        // The weld target is fixed now, before any new sublevel exists, so the print can never be
        // welded to itself.
        ServerSubLevel weldTargetSubLevel = autoWeld && clickedSubLevel instanceof ServerSubLevel existingSubLevel
                ? existingSubLevel
                : null;
        // Scale is clamped to at least a quarter. For example, 10% becomes 0.25 and 250% stays
        // 2.5.
        double scaleFactor = Math.max(0.25D, scalePercent / 100.0D);
        Quaterniond rootOrientation = readQuaternion(root.getCompound("root_orientation"), new Quaterniond());
        Quaterniond extraRotation = StructurePlacementMath.computeExtraRotation(face, rotationDegrees);
        // The saved root orientation is right-multiplied by the face and rotation adjustment. A
        // clicked sublevel's orientation is then left-multiplied, which expresses the result in
        // world space.
        rootOrientation.mul(extraRotation).normalize();
        if (clickedSubLevel != null) {
            rootOrientation.premul(clickedSubLevel.logicalPose().orientation()).normalize();
        }
        Vector3d rootRotationOffset = readVector(root.getCompound("root_rotation_offset"), new Vector3d());
        // The saved rotation point is scaled first, then rotated by the final orientation. For
        // example, (2,0,0) at 50% becomes (1,0,0) before rotation.
        rootRotationOffset.mul(scaleFactor);
        rootOrientation.transform(rootRotationOffset);
        // The snapped target is computed in the clicked block's space, then mapped through the
        // clicked sublevel's pose when the click was on one.
        Vector3d target = StructurePlacementMath.computePlacementTarget(clickedPos, face, hitX, hitY, hitZ, snapMode, offsetX, offsetY, offsetZ);
        if (clickedSubLevel != null) {
            clickedSubLevel.logicalPose().transformPosition(target);
        }
        // Pose of the whole print: target position, final orientation, scaled rotation point and
        // uniform scale. Each sublevel's saved relative center is mapped through it.
        Pose3d rootPlacementPose = new Pose3d();
        rootPlacementPose.position().set(target);
        rootPlacementPose.orientation().set(rootOrientation);
        rootPlacementPose.rotationPoint().set(rootRotationOffset);
        rootPlacementPose.scale().set(scaleFactor, scaleFactor, scaleFactor);
        logBlueprintLoadRequest(name, format, level, target, rootPlacementPose, savedSublevels.size(), rootBlueprintId);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        Map<UUID, LoadedSubLevel> loadedSublevels = new LinkedHashMap<>();
        // Builds each sublevel's pose from its relative data. The position goes through the full
        // root placement pose, the rotation point is only scaled and rotated, and the orientation
        // is the root's composed with the saved relative one.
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
                // Failure to allocate is reported as an IOException and stops the load before any
                // plot data is written.
                subLevel = (ServerSubLevel) container.allocateNewSubLevel(pose);
            } catch (Exception exception) {
                throw new IOException("failed to allocate sublevel for print", exception);
            }

            if (!saved.name().isBlank()) {
                subLevel.setName(saved.name());
            }
            // Shifts the new sublevel so its plot center block lands on its placement anchor. The
            // local anchor is null, so the center block is used.
            alignSubLevelPositionToAnchor(subLevel, placementAnchor, null);
            // Keyed by blueprint id, so every saved reference can find its new sublevel directly.
            loadedSublevels.put(saved.blueprintId(), new LoadedSubLevel(saved, subLevel, PlotBlockTransform.capture(subLevel), placementAnchor));
        }

        // The first box sets the bounds and later boxes grow them, so empty default bounds never
        // enter the union.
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

        // The place context maps blueprint ids to the new sublevels. It must be current while
        // plots load, because the plot loader reads it.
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
                // Works on a copy, so the parsed blueprint keeps its plot-local values for the
                // steps that run after the loop.
                CompoundTag plotTag = loaded.saved().plotTag().copy();
                // Must run before sanitizeKnownMismatchedBlockEntities, which finds sections by
                // this level's floor.
                sanitizePlotTagForLoad(level, plotTag, loaded.saved().sourceMinBuildHeight());
                sanitizeKnownMismatchedBlockEntities(level, plotTag, "load");
                // Turns blueprint ids into runtime ids and local link positions into the new
                // plots' absolute positions.
                remapSpecialBlockEntityDataForLoad(plotTag, loadedSublevels, loaded, rootPlacementPose);
                // Block-entity x and z become absolute within the new plot. The DriveByWire steps
                // below read them as each backup block's new position.
                int blockEntityCount = remapPlotBlockEntityPositionsForLoad(plotTag, loaded);
                collectSynaxisControllerWireRestoreRequestsForLoad(plotTag, synaxisControllerWireRestoreRequests);
                collectSynaxisCompanionJointRestoreRequestsForLoad(plotTag, synaxisCompanionJointRestoreRequests);
                // Per-plot Cimulink data is read only when the file has no root manifest, so the
                // two sources are never merged.
                if (!hasGlobalSynaxisCimulinkManifest) {
                    collectSynaxisCimulinkRestoreRequestsForLoad(
                            plotTag,
                            synaxisCimulinkEndpointRestoreRequests,
                            synaxisCimulinkLinkRestoreRequests
                    );
                }
                // Applies DriveByWire's own placement transform to the plot-level snapshot and to
                // each backup block's snapshot.
                remapDriveByWireBlockEntityDataForLoad(plotTag, name, placeContext);
                // Restore requests copy the snapshots as they stand after the transform above.
                collectDriveByWireRestoreRequestsForLoad(plotTag, driveByWireRestoreRequests);
                // Keeps only "world"-channel sources whose owner id is the runtime id of a
                // sublevel from this load, which is why it follows the transform.
                collectDriveByWireWorldSourcesForLoad(
                        plotTag,
                        loadedSublevels,
                        driveByWireWorldSources
                );

                // Runs inside the try, so a failure in any plot removes every sublevel allocated
                // by this load.
                loaded.subLevel().getPlot().load(plotTag);
                totalBlockEntities += blockEntityCount;
                totalRuntimeContraptions += loaded.saved().runtimeContraptions().size();
            }
        } catch (Exception exception) {
            for (LoadedSubLevel loaded : loadedSublevels.values()) {
                container.removeSubLevel(loaded.subLevel(), SubLevelRemovalReason.REMOVED);
            }
            throw new IOException("plot print failed", exception);
        } finally {
            // Cleared on success and on failure alike, so later plot saves or loads do not pick up
            // this context.
            SubLevelSchematicSerializationContext.setCurrentContext(null);
        }

        // Runs after the plots are loaded. Each sublevel is re-centered on its anchor, then all
        // are shifted so the root's center lands exactly on the target.
        alignLoadedSublevels(loadedSublevels, rootBlueprintId, target);
        // Rope attachments are rewritten only after alignment, so they refer to the final
        // positions.
        refreshRopeAttachmentsAfterAlignment(level, loadedSublevels);

        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            // Reruns linking on swivel plates and refreshes copycats and wheel mounts once their
            // block entities exist in the level.
            repairKnownCrossSublevelLinks(level, loaded.transform());
            // Moves each physics body to the aligned logical pose, then records that pose as the
            // last one.
            pipeline.teleport(loaded.subLevel(), loaded.subLevel().logicalPose().position(), loaded.subLevel().logicalPose().orientation());
            loaded.subLevel().updateLastPose();
        }
        // Glue and belts are rebuilt before kinetics are reattached. The Synaxis and DriveByWire
        // restores follow, once every block entity sits at its final world position.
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
        // Runs after the Synaxis steps and uses the requests collected while the plots were
        // loading.
        restoreDriveByWireNetworksImmediately(level, name, driveByWireRestoreRequests);
        // The tracker maps the saved constraint entries through loadedSublevels, which is keyed by
        // blueprint id.
        ToolgunConstraintTracker.restoreConstraintsFromSave(
            level,
            root.getList(ToolgunConstraintTracker.constraintsTagName(), Tag.TAG_COMPOUND),
            loadedSublevels
        );
        // Each sublevel's contraptions are queued with that sublevel's runtime id and restored
        // later by the restore manager, not here.
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            AeronauticsStructureToolMod.RESTORE_MANAGER.queue(
                    level,
                    loaded,
                    loaded.saved().runtimeContraptions(),
                    List.of(loaded.subLevel().getUniqueId())
            );
        }
        // Registers the world-channel sources found above with the refresh manager.
        AeronauticsStructureToolMod.DRIVEBYWIRE_WORLD_SOURCE_REFRESH_MANAGER.watchSources(
                level,
                driveByWireWorldSources
        );
        // A full DriveByWire sync is scheduled only when a backup block carried its own snapshot.
        // A plot-level snapshot alone does not trigger it.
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
        // The root id may come from the file's root key and match no entry. The load goes on, with
        // the first entry acting as root.
        if (!loadedSublevels.containsKey(rootBlueprintId)) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "Root blueprint id {} was missing while loading '{}'",
                    rootBlueprintId,
                    name
            );
        }
        if (autoWeld && weldTargetSubLevel != null) {
            LoadedSubLevel rootLoaded = requireRootLoaded(loadedSublevels, rootBlueprintId);
            // The weld point is the hit position mapped through the weld target's pose. The same
            // point is passed for all three point arguments.
            Vector3d weldPoint = weldTargetSubLevel.logicalPose().transformPosition(new Vector3d(hitX, hitY, hitZ));
            Vector3d worldAxis = SubLevelConstraintHelper.worldAxisFromFace(face);
            SubLevelConstraintHelper.weldAtWorldPoint(level, weldTargetSubLevel, rootLoaded.subLevel(), weldPoint, weldPoint, weldPoint, worldAxis, connectionMode);
        }

        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            // Collision is applied last, after welding and all restores, to every sublevel whose
            // entry was flagged.
            if (loaded.saved().collisionDisabled()) {
                AeronauticsStructureToolMod.SUBLEVEL_COLLISION_TOGGLE_MANAGER.applyDisabledCollisionState(
                        level,
                        loaded.subLevel()
                );
            }
        }

        LoadedSubLevel rootLoaded = requireRootLoaded(loadedSublevels, rootBlueprintId);
        // Snapshots the connected set from the placed root, which may also take in nearby or
        // welded sublevels that were not printed.
        LAST_LOAD_SNAPSHOT.set(snapshotConnectedStructure(level, rootLoaded.subLevel()));
    }

    private static List<ServerSubLevel> collectConnectedSubLevels(ServerLevel level, ServerSubLevel rootSubLevel, double connectedSublevelProximityBlocks) {
        // Index of every sublevel in the level by id. Ids found in constraints and in block-entity
        // data are resolved through it.
        LinkedHashMap<UUID, ServerSubLevel> allSublevels = new LinkedHashMap<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            allSublevels.put(subLevel.getUniqueId(), subLevel);
        }

        // Insertion order keeps the root first, then the chain from SubLevelHelper, then whatever
        // the walk below discovers.
        LinkedHashSet<ServerSubLevel> discovered = new LinkedHashSet<>();
        discovered.add(rootSubLevel);
        for (SubLevel subLevel : SubLevelHelper.getConnectedChain(rootSubLevel)) {
            if (subLevel instanceof ServerSubLevel serverSubLevel) {
                discovered.add(serverSubLevel);
            }
        }

        // Breadth-first walk over constraint, direct and proximity connections
        Queue<ServerSubLevel> queue = new ArrayDeque<>(discovered);
        // Ids already queued. Because add returns false for a repeat, each sublevel is expanded at
        // most once, and cycles end the walk.
        Set<UUID> queued = new LinkedHashSet<>();
        for (ServerSubLevel subLevel : discovered) {
            queued.add(subLevel.getUniqueId());
        }

        // Each expansion scans every sublevel for proximity, so the walk costs time proportional
        // to connected sublevels times all sublevels.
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

    private static List<ServerSubLevel> findToolgunConstraintConnections(
        final ServerSubLevel current,
        final Map<UUID, ServerSubLevel> allSublevels
    ) {
        final LinkedHashSet<ServerSubLevel> results = new LinkedHashSet<>();

        // A tracked constraint may list current as either end, so the other end is taken. Ids that
        // no longer exist in the level are dropped.
        for (ToolgunConstraintTracker.TrackedConstraint constraint : ToolgunConstraintTracker.getConstraintsForSubLevel(current.getUniqueId())) {
            final UUID otherId = current.getUniqueId().equals(constraint.firstSubLevelId())
                ? constraint.secondSubLevelId()
                : constraint.firstSubLevelId();

            final ServerSubLevel other = allSublevels.get(otherId);
            // A constraint whose two ends are the same sublevel adds nothing.
            if (other != null && !other.equals(current)) {
                results.add(other);
            }
        }

        return new ArrayList<>(results);
    }

    private static List<ServerSubLevel> findDirectConnections(
        final ServerLevel level,
        final ServerSubLevel current,
        final Map<UUID, ServerSubLevel> allSublevels
    ) {
        final LinkedHashSet<ServerSubLevel> results = new LinkedHashSet<>();
        final PlotBlockTransform transform = PlotBlockTransform.capture(current);

        for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
            // String.valueOf turns a missing registry key into "null", which matches no id checked
            // below.
            final String blockEntityId = String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
            if (blockEntity instanceof BlockEntitySubLevelActor actor) {
                // Sable actors report their dependencies directly. A null iterable is treated as
                // none.
                final Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                if (dependencies != null) {
                    for (SubLevel dependency : dependencies) {
                        if (dependency instanceof ServerSubLevel serverSubLevel && !serverSubLevel.equals(current)) {
                            results.add(serverSubLevel);
                        }
                    }
                }
            }

            // Docking connectors are linked only through their actor dependencies, not through ids in their saved tag.
            if ("simulated:docking_connector".equals(blockEntityId)) {
                continue;
            }

            // Every other block entity's full saved tag is searched for ids of other sublevels.
            final CompoundTag blockEntityTag = blockEntity.saveWithFullMetadata(level.registryAccess());
            collectReferencedSubLevels(blockEntityTag, allSublevels, results, current);
        }

        return new ArrayList<>(results);
    }

    private static List<ServerSubLevel> findNearbySubLevels(
        final ServerSubLevel current,
        final Map<UUID, ServerSubLevel> allSublevels,
        final double maxGap
    ) {
        final LinkedHashSet<ServerSubLevel> results = new LinkedHashSet<>();
        // Both boxes are compared in the same integer form, so fractional extents are rounded the
        // way BoundingBox3i converts them.
        final BoundingBox currentBounds = toMcBoundingBox(new BoundingBox3i(new BoundingBox3d(current.boundingBox())));

        for (ServerSubLevel candidate : allSublevels.values()) {
            if (candidate.equals(current)) {
                continue;
            }

            final BoundingBox candidateBounds = toMcBoundingBox(new BoundingBox3i(new BoundingBox3d(candidate.boundingBox())));
            if (boundingBoxesWithinDistance(currentBounds, candidateBounds, maxGap)) {
                results.add(candidate);
            }
        }

        return new ArrayList<>(results);
    }

    private static boolean boundingBoxesWithinDistance(final BoundingBox first, final BoundingBox second, final double maxGap) {
        // True only when the gap on every axis is within maxGap. For example, boxes that touch in
        // x but are 3 apart in y are not connected.
        return axisGap(first.minX(), first.maxX(), second.minX(), second.maxX()) <= maxGap
            && axisGap(first.minY(), first.maxY(), second.minY(), second.maxY()) <= maxGap
            && axisGap(first.minZ(), first.maxZ(), second.minZ(), second.maxZ()) <= maxGap;
    }

    private static double axisGap(final int firstMin, final int firstMax, final int secondMin, final int secondMax) {
        // The first box lies entirely below the second, so the gap is the distance from its max to
        // the other's min. The next branch handles the mirror case.
        if (firstMax < secondMin) {
            return secondMin - firstMax;
        }

        if (secondMax < firstMin) {
            return firstMin - secondMax;
        }

        // The intervals overlap or touch, so the gap is 0.
        return 0.0D;
    }

    private static void collectReferencedSubLevels(
        final CompoundTag blockEntityTag,
        final Map<UUID, ServerSubLevel> allSublevels,
        final Set<ServerSubLevel> results,
        final ServerSubLevel self
    ) {
        // Results are collected into the caller's set, so duplicates from several keys collapse.
        collectReferencedSubLevelsRecursive(blockEntityTag, allSublevels, results, self);
    }

    private static void collectReferencedSubLevelsRecursive(
        final Tag tag,
        final Map<UUID, ServerSubLevel> allSublevels,
        final Set<ServerSubLevel> results,
        final ServerSubLevel self
    ) {
        if (tag instanceof CompoundTag compoundTag) {
            for (String key : compoundTag.getAllKeys()) {
                // Any key whose lowercase form contains "sublevel" is read as an id, whether it is
                // stored as a UUID string or as a UUID int array. For example,
                // OtherConnectorSubLevelId and subLevelID both match.
                if (key.toLowerCase().contains("sublevel")) {
                    // getString returns "" for keys that are not strings, which the blank check
                    // skips.
                    final String raw = compoundTag.getString(key);
                    if (!raw.isBlank()) {
                        try {
                            final UUID uuid = UUID.fromString(raw);
                            final ServerSubLevel dependency = allSublevels.get(uuid);
                            if (dependency != null && !dependency.equals(self)) {
                                results.add(dependency);
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (compoundTag.hasUUID(key)) {
                        final UUID uuid = compoundTag.getUUID(key);
                        final ServerSubLevel dependency = allSublevels.get(uuid);
                        if (dependency != null && !dependency.equals(self)) {
                            results.add(dependency);
                        }
                    }
                }
                // Every value is walked, including the matched key's own value, so ids nested in
                // compounds or lists at any depth are found.
                collectReferencedSubLevelsRecursive(compoundTag.get(key), allSublevels, results, self);
            }
        } else if (tag instanceof ListTag listTag) {
            for (int i = 0; i < listTag.size(); i++) {
                collectReferencedSubLevelsRecursive(listTag.get(i), allSublevels, results, self);
            }
        }
    }

    private static SubLevelSchematicSerializationContext createSaveContext(
        final CapturePlan plan,
        final BoundingBox3i aggregateBounds
    ) {
        // The save context spans the whole structure's bounds and keys its mappings by runtime id.
        final SubLevelSchematicSerializationContext context =
            new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.SAVE, aggregateBounds);

        // Identity place and setup transforms: saved positions that need no per-sublevel mapping
        // stay as world positions.
        final Function<BlockPos, BlockPos> identity = new Function<BlockPos, BlockPos>() {
            @Override
            public BlockPos get(final Object key) {
                return (BlockPos) key;
            }
        };
        context.setPlaceTransform(identity);
        context.setSetupTransform(identity);

        for (CapturedSubLevel captured : plan.sublevels()) {
            final PlotBlockTransform transform = PlotBlockTransform.capture(captured.subLevel());
            // Each mapping carries the sublevel's relative pose, its blueprint id as the new UUID,
            // and a transform into saved plot-local block positions.
            context.getMappings().put(
                captured.subLevel().getUniqueId(),
                new SubLevelSchematicSerializationContext.SchematicMapping(
                    captured.relativePosition(),
                    captured.relativeOrientation(),
                    captured.blueprintId(),
                    wrapTransform(transform::toSavedLocalBlockPos)
                )
            );
        }

        return context;
    }

    private static SubLevelSchematicSerializationContext createPlaceContext(
        final Map<UUID, LoadedSubLevel> loadedSublevels,
        final BoundingBox3i aggregateBounds,
        final UUID rootBlueprintId
    ) {
        final SubLevelSchematicSerializationContext context =
            new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.PLACE, aggregateBounds);

        // Same fallback as requireRootLoaded. The map is never empty here, because loadCurrent
        // rejects empty sublevel lists.
        LoadedSubLevel rootLoaded = loadedSublevels.get(rootBlueprintId);
        if (rootLoaded == null) {
            rootLoaded = loadedSublevels.values().iterator().next();
        }

        final LoadedSubLevel finalRootLoaded = rootLoaded;
        // Positions that have no per-sublevel mapping are placed relative to the root sublevel's
        // new plot.
        context.setPlaceTransform(wrapTransform(pos -> toLoadedGlobalBlockPos(finalRootLoaded, pos)));
        context.setSetupTransform(wrapTransform(pos -> toLoadedGlobalBlockPos(finalRootLoaded, pos)));
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            // Keyed by blueprint id, with the new runtime id as the mapped UUID and a
            // local-to-plot-absolute transform for that sublevel.
            context.getMappings().put(
                loaded.saved().blueprintId(),
                new SubLevelSchematicSerializationContext.SchematicMapping(
                    loaded.subLevel().logicalPose().position(),
                    loaded.subLevel().logicalPose().orientation(),
                    loaded.subLevel().getUniqueId(),
                    wrapTransform(pos -> toLoadedGlobalBlockPos(loaded, pos))
                )
            );
        }

        return context;
    }

    private static Function<BlockPos, BlockPos> wrapTransform(final java.util.function.Function<BlockPos, BlockPos> function) {
        // Adapts a java.util Function to fastutil's Function, whose get takes an Object. A key
        // that is not a BlockPos throws ClassCastException.
        return new Function<BlockPos, BlockPos>() {
            @Override
            public BlockPos get(final Object key) {
                return function.apply((BlockPos) key);
            }
        };
    }

    private static List<SavedSubLevelBlueprint> readSavedSublevels(final CompoundTag root, final int sourceMinBuildHeight) {
        final List<SavedSubLevelBlueprint> blueprints = new ArrayList<>();
        // Entries of any type other than compound are not returned by getList.
        final ListTag list = root.getList("sublevels", Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            final CompoundTag tag = list.getCompound(i);
            final UUID blueprintId = tag.getUUID("sublevel_id");
            // Older entries without the runtime id reuse the blueprint id, so originalId is never
            // null.
            final UUID originalId = tag.contains("original_sublevel_id") && tag.hasUUID("original_sublevel_id")
                ? tag.getUUID("original_sublevel_id")
                : blueprintId;

            // Missing pose compounds read as zero vectors and the identity orientation, so an
            // entry without them is placed at the root's anchor, unrotated.
            blueprints.add(new SavedSubLevelBlueprint(
                blueprintId,
                originalId,
                tag.getString("name"),
                tag.getCompound("plot"),
                RuntimeContraptionBlueprint.readList(tag, "runtime_contraptions"),
                readVector(tag.getCompound("relative_position"), new Vector3d()),
                readVector(tag.getCompound("relative_rotation_offset"), new Vector3d()),
                readQuaternion(tag.getCompound("relative_orientation"), new Quaterniond()),
                tag.getBoolean("AstDisableStructureCollision"),
                sourceMinBuildHeight,
                null,
                readSuperGlueBlueprintData(tag),
                readHoneyGlueBlueprintData(tag)
            ));
        }

        return blueprints;
    }

    private static void alignLoadedSublevels(
        final Map<UUID, LoadedSubLevel> loadedSublevels,
        final UUID rootBlueprintId,
        final Vector3d target
    ) {
        final LoadedSubLevel rootLoaded = requireRootLoaded(loadedSublevels, rootBlueprintId);
        // The root is re-centered first, but each alignment is independent, so the order does not
        // change the result.
        alignSubLevelPositionToAnchor(rootLoaded.subLevel(), rootLoaded.placementAnchor(), null);
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            if (loaded == rootLoaded) {
                continue;
            }

            alignSubLevelPositionToAnchor(loaded.subLevel(), loaded.placementAnchor(), null);
        }

        // After re-centering, the root's center block is read back in world space to measure how
        // far it still is from the target.
        final Vector3d rootAnchorWorld = computeAlignmentWorldAnchor(rootLoaded.subLevel(), null);
        final Vector3d finalPlacementDelta = new Vector3d(target).sub(rootAnchorWorld);

        // One common delta moves every sublevel, which keeps their relative layout. For example, a
        // root center at (10.2, 64, 5) and a target of (10.5, 64.5, 5) shift everything by (0.3,
        // 0.5, 0).
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            loaded.subLevel().logicalPose().position().add(finalPlacementDelta);
        }
    }

    private static LoadedSubLevel requireRootLoaded(final Map<UUID, LoadedSubLevel> loadedSublevels, final UUID rootBlueprintId) {
        final LoadedSubLevel rootLoaded = loadedSublevels.get(rootBlueprintId);
        // An empty map throws NoSuchElementException. loadCurrent guarantees at least one entry.
        return rootLoaded != null ? rootLoaded : loadedSublevels.values().iterator().next();
    }

    private static void logBlueprintLoadRequest(
        final String safeName,
        final String format,
        final ServerLevel level,
        final Vector3d target,
        final Pose3d rootPlacementPose,
        final int sublevelCount,
        final UUID rootBlueprintId
    ) {
        // Logs the resolved target and root placement pose, before any sublevel is allocated.
        AeronauticsStructureToolMod.LOGGER.info(
            "Blueprint load debug '{}' format={} dimension={} target={} rootPosePos={} rootPoseRotPoint={} rootPoseScale={} sublevels={} rootBlueprintId={}",
            safeName,
            format,
            level.dimension().location(),
            formatVector(target),
            formatVector(rootPlacementPose.position()),
            formatVector(rootPlacementPose.rotationPoint()),
            formatVector(rootPlacementPose.scale()),
            sublevelCount,
            rootBlueprintId
        );
    }

    private static void logLoadedSublevelPhase(
        final String phase,
        final String safeName,
        final UUID rootBlueprintId,
        final SavedSubLevelBlueprint saved,
        final ServerSubLevel subLevel,
        final Vector3d placementAnchor
    ) {
        // Compares three anchors for one sublevel: the anchor from its tag, its plot center block,
        // and that center mapped through the current pose.
        final BlockPos centerBlock = subLevel.getPlot().getCenterBlock();
        final Vector3d plotAnchorFromTag = computePlotAnchorFromTag(saved.plotTag(), saved.sourceMinBuildHeight());
        final Vector3d transformedCenter = subLevel.logicalPose().transformPosition(
            new Vector3d(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ())
        );

        AeronauticsStructureToolMod.LOGGER.info(
            "Blueprint load debug '{}' phase={} root={} blueprintId={} originalId={} name='{}' placementAnchor={} relPos={} relRot={} relOrientation={} localAnchor={} localAnchorWorld={} plotAnchorFromTag={} centerBlock={} transformedCenter={} posePos={} poseOrientation={} poseRotPoint={} poseScale={} bounds={}",
            safeName,
            phase,
            saved.blueprintId().equals(rootBlueprintId),
            saved.blueprintId(),
            saved.originalId(),
            saved.name(),
            formatVector(placementAnchor),
            formatVector(saved.relativePosition()),
            formatVector(saved.relativeRotationData()),
            formatQuaternion(saved.relativeOrientation()),
            "<none>",
            "<none>",
            plotAnchorFromTag == null ? "<none>" : formatVector(plotAnchorFromTag),
            centerBlock,
            formatVector(transformedCenter),
            formatVector(subLevel.logicalPose().position()),
            formatQuaternion(subLevel.logicalPose().orientation()),
            formatVector(subLevel.logicalPose().rotationPoint()),
            formatVector(subLevel.logicalPose().scale()),
            formatBounds(subLevel.getPlot().getBoundingBox())
        );
    }

    private static String formatVector(final Vector3d vector) {
        // Locale.ROOT keeps the decimal point as "." whatever the server locale is.
        return String.format(
            Locale.ROOT,
            "(%.3f, %.3f, %.3f)",
            vector.x,
            vector.y,
            vector.z
        );
    }

    private static String formatQuaternion(final Quaterniond quaternion) {
        // A null quaternion is printed as "null" rather than throwing.
        if (quaternion == null) {
            return "null";
        }

        return String.format(
            Locale.ROOT,
            "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)",
            quaternion.x,
            quaternion.y,
            quaternion.z,
            quaternion.w
        );
    }

    private static String formatBounds(final BoundingBox3ic bounds) {
        if (bounds == null) {
            return "<none>";
        }

        return String.format(
            Locale.ROOT,
            "[min=(%d,%d,%d) max=(%d,%d,%d)]",
            bounds.minX(),
            bounds.minY(),
            bounds.minZ(),
            bounds.maxX(),
            bounds.maxY(),
            bounds.maxZ()
        );
    }

    private static void logBlueprintFileContents(
        final String safeName,
        final String format,
        final CompoundTag root,
        final List<SavedSubLevelBlueprint> savedSublevels
    ) {
        // Constraints are read by the tracker's tag name and printed one per log line below.
        final ListTag constraints = root.getList(ToolgunConstraintTracker.constraintsTagName(), Tag.TAG_COMPOUND);
        AeronauticsStructureToolMod.LOGGER.info(
            "Blueprint file contents '{}' format={} sublevels={} constraints={} rootBlueprintId={}",
            safeName,
            format,
            savedSublevels.size(),
            constraints.size(),
            root.hasUUID("root_sublevel") ? root.getUUID("root_sublevel") : "<missing>"
        );

        for (SavedSubLevelBlueprint saved : savedSublevels) {
            logSavedSublevelBlueprint(safeName, saved);
        }

        for (int i = 0; i < constraints.size(); i++) {
            AeronauticsStructureToolMod.LOGGER.info(
                "Blueprint file constraint '{}' index={} {}",
                safeName,
                i,
                describeConstraintTag(constraints.getCompound(i))
            );
        }
    }

    private static void logSavedSublevelBlueprint(final String safeName, final SavedSubLevelBlueprint saved) {
        // The anchor is computed from the saved sections using the floor the file recorded.
        final Vector3d plotAnchorFromTag = computePlotAnchorFromTag(saved.plotTag(), saved.sourceMinBuildHeight());
        AeronauticsStructureToolMod.LOGGER.info(
            "Blueprint file sublevel '{}' blueprintId={} originalId={} name='{}' relPos={} relRot={} relOrientation={} localAnchor={} plotAnchorFromTag={} runtimeContraptions={} plotBounds={}",
            safeName,
            saved.blueprintId(),
            saved.originalId(),
            saved.name(),
            formatVector(saved.relativePosition()),
            formatVector(saved.relativeRotationData()),
            formatQuaternion(saved.relativeOrientation()),
            "<none>",
            plotAnchorFromTag == null ? "<none>" : formatVector(plotAnchorFromTag),
            saved.runtimeContraptions().size(),
            formatPlotBoundsFromTag(saved.plotTag())
        );
        logPlotBlockEntities("blueprint-file", safeName, saved.plotTag());
        for (int i = 0; i < saved.runtimeContraptions().size(); i++) {
            RuntimeContraptionBlueprint blueprint = saved.runtimeContraptions().get(i);
            AeronauticsStructureToolMod.LOGGER.info(
                "Blueprint runtime contraption '{}' index={} kind={} controllerLocal={} angle={} yaw={} pitch={} initialOrientation={}",
                safeName,
                i,
                blueprint.kind(),
                blueprint.controllerLocalPos(),
                blueprint.angle(),
                blueprint.yaw(),
                blueprint.pitch(),
                blueprint.initialOrientation()
            );
        }
    }

    private static void logPlotBlockEntities(final String phase, final String safeName, final CompoundTag plotTag) {
        final CompoundTag chunks = plotTag.getCompound("chunks");

        for (String key : chunks.getAllKeys()) {
            final CompoundTag chunkTag = chunks.getCompound(key);
            final ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);

            for (int i = 0; i < blockEntities.size(); i++) {
                final CompoundTag blockEntityTag = blockEntities.getCompound(i);
                AeronauticsStructureToolMod.LOGGER.info(
                    "Blueprint plot block entity '{}' phase={} chunk={} index={} id={} pos=({}, {}, {}) parentPos={} parentSubLevelId={} swivelPlate={} swivelChildSubLevelId={} dockingOther={} dockingOtherSubLevelId={} ropeAttached={} ropeOwnStrand={} ropeStrandPoints={} copycatMaterial={}",
                    safeName,
                    phase,
                    key,
                    i,
                    blockEntityTag.getString("id"),
                    blockEntityTag.getInt("x"),
                    blockEntityTag.getInt("y"),
                    blockEntityTag.getInt("z"),
                    blockEntityTag.contains("ParentPos", Tag.TAG_INT_ARRAY)
                        ? NbtUtils.readBlockPos(blockEntityTag, "ParentPos").map(Vec3i::toShortString).orElse("<invalid>")
                        : "<none>",
                    blockEntityTag.contains("ParentSubLevelId") ? blockEntityTag.getUUID("ParentSubLevelId") : "<none>",
                    blockEntityTag.contains("SwivelPlate", Tag.TAG_INT_ARRAY)
                        ? NbtUtils.readBlockPos(blockEntityTag, "SwivelPlate").map(Vec3i::toShortString).orElse("<invalid>")
                        : "<none>",
                    blockEntityTag.contains("SubLevelID") ? blockEntityTag.getUUID("SubLevelID") : "<none>",
                    blockEntityTag.contains("OtherConnector", Tag.TAG_INT_ARRAY)
                        ? NbtUtils.readBlockPos(blockEntityTag, "OtherConnector").map(Vec3i::toShortString).orElse("<invalid>")
                        : "<none>",
                    blockEntityTag.contains("OtherConnectorSubLevelId") ? blockEntityTag.getUUID("OtherConnectorSubLevelId") : "<none>",
                    blockEntityTag.getBoolean("HasRopeAttached"),
                    blockEntityTag.contains("OwnStrand", Tag.TAG_COMPOUND),
                    blockEntityTag.contains("Strand", Tag.TAG_COMPOUND) ? blockEntityTag.getCompound("Strand").getList("points", Tag.TAG_COMPOUND).size() : 0,
                    describeCopycatMaterial(blockEntityTag)
                );
            }
        }
    }

    private static void logLoadedBlockEntities(String phase, String safeName, LoadedSubLevel loaded) {
        // Compares each loaded block entity's position with the sublevel that actually contains
        // it.
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(loaded.subLevel().getLevel())) {
            AeronauticsStructureToolMod.LOGGER.info(
                    "Loaded block entity '{}' phase={} blueprintId={} subLevelId={} type={} pos={} containingSubLevel={} state={}",
                    safeName,
                    phase,
                    loaded.saved().blueprintId(),
                    loaded.subLevel().getUniqueId(),
                    BlockEntityType.getKey(blockEntity.getType()),
                    blockEntity.getBlockPos(),
                    Sable.HELPER.getContaining(loaded.subLevel().getLevel(), blockEntity.getBlockPos()) instanceof SubLevel containing
                            ? containing.getUniqueId()
                            : "<none>",
                    blockEntity.getBlockState());
        }
    }

    private static String describeConstraintTag(CompoundTag tag) {
        return String.format(
                Locale.ROOT,
                "constraintId=%s mode=%s firstBlueprint=%s secondBlueprint=%s firstLocal=%s secondLocal=%s relativeOrientation=%s firstAxisLocal=%s secondAxisLocal=%s",
                tag.contains("constraint_id") ? tag.getUUID("constraint_id") : "<missing>",
                tag.getString("mode"),
                tag.contains("first_sublevel") ? tag.getUUID("first_sublevel") : "<missing>",
                tag.contains("second_sublevel") ? tag.getUUID("second_sublevel") : "<missing>",
                tag.contains("first_local", Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound("first_local"), new Vector3d())) : "<none>",
                tag.contains("second_local", Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound("second_local"), new Vector3d())) : "<none>",
                tag.contains("relative_orientation", Tag.TAG_COMPOUND)
                        ? formatQuaternion(readQuaternion(tag.getCompound("relative_orientation"), new Quaterniond()))
                        : "<none>",
                tag.contains("first_axis_local", Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound("first_axis_local"), new Vector3d())) : "<none>",
                tag.contains("second_axis_local", Tag.TAG_COMPOUND) ? formatVector(readVector(tag.getCompound("second_axis_local"), new Vector3d())) : "<none>");
    }

    private static String formatPlotBoundsFromTag(CompoundTag plotTag) {
        // The vanilla min build height is passed when computing the anchor for this log text.
        Vector3d anchor = computePlotAnchorFromTag(plotTag, VANILLA_MIN_BUILD_HEIGHT);
        return anchor == null
                ? "<none>"
                : "anchor=" + formatVector(anchor);
    }

    private static String describeCopycatMaterial(CompoundTag blockEntityTag) {
        // The copycat material is looked up under both capitalizations.
        if (blockEntityTag.contains("Material", Tag.TAG_COMPOUND)) {
            return blockEntityTag.getCompound("Material").toString();
        }
        if (blockEntityTag.contains("material", Tag.TAG_COMPOUND)) {
            return blockEntityTag.getCompound("material").toString();
        }
        return "<none>";
    }

    private static void alignSubLevelPositionToAnchor(ServerSubLevel subLevel, Vector3d anchor, Vector3d localAnchor) {
        // Moves the pose by the difference between the anchor and the current world position of
        // the center block, or of localAnchor when one is given. For example, a center at (4,70,4)
        // with an anchor at (5,70,3) adds (1,0,-1).
        BlockPos centerBlock = subLevel.getPlot().getCenterBlock();
        Vector3d transformedCenter = subLevel.logicalPose().transformPosition(new Vector3d(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ()));
        Vector3d transformedLocalAnchor = localAnchor == null
                ? null
                : subLevel.logicalPose().transformPosition(new Vector3d(localAnchor), new Vector3d());
        Vector3d currentAnchorWorld = transformedLocalAnchor != null ? transformedLocalAnchor : transformedCenter;
        Vector3d translation = new Vector3d(anchor).sub(currentAnchorWorld);
        subLevel.logicalPose().position().add(translation);
    }

    private static Vector3d computeAlignmentWorldAnchor(ServerSubLevel subLevel, Vector3d localAnchor) {
        // Same anchor choice as alignSubLevelPositionToAnchor, returned as a new vector instead of
        // being applied.
        if (localAnchor != null) {
            return subLevel.logicalPose().transformPosition(new Vector3d(localAnchor), new Vector3d());
        }

        BlockPos centerBlock = subLevel.getPlot().getCenterBlock();
        return subLevel.logicalPose().transformPosition(new Vector3d(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ()), new Vector3d());
    }

    private static void sanitizePlotTagForLoad(ServerLevel level, CompoundTag plotTag, int sourceMinBuildHeight) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        // Plots with no chunk data need no shifting.
        if (chunks.isEmpty()) {
            return;
        }

        // Section indices are shifted from the saving level's minimum build height to this level's.
        int targetMinSection = SectionPos.blockToSectionCoord(level.getMinBuildHeight());
        int sourceMinSection = SectionPos.blockToSectionCoord(sourceMinBuildHeight);
        // Section keys count from each level's lowest section. With a source floor of -64 (section
        // -4) and a target floor of 0, the shift is -4, so saved key 6 (blocks y 32..47) becomes
        // key 2, which is the same y range in the target.
        int sectionIndexShift = sourceMinSection - targetMinSection;

        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);

            // Heightmaps and world-generation leftovers are stripped from each chunk before the
            // plot loads it.
            chunkTag.remove("Heightmaps");
            chunkTag.remove("heightmaps");
            chunkTag.remove("below_zero_retrogen");
            chunkTag.remove("blending_data");

            CompoundTag sections = chunkTag.getCompound("sections");
            if (sections.isEmpty()) {
                // A chunk without sections still gets a yPos at the target floor.
                chunkTag.putInt("yPos", targetMinSection);
                continue;
            }

            CompoundTag remappedSections = new CompoundTag();
            int minSectionIndex = Integer.MAX_VALUE;
            for (String sectionKey : sections.getAllKeys()) {
                CompoundTag sectionTag = sections.getCompound(sectionKey);
                int savedSectionIndex;
                try {
                    // Keys that are not numbers are copied unchanged.
                    savedSectionIndex = Integer.parseInt(sectionKey);
                } catch (NumberFormatException ignored) {
                    remappedSections.put(sectionKey, sectionTag);
                    continue;
                }

                int remappedSectionIndex = savedSectionIndex + sectionIndexShift;
                // Sections that fall outside the target's range are dropped. With 24 sections,
                // remapped indices -1 and 24 both go.
                if (remappedSectionIndex < 0 || remappedSectionIndex >= level.getSectionsCount()) {
                    continue;
                }

                remappedSections.put(String.valueOf(remappedSectionIndex), sectionTag);
                minSectionIndex = Math.min(minSectionIndex, remappedSectionIndex);
            }

            if (!remappedSections.isEmpty()) {
                chunkTag.put("sections", remappedSections);
            }

            // yPos becomes the lowest remapped section as an absolute section Y, or the target's min
            // section when none was remapped.
            chunkTag.putInt("yPos", minSectionIndex == Integer.MAX_VALUE ? targetMinSection : targetMinSection + minSectionIndex);
        }
    }

    /**
     * Returns the number of block entities seen, and makes each one's x/z plot-local.
     */
    private static int localizePlotBlockEntityPositions(CompoundTag plotTag) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        int count = 0;

        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);
            ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
            // Chunk keys are packed plot-local ChunkPos longs. Each block entity keeps its
            // in-chunk offset and moves into that local chunk. For example, chunk (2,1) with x =
            // 10250 has offset 10, so x becomes 32 + 10 = 42.
            long packedChunkPos = Long.parseLong(key);
            int localChunkX = ChunkPos.getX(packedChunkPos);
            int localChunkZ = ChunkPos.getZ(packedChunkPos);

            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag blockEntityTag = blockEntities.getCompound(i);
                // Runtime-only data is stripped before the position is rewritten.
                stripTransientBlockEntityData(blockEntityTag);
                int localBlockX = Math.floorMod(blockEntityTag.getInt("x"), 16);
                int localBlockZ = Math.floorMod(blockEntityTag.getInt("z"), 16);
                blockEntityTag.putInt("x", (localChunkX << 4) + localBlockX);
                blockEntityTag.putInt("z", (localChunkZ << 4) + localBlockZ);
                count += 1;
            }
        }

        return count;
    }

    /**
     * Kinetic network, source and speed keys are removed in both casings, so saved plots carry no
     * link to the source level's kinetic networks. refreshCreateKineticsAfterLoad reattaches
     * kinetics after load.
     */
    private static void stripTransientBlockEntityData(CompoundTag blockEntityTag) {
        blockEntityTag.remove("Network");
        blockEntityTag.remove("Source");
        blockEntityTag.remove("Speed");
        blockEntityTag.remove("NeedsSpeedUpdate");
        blockEntityTag.remove("network");
        blockEntityTag.remove("source");
        blockEntityTag.remove("speed");
    }

    private static void sanitizeKnownMismatchedBlockEntities(ServerLevel level, CompoundTag plotTag, String phase) {
        CompoundTag chunks = plotTag.getCompound("chunks");

        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);
            ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);

            // Walks backwards, so removing entry i does not shift the entries still to be visited.
            for (int i = blockEntities.size() - 1; i >= 0; i--) {
                CompoundTag blockEntityTag = blockEntities.getCompound(i);
                if (!"create:redstone_link".equals(blockEntityTag.getString("id"))) {
                    continue;
                }

                // The block under the entry is read from the saved sections, because on load the
                // block does not exist in the level yet.
                String blockName = getPlotBlockNameAt(level, chunkTag, blockEntityTag);
                if (!"tin_can_telegraph:vehicle_redstone_link".equals(blockName)) {
                    continue;
                }

                blockEntities.remove(i);
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Removed unsafe block entity '{}' from '{}' during blueprint {} at local {},{},{}",
                        "create:redstone_link",
                        "tin_can_telegraph:vehicle_redstone_link",
                        phase,
                        blockEntityTag.getInt("x"),
                        blockEntityTag.getInt("y"),
                        blockEntityTag.getInt("z"));
            }
        }
    }

    private static String getPlotBlockNameAt(ServerLevel level, CompoundTag chunkTag, CompoundTag blockEntityTag) {
        CompoundTag sections = chunkTag.getCompound("sections");
        // Any missing piece, whether sections, section, palette or an index out of range, returns
        // "", so the entry is kept.
        if (sections.isEmpty()) {
            return "";
        }

        int y = blockEntityTag.getInt("y");
        // Section keys count from the level's lowest section, as the plot saves them; on load this
        // must run after sanitizePlotTagForLoad has shifted them to this level's floor.
        CompoundTag sectionTag = sections.getCompound(String.valueOf(SectionPos.blockToSectionCoord(y) - SectionPos.blockToSectionCoord(level.getMinBuildHeight())));
        if (sectionTag.isEmpty()) {
            return "";
        }

        CompoundTag blockStates = sectionTag.getCompound("block_states");
        ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
        if (palette.isEmpty()) {
            return "";
        }

        int paletteIndex = getPaletteIndexAt(blockStates, palette.size(), blockEntityTag);
        if (paletteIndex < 0 || paletteIndex >= palette.size()) {
            return "";
        }

        return palette.getCompound(paletteIndex).getString("Name");
    }

    private static int getPaletteIndexAt(CompoundTag blockStates, int paletteSize, CompoundTag blockEntityTag) {
        // With a one-entry palette or no data array, every block uses entry 0.
        if (paletteSize <= 1 || !blockStates.contains("data", Tag.TAG_LONG_ARRAY)) {
            return 0;
        }

        int localX = Math.floorMod(blockEntityTag.getInt("x"), 16);
        int localY = Math.floorMod(blockEntityTag.getInt("y"), 16);
        int localZ = Math.floorMod(blockEntityTag.getInt("z"), 16);
        int blockIndex = (localY << 8) | (localZ << 4) | localX;
        // Bits per entry are the bits needed for the largest index, at least 4. Palette size 20
        // needs 5 bits, so 12 values fit per long. For block (x=3,y=2,z=1) the index is 531: long
        // 44, bit offset 15.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, paletteSize - 1)));
        long mask = (1L << bits) - 1L;
        long[] data = blockStates.getLongArray("data");
        // Entries are packed whole into each long; leftover high bits are padding.
        int valuesPerLong = 64 / bits;
        int arrayIndex = blockIndex / valuesPerLong;
        int bitIndex = (blockIndex % valuesPerLong) * bits;
        // An index past the data returns entry 0 rather than throwing.
        if (arrayIndex < 0 || arrayIndex >= data.length) {
            return 0;
        }

        long value = data[arrayIndex] >>> bitIndex;

        return (int) (value & mask);
    }

    private static void sanitizeSynaxisBlockEntityDataForSave(ServerLevel level, CompoundTag plotTag) {
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            BlockPos plotPos = readBlockEntityPos(blockEntityTag);
            BlockEntity blockEntity = level.getBlockEntity(plotPos);
            // Only Synaxis network block entities are touched. If Synaxis is absent, isInstanceOf
            // returns false and nothing is done.
            if (blockEntity == null || !isInstanceOf(blockEntity, "com.verr1.synaxis.foundation.blockentity.NetworkBlockEntity")) {
                return;
            }

            // Runtime Synaxis keys are removed before writeSafe, so only what writeSafe writes
            // back remains.
            blockEntityTag.remove("synaxis_state");
            blockEntityTag.remove("synaxis_redstone");
            blockEntityTag.remove("synaxis_companion_blueprint");

            try {
                // The first two-argument writeSafe found up the class chain is invoked with the
                // tag and the level's registry access.
                Method writeSafeMethod = findMethod(blockEntity.getClass(), "writeSafe", 2);
                if (writeSafeMethod != null) {
                    writeSafeMethod.invoke(blockEntity, blockEntityTag, level.registryAccess());
                }
            } catch (ReflectiveOperationException exception) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Failed to sanitize Synaxis block entity data for save at {}",
                        blockEntity.getBlockPos(),
                        exception);
            }
        });
    }

    private static void remapSpecialBlockEntityDataForSave(CompoundTag plotTag, CapturePlan plan, CapturedSubLevel currentSubLevel) {
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            // Dispatch on the saved id. Each branch rewrites only its own link keys.
            String blockEntityId = blockEntityTag.getString("id");
            if ("simulated:swivel_bearing_link_block".equals(blockEntityId)) {
                remapSwivelPlateTagForSave(blockEntityTag, plan);
            } else if (isSwivelBearingLikeBlockEntityId(blockEntityId)) {
                remapSwivelBearingTagForSave(blockEntityTag, plan);
            } else if ("simulated:docking_connector".equals(blockEntityId)) {
                remapDockingConnectorTagForSave(blockEntityTag, plan, currentSubLevel);
            } else if (isAeroUniversalJointBlockEntityId(blockEntityId)) {
                remapAeroUniversalJointTagForSave(blockEntityTag, plan);
            } else if ("aeronautics_utility_objects:hydraulic_connection_head".equals(blockEntityId)) {
                remapAeroHydraulicConnectionHeadTagForSave(blockEntityTag, plan);
            } else if ("create:belt".equals(blockEntityId)) {
                remapCreateBeltTagForSave(blockEntityTag, currentSubLevel);
            } else if ("hardblock:gun_sight_eyepiece".equals(blockEntityId)) {
                remapHardblockGunSightEyepieceTagForSave(blockEntityTag, plan);
            } else if ("hardblock:gun_sight_objective".equals(blockEntityId)) {
                remapHardblockGunSightObjectiveTagForSave(blockEntityTag, plan);
            }

            // Runs for every block entity, because rope holders can be any block whose tag carries
            // an owned strand.
            remapRopeTagForSave(blockEntityTag, plan, currentSubLevel);
        });
    }

    private static void captureSynaxisControllerWiresForSave(ServerLevel level, CompoundTag plotTag, CapturePlan plan, ServerSubLevel currentSubLevel) {
        try {
            // The manager is looked up by name. If Synaxis is absent, the catch below leaves the
            // plot tag unchanged.
            Class<?> managerClass = Class.forName("com.verr1.synaxis.foundation.controllerwire.ControllerWireNetworkManager");
            Object manager = managerClass.getMethod("get", Level.class).invoke(null, level);
            Object connectionsValue = managerClass.getMethod("connections").invoke(manager);
            // The connections accessor must return a List. Any other shape, or an empty list,
            // records nothing.
            if (!(connectionsValue instanceof List<?> connections) || connections.isEmpty()) {
                return;
            }

            ListTag entries = new ListTag();
            for (Object connection : connections) {
                if (connection == null) {
                    continue;
                }

                // Accessors are looked up for each connection, so connections of different record
                // classes are handled alike.
                Method sourceMethod = connection.getClass().getMethod("source");
                Method sinkMethod = connection.getClass().getMethod("sink");
                Method channelMethod = connection.getClass().getMethod("channel");
                Method directionMethod = connection.getClass().getMethod("direction");

                Object sourceValue = sourceMethod.invoke(connection);
                Object sinkValue = sinkMethod.invoke(connection);
                Object channelValue = channelMethod.invoke(connection);
                Object directionValue = directionMethod.invoke(connection);
                if (!(sourceValue instanceof BlockPos sourcePos)
                        || !(sinkValue instanceof BlockPos sinkPos)
                        || !(channelValue instanceof String channel)
                        || !(directionValue instanceof Direction direction)) {
                    continue;
                }

                // Only wires whose source lies in the sublevel being saved are recorded here.
                if (!isSameSubLevel(currentSubLevel, Sable.HELPER.getContaining(level, sourcePos))
                        || !synaxisSourceHasChannel(level, sourcePos, channel)) {
                    continue;
                }

                // Both ends must lie in captured plots, so wires leading out of the structure are
                // not saved.
                CapturedSubLevel sourceSubLevel = findCapturedSubLevelByWorldPos(plan, sourcePos);
                CapturedSubLevel sinkSubLevel = findCapturedSubLevelByWorldPos(plan, sinkPos);
                if (sourceSubLevel == null || sinkSubLevel == null) {
                    continue;
                }

                CompoundTag entryTag = new CompoundTag();
                entryTag.putUUID("source_sublevel", sourceSubLevel.blueprintId());
                // Each end is written relative to its own sublevel, with that sublevel's blueprint
                // id.
                entryTag.put("source_pos", NbtUtils.writeBlockPos(PlotBlockTransform.capture(sourceSubLevel.subLevel()).toSavedLocalBlockPos(sourcePos)));
                entryTag.putUUID("sink_sublevel", sinkSubLevel.blueprintId());
                entryTag.put("sink_pos", NbtUtils.writeBlockPos(PlotBlockTransform.capture(sinkSubLevel.subLevel()).toSavedLocalBlockPos(sinkPos)));
                entryTag.putString("Channel", channel);
                entryTag.putString("Direction", direction.getName());
                entries.add(entryTag);
            }

            // The manifest is added only when at least one wire qualified.
            if (!entries.isEmpty()) {
                CompoundTag manifestTag = new CompoundTag();
                manifestTag.put("entries", entries);
                plotTag.put("AST_SynaxisControllerWires", manifestTag);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void captureSynaxisCompanionJointsForSave(ServerLevel level, CompoundTag plotTag, CapturePlan plan, CapturedSubLevel currentSubLevel) {
        ListTag entries = new ListTag();
        PlotBlockTransform ownerTransform = PlotBlockTransform.capture(currentSubLevel.subLevel());
        for (BlockEntity blockEntity : ownerTransform.findBlockEntities(level)) {
            if (!isInstanceOf(blockEntity, "com.verr1.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity")) {
                continue;
            }

            try {
                // Only block entities that report a connection intent are recorded.
                if (!readBooleanNoArg(blockEntity, "hasConnectionIntent")) {
                    continue;
                }

                Object targetValue = invokeObject(blockEntity, "connectionTarget");
                Object directionValue = invokeObject(blockEntity, "companionDirection");
                Object alignmentValue = invokeObject(blockEntity, "companionAlignmentDirection");
                Object expectedValue = invokeObject(blockEntity, "expectedCompanionUuid");
                // Target, direction and alignment must have the expected types. Anything else
                // skips the block.
                if (!(targetValue instanceof BlockPos targetPos)
                        || !(directionValue instanceof Direction direction)
                        || !(alignmentValue instanceof Direction alignmentDirection)) {
                    continue;
                }

                // The joint's target must be inside a captured plot. Targets outside the structure
                // are not saved.
                CapturedSubLevel targetSubLevel = findCapturedSubLevelByWorldPos(plan, targetPos);
                if (targetSubLevel == null) {
                    continue;
                }

                // An expected companion outside the captured set makes the joint unrecreatable.
                UUID expectedBlueprintId = null;
                if (expectedValue instanceof Optional<?> optional && optional.isPresent()) {
                    Object rawExpected = optional.get();
                    if (!(rawExpected instanceof UUID expectedOriginalId)) {
                        continue;
                    }

                    CapturedSubLevel expectedSubLevel = plan.findByOriginalId(expectedOriginalId);
                    if (expectedSubLevel == null) {
                        continue;
                    }
                    expectedBlueprintId = expectedSubLevel.blueprintId();
                }

                CompoundTag entryTag = new CompoundTag();
                entryTag.putUUID("owner_sublevel", currentSubLevel.blueprintId());
                entryTag.put("owner_pos", NbtUtils.writeBlockPos(ownerTransform.toSavedLocalBlockPos(blockEntity.getBlockPos())));
                entryTag.putUUID("target_sublevel", targetSubLevel.blueprintId());
                entryTag.put("target_pos", NbtUtils.writeBlockPos(PlotBlockTransform.capture(targetSubLevel.subLevel()).toSavedLocalBlockPos(targetPos)));
                entryTag.putString("direction", direction.getName());
                entryTag.putString("alignment_direction", alignmentDirection.getName());
                if (expectedBlueprintId != null) {
                    entryTag.putUUID("expected_sublevel", expectedBlueprintId);
                }
                entries.add(entryTag);
            } catch (RuntimeException exception) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Failed to capture Synaxis companion joint for save at {}",
                        blockEntity.getBlockPos(),
                        exception);
            }
        }

        // As with the controller wires, the manifest is added only when it has entries.
        if (!entries.isEmpty()) {
            CompoundTag manifestTag = new CompoundTag();
            manifestTag.put("entries", entries);
            plotTag.put("AST_SynaxisCompanionJoints", manifestTag);
        }
    }

    // Reads the Synaxis Cimulink graph reflectively and keeps only endpoints and links inside the captured sub-levels.
    private static CompoundTag captureSynaxisCimulinkForSave(ServerLevel level, CapturePlan plan) {
        try {
            // The runtime for this level is reached through runtime and then savedGraph. Any null
            // along the way leaves the maps absent and returns an empty tag.
            Class<?> worldRuntimesClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes");
            Object levelRuntime = worldRuntimesClass.getMethod("forLevel", ServerLevel.class).invoke(null, level);
            Object runtime = invokeObject(levelRuntime, "runtime");
            Object savedGraph = runtime == null ? null : invokeObject(runtime, "savedGraph");
            Object endpointsValue = savedGraph == null ? null : invokeObject(savedGraph, "endpoints");
            Object linksValue = savedGraph == null ? null : invokeObject(savedGraph, "linkRecords");
            if (!(endpointsValue instanceof Map<?, ?> endpoints) || endpoints.isEmpty()) {
                return new CompoundTag();
            }

            Map<UUID, SynaxisCimulinkEndpointRestoreRequest> globalEndpointRefs = new LinkedHashMap<>();
            for (Object endpointRecord : endpoints.values()) {
                // Tombstoned endpoints, endpoints without an id or address, endpoints in other
                // dimensions, and endpoints outside the captured plots are skipped.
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

                CapturedSubLevel endpointSubLevel = findCapturedSubLevelByWorldPos(plan, addressPos);
                if (endpointSubLevel == null) {
                    continue;
                }

                PlotBlockTransform endpointTransform = PlotBlockTransform.capture(endpointSubLevel.subLevel());
                BlockPos localPos = endpointTransform.toSavedLocalBlockPos(addressPos);
                // Keyed by the old endpoint id, so links can be checked against it below.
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
                    // Both ends of a link must be captured endpoints, and both port names must be
                    // non-blank.
                    if (!globalEndpointRefs.containsKey(fromEndpointId) || !globalEndpointRefs.containsKey(toEndpointId)) {
                        continue;
                    }
                    String fromPort = Objects.toString(invokeObject(fromRef, "port"), "");
                    String toPort = Objects.toString(invokeObject(toRef, "port"), "");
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

            // An empty compound tells the caller to write nothing. A manifest may carry endpoints
            // without links.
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
            // The snapshot is anchored at this sublevel's plot center block and facing NORTH, and
            // it is taken while the save context is current.
            BlockPos anchorPos = PlotBlockTransform.capture(subLevel).toGlobalBlockPos(subLevel.getPlot().getCenterBlock());
            CompoundTag snapshot;
            try {
                SubLevelSchematicSerializationContext.setCurrentContext(context);
                // The backup snapshot's data is copied through readDriveByWireSnapshotData, so it
                // is never shared with the manager.
                Object backupSnapshot = createBackupSnapshotMethod.invoke(manager, level, anchorPos, Direction.NORTH);
                snapshot = readDriveByWireSnapshotData(backupSnapshot);
            } finally {
                SubLevelSchematicSerializationContext.setCurrentContext(null);
            }
            // Fall back to scanning the live wire network when the backup snapshot yields nothing.
            if (snapshot.isEmpty()) {
                snapshot = createDriveByWireSnapshotFromRuntimeNetwork(level, subLevel, context, manager, getNetworkMethod, clickedPos, anchorPos);
            }
            return snapshot;
        } catch (ReflectiveOperationException | LinkageError exception) {
            // A missing mod or method gives an empty snapshot, so the capture goes on without
            // DriveByWire data.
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
            // The network is read as source long, then channel name, then a collection of sinks.
            // Any other shape aborts the scan.
            if (!(rawNetwork instanceof Map<?, ?> network)) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "DriveByWire runtime save scan failed: getNetwork() did not return a map for subLevelId={} clicked={} anchor={}",
                        currentSubLevel.getUniqueId(), clickedPos, anchorPos);
                return new CompoundTag();
            }

            CompoundTag snapshot = new CompoundTag();
            SubLevelSchematicSerializationContext.SchematicMapping ownerMapping = context.getMappings().get(currentSubLevel.getUniqueId());
            // The owner id is the current sublevel's blueprint id from the save mapping.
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
                // Only sources inside the sublevel being saved are scanned. Entries with
                // unexpected key or value types are skipped.
                if (!(sourceEntry.getKey() instanceof Long sourceLong) || !(sourceEntry.getValue() instanceof Map<?, ?> channels)) {
                    continue;
                }
                BlockPos sourcePos = BlockPos.of(sourceLong);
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
                        // Accessors are resolved once, from the first non-null sink, and reused
                        // for every later sink.
                        if (sinkPositionMethod == null || sinkDirectionMethod == null) {
                            sinkPositionMethod = sink.getClass().getMethod("position");
                            sinkDirectionMethod = sink.getClass().getMethod("direction");
                        }
                        Object sinkPositionValue = sinkPositionMethod.invoke(sink);
                        Object sinkDirectionValue = sinkDirectionMethod.invoke(sink);
                        // A sink whose position is not a Long, or whose face is not an Integer,
                        // counts as unsupported.
                        if (!(sinkPositionValue instanceof Long sinkLong) || !(sinkDirectionValue instanceof Integer sinkDirection)) {
                            unsupportedConnections++;
                            continue;
                        }

                        candidateConnections++;
                        BlockPos sinkPos = BlockPos.of(sinkLong);
                        SubLevel sinkSubLevel = Sable.HELPER.getContaining(level, sinkPos);
                        CompoundTag connectionTag = new CompoundTag();
                        // Both ends must resolve, either through a sublevel mapping or through the
                        // structure bounds. If either fails, the connection counts as unsupported.
                        boolean wroteSource = writeDriveByWireSchematicEndpoint(connectionTag, "Source", "SourceOwnerSubLevel", sourcePos, sourceSubLevel, context);
                        boolean wroteSink = writeDriveByWireSchematicEndpoint(connectionTag, "Sink", "SinkOwnerSubLevel", sinkPos, sinkSubLevel, context);
                        if (!wroteSource || !wroteSink) {
                            unsupportedConnections++;
                            continue;
                        }
                        // The sink face is stored as a byte, which replay reads back with
                        // Direction.from3DDataValue.
                        connectionTag.putByte("Direction", (byte) sinkDirection.intValue());
                        connectionTag.putString("Channel", channel);
                        connections.add(connectionTag);
                    }
                }
            }

            AeronauticsStructureToolMod.LOGGER.info(
                    "DriveByWire runtime save scan fallback: subLevelId={} clicked={} anchor={} candidateSources={} candidateConnections={} capturedConnections={} unsupported={}",
                    currentSubLevel.getUniqueId(), clickedPos, anchorPos, candidateSources, candidateConnections, connections.size(), unsupportedConnections);

            // If no connection could be written, the snapshot is empty, even when an owner id was
            // set.
            if (connections.isEmpty()) {
                return new CompoundTag();
            }
            snapshot.put("Connections", connections);
            // Version 3 with PlacementResolved false. Replay on load needs PlacementResolved to be
            // true before it uses the snapshot directly.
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
        // The owner sublevel's mapping is preferred: the position becomes plot-local and the owner
        // key gets that sublevel's blueprint id.
        if (ownerSubLevel != null) {
            SubLevelSchematicSerializationContext.SchematicMapping mapping = context.getMappings().get(ownerSubLevel.getUniqueId());
            if (mapping != null) {
                targetTag.putUUID(ownerTag, mapping.newUUID());
                BlockPos transformed = mapping.transform().get(worldPos);
                targetTag.putLong(positionTag, transformed.asLong());
                return true;
            }
        }
        // A position with no owner mapping is still accepted when it lies inside the structure
        // bounds. No owner key is written then.
        if (context.getBoundingBox() != null && context.getBoundingBox().contains(worldPos.getX(), worldPos.getY(), worldPos.getZ())) {
            BlockPos transformed = context.getPlaceTransform() == null ? worldPos : context.getPlaceTransform().get(worldPos);
            targetTag.putLong(positionTag, transformed.asLong());
            return true;
        }
        return false;
    }

    private static boolean isSameSubLevel(SubLevel expected, SubLevel actual) {
        // Compares by runtime id, and null on either side is never a match.
        return expected != null && actual != null && Objects.equals(expected.getUniqueId(), actual.getUniqueId());
    }

    private static CompoundTag readDriveByWireSnapshotData(Object backupSnapshot) {
        if (backupSnapshot == null) {
            return new CompoundTag();
        }
        try {
            Method dataMethod = backupSnapshot.getClass().getMethod("data");
            Object value = dataMethod.invoke(backupSnapshot);
            // Non-compound data, or a missing data method, yields an empty tag.
            return value instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
        } catch (ReflectiveOperationException reflectionException) {
            return new CompoundTag();
        }
    }

    private static void remapSpecialBlockEntityDataForLoad(CompoundTag plotTag, Map<UUID, LoadedSubLevel> loadedSublevels,
                                                           LoadedSubLevel currentSubLevel, Pose3d rootPlacementPose) {
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            // Mirrors the save dispatch. Each branch maps blueprint ids back to loaded sublevels.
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
            // Rope points are placed through the root placement pose, because they were saved
            // relative to the root.
            remapRopeTagForLoad(blockEntityTag, loadedSublevels, currentSubLevel, rootPlacementPose);
        });
    }

    private static void remapDriveByWireBlockEntityDataForLoad(CompoundTag plotTag, String blueprintName,
                                                               SubLevelSchematicSerializationContext placeContext) {
        if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
            CompoundTag snapshotTag = plotTag.getCompound("AST_DriveByWireWireNetwork");
            // The plot-level snapshot is transformed with BlockPos.ZERO as its block position.
            CompoundTag transformed = transformDriveByWireSnapshotForPlacement(snapshotTag, BlockPos.ZERO, placeContext);
            // The tag is replaced only when the transform returned a different compound. On
            // failure, the original is kept.
            if (transformed != null && transformed != snapshotTag) {
                plotTag.put("AST_DriveByWireWireNetwork", transformed);
            }
        }

        forEachPlotBlockEntity(plotTag, blockEntityTag -> remapDriveByWireBlockEntity(blueprintName, placeContext, blockEntityTag));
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
        // Deduplicates by owner and local source position, within this plot's block entities only.
        Set<String> seen = new LinkedHashSet<>();

        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            // Only backup blocks that carry a WireNetwork snapshot are read.
            if (!"drivebywire:backup_block".equals(blockEntityTag.getString("id")) || !blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
                return;
            }

            CompoundTag snapshotTag = blockEntityTag.getCompound("WireNetwork");
            ListTag connections = snapshotTag.getList("Connections", Tag.TAG_COMPOUND);
            for (int i = 0; i < connections.size(); i++) {
                CompoundTag connectionTag = connections.getCompound(i);
                // Only connections on the "world" channel become world sources.
                if (!"world".equals(connectionTag.getString("Channel"))) {
                    continue;
                }
                if (!connectionTag.hasUUID("SourceOwnerSubLevel") || !connectionTag.contains("Source", Tag.TAG_LONG)) {
                    continue;
                }

                UUID ownerId = connectionTag.getUUID("SourceOwnerSubLevel");
                // The owner must be a runtime id from this load. Connections whose owner was not
                // rewritten are skipped.
                if (!containsRuntimeSublevel(loadedSublevels, ownerId)) {
                    continue;
                }

                BlockPos localSourcePos = BlockPos.of(connectionTag.getLong("Source"));
                String key = ownerId + "|" + localSourcePos.asLong();
                if (seen.add(key)) {
                    worldSources.add(new DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource(ownerId, localSourcePos));
                }
            }
        });
    }

    private static void collectDriveByWireWorldSourcesFromSnapshot(CompoundTag snapshotTag,
                                                                   Map<UUID, LoadedSubLevel> loadedSublevels,
                                                                   List<DriveByWireWorldSourceRefreshManager.DriveByWireWorldSource> worldSources) {
        // Same filters as the block-entity path, with its own duplicate set.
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
            // The plot-level snapshot is queued with BlockPos.ZERO as its backup block position.
            restoreRequests.add(new DriveByWireRestoreRequest(BlockPos.ZERO, plotTag.getCompound("AST_DriveByWireWireNetwork").copy()));
        }
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
            if (!"drivebywire:backup_block".equals(blockEntityTag.getString("id")) || !blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
                return;
            }
            // Backup block positions are read after the load remap, so they are plot-absolute in
            // the new sublevel.
            restoreRequests.add(new DriveByWireRestoreRequest(readBlockEntityPos(blockEntityTag), blockEntityTag.getCompound("WireNetwork").copy()));
        });
    }

	private static void collectSynaxisControllerWireRestoreRequestsForLoad(CompoundTag plotTag, List<SynaxisControllerWireRestoreRequest> restoreRequests) {
		if (plotTag.contains("AST_SynaxisControllerWires", Tag.TAG_COMPOUND)) {
			CompoundTag wiresTag = plotTag.getCompound("AST_SynaxisControllerWires");
			ListTag entries = wiresTag.getList("entries", Tag.TAG_COMPOUND);

			for (int index = 0; index < entries.size(); ++index) {
				CompoundTag entryTag = entries.getCompound(index);
				// Both ids must be present, and positions and direction must parse. Otherwise the
				// entry is dropped without a log line.
				if (entryTag.hasUUID("source_sublevel") && entryTag.hasUUID("sink_sublevel")) {
					BlockPos sourcePos = NbtUtils.readBlockPos(entryTag, "source_pos").orElse(null);
					BlockPos sinkPos = NbtUtils.readBlockPos(entryTag, "sink_pos").orElse(null);
					// Direction.byName returns null for unknown names, which drops the entry.
					Direction direction = Direction.byName(entryTag.getString("Direction"));
					if (sourcePos != null && sinkPos != null && direction != null) {
						restoreRequests.add(new SynaxisControllerWireRestoreRequest(entryTag.getUUID("source_sublevel"), sourcePos, entryTag.getUUID("sink_sublevel"), sinkPos, direction, entryTag.getString("Channel")));
					}
				}
			}
		}
	}

	private static void collectSynaxisCompanionJointRestoreRequestsForLoad(CompoundTag plotTag, List<SynaxisCompanionJointRestoreRequest> restoreRequests) {
		if (plotTag.contains("AST_SynaxisCompanionJoints", Tag.TAG_COMPOUND)) {
			CompoundTag jointsTag = plotTag.getCompound("AST_SynaxisCompanionJoints");
			ListTag entries = jointsTag.getList("entries", Tag.TAG_COMPOUND);

			for (int index = 0; index < entries.size(); ++index) {
				CompoundTag entryTag = entries.getCompound(index);
				if (entryTag.hasUUID("owner_sublevel") && entryTag.hasUUID("target_sublevel")) {
					BlockPos ownerPos = NbtUtils.readBlockPos(entryTag, "owner_pos").orElse(null);
					BlockPos targetPos = NbtUtils.readBlockPos(entryTag, "target_pos").orElse(null);
					Direction direction = Direction.byName(entryTag.getString("direction"));
					Direction alignmentDirection = Direction.byName(entryTag.getString("alignment_direction"));
					// Both directions must parse. The expected id stays optional.
					if (ownerPos != null && targetPos != null && direction != null && alignmentDirection != null) {
						UUID expectedSublevelId = entryTag.hasUUID("expected_sublevel") ? entryTag.getUUID("expected_sublevel") : null;
						restoreRequests.add(new SynaxisCompanionJointRestoreRequest(entryTag.getUUID("owner_sublevel"), ownerPos, entryTag.getUUID("target_sublevel"), targetPos, direction, alignmentDirection, expectedSublevelId));
					}
				}
			}
		}
	}

	private static void collectSynaxisCimulinkRestoreRequestsForLoad(CompoundTag plotTag, List<SynaxisCimulinkEndpointRestoreRequest> endpointRequests, List<SynaxisCimulinkLinkRestoreRequest> linkRequests) {
		if (plotTag.contains("AST_SynaxisCimulink", Tag.TAG_COMPOUND)) {
			CompoundTag cimulinkTag = plotTag.getCompound("AST_SynaxisCimulink");
			ListTag endpoints = cimulinkTag.getList("endpoints", Tag.TAG_COMPOUND);

			for (int index = 0; index < endpoints.size(); ++index) {
				CompoundTag entryTag = endpoints.getCompound(index);
				// ref_pos is read with readFlexibleBlockPos, so compound, int-array and long forms
				// are all accepted.
				if (entryTag.hasUUID("old_endpoint_id") && entryTag.hasUUID("ref_sublevel") && entryTag.contains("ref_pos")) {
					BlockPos refPos = readFlexibleBlockPos(entryTag, "ref_pos");
					if (refPos != null) {
						endpointRequests.add(new SynaxisCimulinkEndpointRestoreRequest(entryTag.getUUID("old_endpoint_id"), entryTag.getUUID("ref_sublevel"), refPos));
					}
				}
			}

			ListTag links = cimulinkTag.getList("links", Tag.TAG_COMPOUND);

			for (int index = 0; index < links.size(); ++index) {
				CompoundTag entryTag = links.getCompound(index);
				if (entryTag.hasUUID("from_endpoint") && entryTag.hasUUID("to_endpoint")) {
					String fromPort = entryTag.getString("from_port");
					String toPort = entryTag.getString("to_port");
					// Links with a blank port are dropped, as they are on save.
					if (!fromPort.isBlank() && !toPort.isBlank()) {
						linkRequests.add(new SynaxisCimulinkLinkRestoreRequest(entryTag.getUUID("from_endpoint"), fromPort, entryTag.getUUID("to_endpoint"), toPort));
					}
				}
			}
		}
	}

	private static void restoreSynaxisCompanionJoints(ServerLevel level, String blueprintName, Map<UUID, LoadedSubLevel> loadedSublevels, List<SynaxisCompanionJointRestoreRequest> restoreRequests) {
		if (!restoreRequests.isEmpty()) {
			int restored = 0;
			int skipped = 0;

			for (SynaxisCompanionJointRestoreRequest request : restoreRequests) {
				LoadedSubLevel owner = loadedSublevels.get(request.ownerSublevelId());
				LoadedSubLevel target = loadedSublevels.get(request.targetSublevelId());
				// Both sublevels must be part of this load, and the owner position must hold a
				// companion block entity. Otherwise the request is skipped.
				if (owner != null && target != null) {
					BlockPos ownerWorldPos = toLoadedGlobalBlockPos(owner, request.ownerLocalPos());
					BlockPos targetWorldPos = toLoadedGlobalBlockPos(target, request.targetLocalPos());
					BlockEntity blockEntity = level.getBlockEntity(ownerWorldPos);
					if (blockEntity != null && isInstanceOf(blockEntity, "com.verr1.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity")) {
						try {
							// Both overloads are looked up up the class chain. The four-argument
							// one is used only when an expected companion is known.
							Method setIntentWithExpected = findCompatibleMethod(blockEntity.getClass(), "setConnectionIntent", BlockPos.class, Direction.class, Direction.class, UUID.class);
							Method setIntent = findCompatibleMethod(blockEntity.getClass(), "setConnectionIntent", BlockPos.class, Direction.class, Direction.class);
							UUID restoredExpectedSublevelId = null;
							if (request.expectedSublevelId() != null) {
								// An expected companion that did not load skips the joint rather
								// than restoring it without one.
								LoadedSubLevel expected = loadedSublevels.get(request.expectedSublevelId());
								if (expected == null) {
									++skipped;
									continue;
								}

								restoredExpectedSublevelId = expected.subLevel().getUniqueId();
							}

							if (restoredExpectedSublevelId != null && setIntentWithExpected != null) {
								setIntentWithExpected.invoke(blockEntity, targetWorldPos, request.direction(), request.alignmentDirection(), restoredExpectedSublevelId);
							} else {
								if (setIntent == null) {
									++skipped;
									continue;
								}

								setIntent.invoke(blockEntity, targetWorldPos, request.direction(), request.alignmentDirection());
							}

							// The block entity is marked changed and a client refresh is forced
							// after the intent is set.
							blockEntity.setChanged();
							forceBlockEntityClientRefresh(blockEntity);
							++restored;
						} catch (ReflectiveOperationException exception) {
							++skipped;
							AeronauticsStructureToolMod.LOGGER.warn("Failed to restore Synaxis companion joint for blueprint '{}' at {}", blueprintName, ownerWorldPos, exception);
						}
					} else {
						++skipped;
					}
				} else {
					++skipped;
				}
			}

		}
	}

	private static void restoreSynaxisControllerWires(ServerLevel level, String blueprintName, Map<UUID, LoadedSubLevel> loadedSublevels, List<SynaxisControllerWireRestoreRequest> restoreRequests) {
		if (!restoreRequests.isEmpty()) {
			try {
				Class<?> managerClass = Class.forName("com.verr1.synaxis.foundation.controllerwire.ControllerWireNetworkManager");
				Method createConnection = managerClass.getMethod("createConnection", Level.class, BlockPos.class, BlockPos.class, Direction.class, String.class);
				int restored = 0;
				int existing = 0;
				int skipped = 0;
				List<SynaxisControllerWireRestoreManager.PendingConnection> deferredConnections = new ArrayList<>();

				for (SynaxisControllerWireRestoreRequest request : restoreRequests) {
					LoadedSubLevel source = loadedSublevels.get(request.sourceSublevelId());
					LoadedSubLevel sink = loadedSublevels.get(request.sinkSublevelId());
					if (source != null && sink != null) {
						BlockPos sourceWorldPos = toLoadedGlobalBlockPos(source, request.sourceLocalPos());
						BlockPos sinkWorldPos = toLoadedGlobalBlockPos(sink, request.sinkLocalPos());
						// The source does not offer the channel yet; retry later through the restore manager.
						if (!synaxisSourceHasChannel(level, sourceWorldPos, request.channel())) {
							deferredConnections.add(new SynaxisControllerWireRestoreManager.PendingConnection(sourceWorldPos, sinkWorldPos, request.direction(), request.channel()));
							continue;
						}

						Object result = createConnection.invoke(null, level, sourceWorldPos, sinkWorldPos, request.direction(), request.channel());
						String resultName = result == null ? "" : result.toString();
						// Success is read from the result's text: "OK" counts as restored and
						// "EXISTS" as already present. Any other result is deferred.
						if (resultName.contains("OK")) {
							++restored;
							continue;
						}

						if (resultName.contains("EXISTS")) {
							++existing;
							continue;
						}

						deferredConnections.add(new SynaxisControllerWireRestoreManager.PendingConnection(sourceWorldPos, sinkWorldPos, request.direction(), request.channel()));
					} else {
						++skipped;
					}
				}

				// Clients in the dimension are synced only when at least one wire was created.
				if (restored > 0) {
					Class<?> packetsClass = Class.forName("com.verr1.synaxis.foundation.network.SynaxisPackets");
					packetsClass.getMethod("syncControllerWireInDimension", ServerLevel.class).invoke(null, level);
				}

				if (!deferredConnections.isEmpty()) {
					// Deferred wires go to the restore manager with their world positions, to be
					// retried there.
					AeronauticsStructureToolMod.SYNAXIS_CONTROLLER_WIRE_RESTORE_MANAGER.queue(level, blueprintName, deferredConnections);
				}

				AeronauticsStructureToolMod.LOGGER.info("Synaxis controller-wire restore: blueprint='{}' requested={} restored={} existing={} skipped={} deferred={}", blueprintName, restoreRequests.size(), restored, existing, skipped, deferredConnections.size());
			} catch (ReflectiveOperationException | LinkageError exception) {
				AeronauticsStructureToolMod.LOGGER.warn("Failed to restore Synaxis controller wires for blueprint '{}'", blueprintName, exception);
			}

		}
	}

	private static void restoreSynaxisCimulink(ServerLevel level, String blueprintName, Map<UUID, LoadedSubLevel> loadedSublevels, List<SynaxisCimulinkEndpointRestoreRequest> endpointRequests, List<SynaxisCimulinkLinkRestoreRequest> linkRequests) {
		// Both lists must be non-empty. Endpoints alone have nothing to link, so the restore is
		// skipped and logged.
		if (!endpointRequests.isEmpty() && !linkRequests.isEmpty()) {
			try {
				Class<?> worldRuntimesClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes");
				Class<?> portRefClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef");
				Class<?> endpointIdClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId");
				Object levelRuntime = worldRuntimesClass.getMethod("forLevel", ServerLevel.class).invoke(null, level);
				Method portRefOf = portRefClass.getMethod("of", endpointIdClass, String.class);
				Map<UUID, Object> endpointIdMap = new LinkedHashMap<>();
				int resolvedEndpoints = 0;
				int missingEndpoints = 0;

				// Map the saved endpoint ids to the endpoints found at the newly placed positions.
				for (SynaxisCimulinkEndpointRestoreRequest request : endpointRequests) {
					LoadedSubLevel loaded = loadedSublevels.get(request.sublevelId());
					if (loaded == null) {
						++missingEndpoints;
					} else {
						// The new endpoint is found by the block entity at the mapped position. It
						// must provide an endpoint with an id.
						BlockPos worldRef = toLoadedGlobalBlockPos(loaded, request.localPos());
						Object endpointId = findSynaxisEndpointIdAt(level, worldRef);
						if (endpointId == null) {
							AeronauticsStructureToolMod.LOGGER.info("Synaxis Cimulink endpoint unresolved for blueprint '{}': sublevel={} localPos={} worldPos={}", blueprintName, request.sublevelId(), request.localPos(), worldRef);
							++missingEndpoints;
						} else {
							endpointIdMap.put(request.oldEndpointId(), endpointId);
							++resolvedEndpoints;
						}
					}
				}

				int restored = 0;
				int existing = 0;
				int skipped = 0;

				for (SynaxisCimulinkLinkRestoreRequest request : linkRequests) {
					Object from = endpointIdMap.get(request.fromEndpointId());
					Object to = endpointIdMap.get(request.toEndpointId());
					// Both endpoint ids must have resolved. Otherwise the link is skipped.
					if (from != null && to != null) {
						Object fromRef = portRefOf.invoke(null, from, request.fromPort());
						Object toRef = portRefOf.invoke(null, to, request.toPort());
						// An identical live link is counted as existing, so a second restore does
						// not duplicate it.
						if (synaxisCimulinkHasExistingLink(levelRuntime, fromRef, toRef)) {
							++existing;
						} else {
							invokeObject(levelRuntime, "connect", fromRef, toRef);
							++restored;
						}
					} else {
						++skipped;
					}
				}

				// Pending networks are flushed only when at least one link was added.
				if (restored > 0) {
					invokeObject(levelRuntime, "flushPendingNetworks");
				}

				AeronauticsStructureToolMod.LOGGER.info("Synaxis Cimulink restore: blueprint='{}' endpoints={} resolved={} skippedEndpoints={} links={} restored={} existing={} skippedLinks={}", blueprintName, endpointRequests.size(), resolvedEndpoints, missingEndpoints, linkRequests.size(), restored, existing, skipped);
			} catch (ReflectiveOperationException | LinkageError exception) {
				AeronauticsStructureToolMod.LOGGER.warn("Failed to restore Synaxis Cimulink links for blueprint '{}'", blueprintName, exception);
			}

		} else {
			AeronauticsStructureToolMod.LOGGER.info("Synaxis Cimulink restore skipped for blueprint '{}': endpoints={} links={}", blueprintName, endpointRequests.size(), linkRequests.size());
		}
	}

	private static void restoreDriveByWireNetworksImmediately(ServerLevel level, String blueprintName, List<DriveByWireRestoreRequest> restoreRequests) {
		if (!restoreRequests.isEmpty()) {
			try {
				Class<?> wireNetworkManagerClass = Class.forName("edn.stratodonut.drivebywire.wire.WireNetworkManager");
				Method getManager = wireNetworkManagerClass.getMethod("get", Level.class);
				Method createConnection = wireNetworkManagerClass.getMethod("createConnection", Level.class, BlockPos.class, BlockPos.class, Direction.class, String.class);
				Method restoreBackupSnapshot = wireNetworkManagerClass.getMethod("restoreBackupSnapshot", Level.class, BlockPos.class, Direction.class, CompoundTag.class);
				Object manager = getManager.invoke(null, level);
				int expected = 0;
				int restored = 0;
				int existing = 0;
				int deferred = 0;
				int skipped = 0;

				for (DriveByWireRestoreRequest request : restoreRequests) {
					CompoundTag snapshotTag = request.snapshotTag();
					expected += snapshotTag.getList("Connections", Tag.TAG_COMPOUND).size();
					// Direct replay is tried first and covers snapshots whose placement is
					// resolved.
					DriveByWireRestoreCounts direct = replayDriveByWireConnections(level, createConnection, snapshotTag);
					// Nothing could be replayed directly; fall back to the manager's own snapshot restore.
					if (direct.attempted() <= 0) {
						BlockState backupState = level.getBlockState(request.backupBlockPos());
						// The manager restore needs a facing. It takes the backup block's
						// horizontal facing when it has one, and NORTH otherwise. For the
						// plot-level snapshot, that is the block at BlockPos.ZERO.
						Direction blockDir = backupState.hasProperty(HorizontalDirectionalBlock.FACING) ? backupState.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
						Object result = restoreBackupSnapshot.invoke(manager, level, request.backupBlockPos(), blockDir, snapshotTag);
						restored += readDriveByWireRestoreCount(result, "restoredConnections");
						existing += readDriveByWireRestoreCount(result, "existingConnections");
						deferred += readDriveByWireRestoreCount(result, "deferredConnections");
						skipped += readDriveByWireRestoreCount(result, "skippedConnections");
					} else {
						restored += direct.restored();
						existing += direct.existing();
						deferred += direct.deferred();
						skipped += direct.skipped();
					}

					// Runs for every request, whichever path restored it. It does nothing unless a
					// backup block entity sits at the position.
					clearDriveByWirePendingBackup(level, request.backupBlockPos());
				}

				AeronauticsStructureToolMod.LOGGER.info("DriveByWire immediate restore: blueprint='{}' backupBlocks={} expected={} restored={} existing={} deferred={} skipped={}", blueprintName, restoreRequests.size(), expected, restored, existing, deferred, skipped);
			} catch (ReflectiveOperationException | LinkageError exception) {
				AeronauticsStructureToolMod.LOGGER.warn("DriveByWire immediate restore failed for blueprint '{}'", blueprintName, exception);
			}

		}
	}

	/**
	 * Tallies from one replay. attempted counts the connections actually sent to createConnection.
	 */
	private record DriveByWireRestoreCounts(int attempted, int restored, int existing, int deferred, int skipped) {
		private static final DriveByWireRestoreCounts EMPTY = new DriveByWireRestoreCounts(0, 0, 0, 0, 0);
	}

	/**
	 * One printed sublevel: the parsed entry, its new runtime sublevel, a plot transform captured
	 * at allocation, and the world anchor its center was placed on.
	 */
	record LoadedSubLevel(SavedSubLevelBlueprint saved, ServerSubLevel subLevel, PlotBlockTransform transform, Vector3d placementAnchor) {
	}

    private static DriveByWireRestoreCounts replayDriveByWireConnections(
            ServerLevel level,
            Method createConnectionMethod,
            CompoundTag assetData
    ) throws ReflectiveOperationException {
        int snapshotVersion = assetData.getInt("SnapshotVersion");
        // Only version 3 or later snapshots marked PlacementResolved are replayed. The rest return
        // zero attempts, which makes the caller fall back.
        if (snapshotVersion < 3 || !assetData.getBoolean("PlacementResolved")) {
            return DriveByWireRestoreCounts.EMPTY;
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // A container of another kind gives zero attempts as well.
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
            // A connection missing either owner id, either position, or a byte face counts as
            // skipped.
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
            PlotBlockTransform sourceTransform = PlotBlockTransform.capture(sourceSubLevel);
            PlotBlockTransform sinkTransform = PlotBlockTransform.capture(sinkSubLevel);
            // Stored positions are plot-local to each owner and are made plot-absolute through
            // that owner's plot.
            BlockPos globalSource = sourceTransform.toGlobalBlockPos(localSource);
            BlockPos globalSink = sinkTransform.toGlobalBlockPos(localSink);
            Direction direction = Direction.from3DDataValue(connectionTag.getByte("Direction"));
            String channel = connectionTag.getString("Channel");

            attempted++;
            // Same result reading as the Synaxis wires. Anything that is neither "OK" nor "EXISTS"
            // is skipped, not deferred.
            Object result = createConnectionMethod.invoke(null, level, globalSource, globalSink, direction, channel);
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

    private static int readDriveByWireRestoreCount(Object restoreResult, String methodName) {
        // A null result, a missing method, or a result that is not an Integer all count as 0.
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

    private static void clearDriveByWirePendingBackup(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }

        // Only DriveByWire backup blocks are touched, identified by their registry id and then by
        // class.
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

            // Clears the pending data, the restore flag, the retry cooldown and the attempt count
            // through private fields, after this load has handled the snapshot.
            pendingField.set(blockEntity, null);
            needsRestoreField.setBoolean(blockEntity, false);
            cooldownField.setInt(blockEntity, 0);
            attemptsField.setInt(blockEntity, 0);
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | LinkageError exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to clear DriveByWire pending backup state at {}", pos, exception);
        }
    }

    private static boolean containsRuntimeSublevel(Map<UUID, LoadedSubLevel> loadedSublevels, UUID runtimeSubLevelId) {
        // A linear scan over runtime ids, since loadedSublevels is keyed by blueprint id.
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            if (loaded.subLevel().getUniqueId().equals(runtimeSubLevelId)) {
                return true;
            }
        }
        return false;
    }

    private static CapturedSubLevel findCapturedSubLevelByWorldPos(CapturePlan plan, BlockPos worldPos) {
        // Returns the first captured sublevel whose plot chunk range holds the position. The test
        // ignores y.
        for (CapturedSubLevel captured : plan.sublevels()) {
            if (PlotBlockTransform.capture(captured.subLevel()).containsPlotAbsolute(worldPos)) {
                return captured;
            }
        }
        return null;
    }

    private static UUID resolveCurrentBlueprintId(CapturePlan plan, ServerSubLevel currentSubLevel) {
        // Matches by sublevel equality and returns null for a sublevel that is not in the plan.
        for (CapturedSubLevel captured : plan.sublevels()) {
            if (captured.subLevel().equals(currentSubLevel)) {
                return captured.blueprintId();
            }
        }
        return null;
    }

    static boolean synaxisSourceHasChannel(ServerLevel level, BlockPos sourceAbsolute, String channel) {
        // False when no block entity is there, when Synaxis is absent, or when the block is not a
        // controller signal source.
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
        // Compares the state's string form, so any enum or object printing "TOMBSTONED" matches.
        return state != null && "TOMBSTONED".equals(String.valueOf(state));
    }

    private static UUID readSynaxisEndpointUuid(Object id) {
        // Reads the id's no-argument value accessor. Anything other than a UUID gives null.
        Object uuid = id == null ? null : invokeObject(id, "value");
        return uuid instanceof UUID endpointId ? endpointId : null;
    }

    private static boolean isSynaxisAddressInLevel(ServerLevel level, Object address) {
        Object dimension = address == null ? null : invokeObject(address, "dimension");
        // The address's dimension must equal this level's dimension key.
        return dimension != null && level.dimension().equals(dimension);
    }

    private static BlockPos readSynaxisAddressPos(Object address) {
        Object pos = address == null ? null : invokeObject(address, "pos");
        return pos instanceof BlockPos blockPos ? blockPos : null;
    }

    private static Object findSynaxisEndpointIdAt(ServerLevel level, BlockPos absolutePos) {
        BlockEntity blockEntity = level.getBlockEntity(absolutePos);
        if (blockEntity == null) {
            return null;
        }

        try {
            // Only blocks that provide a Cimulink endpoint give an id. Absence or a mismatch
            // returns null.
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

    private static boolean synaxisCimulinkHasExistingLink(Object runtime, Object from, Object to) {
        // Reads the same savedGraph path as capture and ignores tombstoned links.
        Object cimulinkRuntime = invokeObject(runtime, "runtime");
        Object savedGraph = cimulinkRuntime == null ? null : invokeObject(cimulinkRuntime, "savedGraph");
        Object links = savedGraph == null ? null : invokeObject(savedGraph, "linkRecords");
        if (!(links instanceof Collection<?> linkRecords)) {
            return false;
        }

        for (Object link : linkRecords) {
            if (link == null || isSynaxisTombstoned(invokeObject(link, "state"))) {
                continue;
            }
            Object existingFrom = invokeObject(link, "from");
            Object existingTo = invokeObject(link, "to");
            // Ports are compared through equals on the reference objects, so this relies on their
            // value equality.
            if (Objects.equals(existingFrom, from) && Objects.equals(existingTo, to)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInstanceOf(Object value, String className) {
        // A missing class counts as not an instance, so optional-mod checks quietly fail.
        try {
            return Class.forName(className).isInstance(value);
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    private static boolean readBooleanNoArg(Object runtime, String methodName) {
        // Only a true Boolean counts as true. A null or missing method gives false.
        Object result = invokeObject(runtime, methodName);
        return result instanceof Boolean value && value;
    }

    private static void remapDockingConnectorTagForSave(CompoundTag blockEntityTag, CapturePlan plan, CapturedSubLevel subLevel) {
        if (!blockEntityTag.contains("OtherConnector")) {
            return;
        }

        BlockPos otherConnector = NbtUtils.readBlockPos(blockEntityTag, "OtherConnector").orElse(null);
        if (otherConnector == null) {
            return;
        }

        // The partner is assumed to be in the same sublevel unless the tag names another one.
        CapturedSubLevel mappedSubLevel = subLevel;
        if (blockEntityTag.hasUUID("OtherConnectorSubLevelId")) {
            UUID runtimeSubLevelId = blockEntityTag.getUUID("OtherConnectorSubLevelId");
            // A named partner outside the capture has its id removed, and its position is then
            // made local to the current sublevel.
            CapturedSubLevel mappedCandidate = plan.findByOriginalId(runtimeSubLevelId);
            if (mappedCandidate != null) {
                mappedSubLevel = mappedCandidate;
                blockEntityTag.putUUID("OtherConnectorSubLevelId", mappedCandidate.blueprintId());
            } else {
                blockEntityTag.remove("OtherConnectorSubLevelId");
            }
        } else {
            // With no id stored, the partner's sublevel is found by chunk range. The first
            // captured plot that contains it is written as the partner's id.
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
        // The position is written local to whichever sublevel was chosen.
        blockEntityTag.put("OtherConnector", NbtUtils.writeBlockPos(transform.toSavedLocalBlockPos(otherConnector)));
    }

    private static void remapCreateBeltTagForSave(CompoundTag blockEntityTag, CapturedSubLevel subLevel) {
        if (!blockEntityTag.contains("Controller", Tag.TAG_INT_ARRAY)) {
            return;
        }

        BlockPos controller = NbtUtils.readBlockPos(blockEntityTag, "Controller").orElse(null);
        if (controller == null) {
            return;
        }

        // The controller is mapped through the belt's own sublevel, on the assumption that the
        // whole belt lies in one plot.
        PlotBlockTransform transform = PlotBlockTransform.capture(subLevel.subLevel());
        blockEntityTag.put("Controller", NbtUtils.writeBlockPos(transform.toSavedLocalBlockPos(controller)));
    }

    private static void remapDockingConnectorTagForLoad(CompoundTag blockEntityTag, Map<UUID, LoadedSubLevel> loadedSubLevels, LoadedSubLevel subLevel) {
        if (!blockEntityTag.contains("OtherConnector")) {
            return;
        }

        BlockPos otherConnectorLocal = NbtUtils.readBlockPos(blockEntityTag, "OtherConnector").orElse(null);
        if (otherConnectorLocal == null) {
            return;
        }

        // A stored blueprint id that did not load is removed, and the position is then placed in
        // the current sublevel.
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
        if (!blockEntityTag.contains("Controller", Tag.TAG_INT_ARRAY)) {
            return;
        }

        BlockPos controllerLocal = NbtUtils.readBlockPos(blockEntityTag, "Controller").orElse(null);
        if (controllerLocal == null) {
            return;
        }

        // The controller is mapped back through the belt's own new plot.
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

    private static void remapAeroIntArrayBlockPosLinkForSave(CompoundTag blockEntityTag, String linkedPosTag, String linkedSubLevelTag, CapturePlan plan) {
        // Without a linked position, any stray sublevel key is removed.
        if (!blockEntityTag.contains(linkedPosTag)) {
            blockEntityTag.remove(linkedSubLevelTag);
            return;
        }

        BlockPos linkedPos = readFlexibleBlockPos(blockEntityTag, linkedPosTag);
        // An unreadable position, or one outside every captured plot, removes both keys, so no
        // link is left pointing outside the structure.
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
        // Written back as an int array, with the blueprint id of the sublevel that holds it.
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

        LoadedSubLevel mappedSubLevel = currentSubLevel;
        // A blueprint id that did not load removes both keys. With no id, the current sublevel is
        // used.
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
        // After load, the key holds the new runtime id next to the absolute position.
        blockEntityTag.putUUID(linkedSubLevelTag, mappedSubLevel.subLevel().getUniqueId());
    }

    private static boolean isAeroUniversalJointBlockEntityId(String blockEntityId) {
        return "aeronautics_utility_objects:universal_joint".equals(blockEntityId)
                || "aero_universal_joint:universal_joint".equals(blockEntityId);
    }

    private static boolean isSwivelBearingLikeBlockEntityId(String blockEntityId) {
        return "simulated:swivel_bearing".equals(blockEntityId)
                || "aeronautics_utility_objects:damping_stress_bearing".equals(blockEntityId);
    }

    /**
     * Same rules as the joint links, but the position is written as a packed long.
     */
    private static void remapLinkedBlockPosTagForSave(CompoundTag blockEntityTag, String posKey, String sublevelIdKey, CapturePlan plan) {
        if (!blockEntityTag.contains(posKey)) {
            blockEntityTag.remove(sublevelIdKey);
            return;
        }

        BlockPos linkedPos = readFlexibleBlockPos(blockEntityTag, posKey);
        if (linkedPos == null) {
            blockEntityTag.remove(posKey);
            blockEntityTag.remove(sublevelIdKey);
            return;
        }

        CapturedSubLevel mappedSubLevel = findCapturedSubLevelByWorldPos(plan, linkedPos);
        if (mappedSubLevel == null) {
            blockEntityTag.remove(posKey);
            blockEntityTag.remove(sublevelIdKey);
            return;
        }

        PlotBlockTransform transform = PlotBlockTransform.capture(mappedSubLevel.subLevel());
        blockEntityTag.putLong(posKey, transform.toSavedLocalBlockPos(linkedPos).asLong());
        blockEntityTag.putUUID(sublevelIdKey, mappedSubLevel.blueprintId());
    }

    private static void remapLinkedBlockPosTagForLoad(
            CompoundTag blockEntityTag,
            String posKey,
            String sublevelIdKey,
            Map<UUID, LoadedSubLevel> loadedSublevels,
            LoadedSubLevel currentSubLevel
    ) {
        // Mirrors the save rules, but removes the sublevel key once the position is absolute.
        if (!blockEntityTag.contains(posKey)) {
            blockEntityTag.remove(sublevelIdKey);
            return;
        }

        BlockPos linkedLocalPos = readFlexibleBlockPos(blockEntityTag, posKey);
        if (linkedLocalPos == null) {
            blockEntityTag.remove(posKey);
            blockEntityTag.remove(sublevelIdKey);
            return;
        }

        LoadedSubLevel mappedSubLevel = currentSubLevel;
        if (blockEntityTag.hasUUID(sublevelIdKey)) {
            UUID blueprintSublevelId = blockEntityTag.getUUID(sublevelIdKey);
            LoadedSubLevel candidate = loadedSublevels.get(blueprintSublevelId);
            if (candidate == null) {
                blockEntityTag.remove(posKey);
                blockEntityTag.remove(sublevelIdKey);
                return;
            }
            mappedSubLevel = candidate;
        }

        // Stored as a packed long, and the AST_ sublevel key is removed, so the block entity sees
        // only its own key.
        blockEntityTag.putLong(posKey, toLoadedGlobalBlockPos(mappedSubLevel, linkedLocalPos).asLong());
        blockEntityTag.remove(sublevelIdKey);
    }

    private static BlockPos readBlockEntityPos(CompoundTag blockEntityTag) {
        // Reads the standard x/y/z of a block-entity tag. Missing keys read as 0.
        return new BlockPos(
                blockEntityTag.getInt("x"),
                blockEntityTag.getInt("y"),
                blockEntityTag.getInt("z")
        );
    }

    private static BlockPos readFlexibleBlockPos(CompoundTag tag, String key) {
        // Accepts a compound with X/Y/Z, an int array of at least three values, or a packed long.
        // Anything else goes to NbtUtils, and null means it could not be read.
        if (!tag.contains(key)) {
            return null;
        }
        Tag rawTag = tag.get(key);
        if (rawTag instanceof CompoundTag compoundTag) {
            return new BlockPos(compoundTag.getInt("X"), compoundTag.getInt("Y"), compoundTag.getInt("Z"));
        }
        if (rawTag instanceof IntArrayTag intArrayTag) {
            int[] values = intArrayTag.getAsIntArray();
            if (values.length >= 3) {
                return new BlockPos(values[0], values[1], values[2]);
            }
        }
        if (rawTag instanceof LongTag longTag) {
            return BlockPos.of(longTag.getAsLong());
        }
        return NbtUtils.readBlockPos(tag, key).orElse(null);
    }

    private static CompoundTag transformDriveByWireSnapshotForPlacement(
            CompoundTag snapshotTag,
            BlockPos blockPos,
            SubLevelSchematicSerializationContext placeContext
    ) {
        try {
            // The transform belongs to DriveByWire. On any failure the untransformed snapshot is
            // returned, which callers treat as unchanged.
            Class<?> managerClass = Class.forName("edn.stratodonut.drivebywire.wire.WireNetworkManager");
            Method method = managerClass.getMethod(
                    "transformBackupSnapshotForPlacement",
                    CompoundTag.class,
                    BlockPos.class,
                    SubLevelSchematicSerializationContext.class
            );
            Object transformed = method.invoke(null, snapshotTag, blockPos, placeContext);
            return transformed instanceof CompoundTag compoundTag ? compoundTag : snapshotTag;
        } catch (ReflectiveOperationException | LinkageError exception) {
            AeronauticsStructureToolMod.LOGGER.warn("Failed to apply DriveByWire placement transform at {}", blockPos, exception);
        }
        return snapshotTag;
    }

    private static void remapRopeTagForSave(
            CompoundTag blockEntityTag,
            CapturePlan plan,
            CapturedSubLevel currentSubLevel
    ) {
        // Only holders that own their strand carry points and attachments, so others are skipped.
        if (!blockEntityTag.getBoolean("OwnStrand") || !blockEntityTag.contains("Strand", CompoundTag.TAG_COMPOUND)) {
            return;
        }

        CompoundTag strandTag = blockEntityTag.getCompound("Strand");
        // Points are made relative to the root pose. Attachments are made local to their own
        // sublevels.
        remapRopePointsForSave(strandTag, plan);

        ListTag attachments = strandTag.getList("attachments", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag attachmentTag = attachments.getCompound(i);
            remapRopeAttachmentForSave(attachmentTag, plan, currentSubLevel);
        }
    }

    private static void remapRopeTagForLoad(
            CompoundTag blockEntityTag,
            Map<UUID, LoadedSubLevel> loadedSublevels,
            LoadedSubLevel currentSubLevel,
            Pose3d rootPlacementPose
    ) {
        if (!blockEntityTag.getBoolean("OwnStrand") || !blockEntityTag.contains("Strand", CompoundTag.TAG_COMPOUND)) {
            return;
        }

        CompoundTag strandTag = blockEntityTag.getCompound("Strand");
        // Points are placed through the whole root placement pose, including its scale.
        remapRopePointsForLoad(strandTag, rootPlacementPose);

        ListTag attachments = strandTag.getList("attachments", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag attachmentTag = attachments.getCompound(i);
            remapRopeAttachmentForLoad(attachmentTag, loadedSublevels, currentSubLevel);
        }
    }

    private static void remapRopeAttachmentForSave(
            CompoundTag attachmentTag,
            CapturePlan plan,
            CapturedSubLevel currentSubLevel
    ) {
        // An attachment without a readable block position is left unchanged.
        BlockPos attachmentPos = NbtUtils.readBlockPos(attachmentTag, "blockAttachment").orElse(null);
        if (attachmentPos == null) {
            return;
        }

        CapturedSubLevel mappedSubLevel = currentSubLevel;
        String rawSubLevelId = attachmentTag.getString("subLevelID");
        // A blank id keeps the current sublevel. An id that is not a UUID, or not captured, is
        // removed, and the position is made local to the current sublevel.
        if (!rawSubLevelId.isBlank()) {
            try {
                UUID originalSubLevelId = UUID.fromString(rawSubLevelId);
                CapturedSubLevel candidate = plan.findByOriginalId(originalSubLevelId);
                if (candidate != null) {
                    mappedSubLevel = candidate;
                    attachmentTag.putString("subLevelID", candidate.blueprintId().toString());
                } else {
                    attachmentTag.remove("subLevelID");
                }
            } catch (IllegalArgumentException ignored) {
                attachmentTag.remove("subLevelID");
            }
        }

        PlotBlockTransform transform = PlotBlockTransform.capture(mappedSubLevel.subLevel());
        attachmentTag.put("blockAttachment", NbtUtils.writeBlockPos(transform.toSavedLocalBlockPos(attachmentPos)));
    }

    private static void remapRopeAttachmentForLoad(
            CompoundTag attachmentTag,
            Map<UUID, LoadedSubLevel> loadedSublevels,
            LoadedSubLevel currentSubLevel
    ) {
        BlockPos attachmentPos = NbtUtils.readBlockPos(attachmentTag, "blockAttachment").orElse(null);
        if (attachmentPos == null) {
            return;
        }

        LoadedSubLevel mappedSubLevel = currentSubLevel;
        // Mirrors the save rules, with blueprint ids turned into runtime id strings.
        String rawSubLevelId = attachmentTag.getString("subLevelID");
        if (!rawSubLevelId.isBlank()) {
            try {
                UUID blueprintSubLevelId = UUID.fromString(rawSubLevelId);
                LoadedSubLevel candidate = loadedSublevels.get(blueprintSubLevelId);
                if (candidate != null) {
                    mappedSubLevel = candidate;
                    attachmentTag.putString("subLevelID", candidate.subLevel().getUniqueId().toString());
                } else {
                    attachmentTag.remove("subLevelID");
                }
            } catch (IllegalArgumentException ignored) {
                attachmentTag.remove("subLevelID");
            }
        }

        attachmentTag.put("blockAttachment", NbtUtils.writeBlockPos(toLoadedGlobalBlockPos(mappedSubLevel, attachmentPos)));
    }

    private static void remapRopePointsForSave(CompoundTag strandTag, CapturePlan plan) {
        if (!strandTag.contains("points", CompoundTag.TAG_LIST)) {
            return;
        }

        // Without the root in the plan, the points are left in world space.
        CapturedSubLevel rootSubLevel = plan.findByBlueprintId(plan.rootBlueprintId());
        if (rootSubLevel == null) {
            return;
        }

        Pose3d rootPose = rootSubLevel.subLevel().logicalPose();
        ListTag points = strandTag.getList("points", CompoundTag.TAG_LIST);
        ListTag remappedPoints = new ListTag();
        // Each point is a list of doubles. Entries of any other tag type are dropped from the
        // rewritten list.
        for (Tag pointTag : points) {
            if (!(pointTag instanceof ListTag pointValues)) {
                continue;
            }
            Vector3d worldPoint = readVectorList(pointValues);
            // Inverse of the root's logical pose, so points are stored in the root's frame.
            Vector3d localPoint = rootPose.transformPositionInverse(worldPoint);
            remappedPoints.add(writeVectorList(localPoint));
        }
        strandTag.put("points", remappedPoints);
    }

    private static void remapRopePointsForLoad(CompoundTag strandTag, Pose3d rootPlacementPose) {
        if (!strandTag.contains("points", CompoundTag.TAG_LIST)) {
            return;
        }

        ListTag points = strandTag.getList("points", CompoundTag.TAG_LIST);
        ListTag remappedPoints = new ListTag();
        for (Tag pointTag : points) {
            if (!(pointTag instanceof ListTag pointValues)) {
                continue;
            }
            Vector3d localPoint = readVectorList(pointValues);
            Vector3d worldPoint = rootPlacementPose.transformPosition(localPoint);
            remappedPoints.add(writeVectorList(worldPoint));
        }
        strandTag.put("points", remappedPoints);
    }

    private static Vector3d readVectorList(ListTag pointValues) {
        // Missing components read as 0, so a short list still makes a vector.
        double x = pointValues.size() > 0 ? pointValues.getDouble(0) : 0.0D;
        double y = pointValues.size() > 1 ? pointValues.getDouble(1) : 0.0D;
        double z = pointValues.size() > 2 ? pointValues.getDouble(2) : 0.0D;
        return new Vector3d(x, y, z);
    }

    private static ListTag writeVectorList(Vector3d point) {
        ListTag pointValues = new ListTag();
        pointValues.add(DoubleTag.valueOf(point.x));
        pointValues.add(DoubleTag.valueOf(point.y));
        pointValues.add(DoubleTag.valueOf(point.z));
        return pointValues;
    }

    private static void remapSwivelBearingTagForSave(
            CompoundTag blockEntityTag,
            CapturePlan plan
    ) {
        // Both the plate position and a child id are required. A child that is not captured leaves
        // the tag unchanged.
        if (!blockEntityTag.contains("SwivelPlate") || !blockEntityTag.hasUUID("SubLevelID")) {
            return;
        }

        UUID originalChildId = blockEntityTag.getUUID("SubLevelID");
        CapturedSubLevel childMapping = plan.findByOriginalId(originalChildId);
        if (childMapping == null) {
            return;
        }

        BlockPos platePos = NbtUtils.readBlockPos(blockEntityTag, "SwivelPlate").orElse(null);
        if (platePos == null) {
            return;
        }

        PlotBlockTransform childTransform = PlotBlockTransform.capture(childMapping.subLevel());
        // The plate position becomes local to the child sublevel, where the plate lives.
        blockEntityTag.putUUID("SubLevelID", childMapping.blueprintId());
        blockEntityTag.put("SwivelPlate", NbtUtils.writeBlockPos(childTransform.toSavedLocalBlockPos(platePos)));
    }

    private static void remapSwivelPlateTagForSave(
            CompoundTag blockEntityTag,
            CapturePlan plan
    ) {
        // Same rules as the bearing, but for the plate's link back to its parent.
        if (!blockEntityTag.contains("ParentPos") || !blockEntityTag.hasUUID("ParentSubLevelId")) {
            return;
        }

        UUID originalParentId = blockEntityTag.getUUID("ParentSubLevelId");
        CapturedSubLevel parentMapping = plan.findByOriginalId(originalParentId);
        if (parentMapping == null) {
            return;
        }

        BlockPos parentPos = NbtUtils.readBlockPos(blockEntityTag, "ParentPos").orElse(null);
        if (parentPos == null) {
            return;
        }

        PlotBlockTransform parentTransform = PlotBlockTransform.capture(parentMapping.subLevel());
        blockEntityTag.putUUID("ParentSubLevelId", parentMapping.blueprintId());
        blockEntityTag.put("ParentPos", NbtUtils.writeBlockPos(parentTransform.toSavedLocalBlockPos(parentPos)));
    }

    private static void remapSwivelPlateTagForLoad(
            CompoundTag blockEntityTag,
            Map<UUID, LoadedSubLevel> loadedSublevels
    ) {
        if (!blockEntityTag.contains("ParentPos") || !blockEntityTag.hasUUID("ParentSubLevelId")) {
            return;
        }

        UUID blueprintParentId = blockEntityTag.getUUID("ParentSubLevelId");
        // A parent that did not load leaves the blueprint values in place.
        LoadedSubLevel loadedParent = loadedSublevels.get(blueprintParentId);
        if (loadedParent == null) {
            return;
        }

        BlockPos parentPos = NbtUtils.readBlockPos(blockEntityTag, "ParentPos").orElse(null);
        if (parentPos == null) {
            return;
        }

        blockEntityTag.putUUID("ParentSubLevelId", loadedParent.subLevel().getUniqueId());
        blockEntityTag.put(
                "ParentPos",
                NbtUtils.writeBlockPos(toLoadedGlobalBlockPos(loadedParent, parentPos))
        );
    }

    private static void remapSwivelBearingTagForLoad(
            CompoundTag blockEntityTag,
            Map<UUID, LoadedSubLevel> loadedSublevels
    ) {
        if (!blockEntityTag.contains("SwivelPlate") || !blockEntityTag.hasUUID("SubLevelID")) {
            return;
        }

        UUID blueprintChildId = blockEntityTag.getUUID("SubLevelID");
        // As above, a child that did not load leaves the tag unchanged.
        LoadedSubLevel loadedChild = loadedSublevels.get(blueprintChildId);
        if (loadedChild == null) {
            return;
        }

        BlockPos platePos = NbtUtils.readBlockPos(blockEntityTag, "SwivelPlate").orElse(null);
        if (platePos == null) {
            return;
        }

        blockEntityTag.putUUID("SubLevelID", loadedChild.subLevel().getUniqueId());
        blockEntityTag.put(
                "SwivelPlate",
                NbtUtils.writeBlockPos(toLoadedGlobalBlockPos(loadedChild, platePos))
        );
    }

    private static void forEachPlotBlockEntity(CompoundTag plotTag, Consumer<CompoundTag> consumer) {
        // Visits every compound in each chunk's block_entities list. Changes made by the consumer
        // edit the plot tag directly.
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);
            ListTag blockEntities = chunkTag.getList("block_entities", CompoundTag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                consumer.accept(blockEntities.getCompound(i));
            }
        }
    }

    private static void repairKnownCrossSublevelLinks(
            ServerLevel level,
            PlotBlockTransform transform
    ) {
        for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
            String blockEntityId = String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
            // Swivel plates run their own relinking once the blocks exist in the new plot. A
            // failure is only logged.
            if ("simulated:swivel_bearing_link_block".equals(blockEntityId)) {
                try {
                    blockEntity.getClass().getMethod("fixParentLinkingWhenMoved").invoke(blockEntity);
                } catch (ReflectiveOperationException exception) {
                    AeronauticsStructureToolMod.LOGGER.warn("Failed to repair swivel plate link for {}", blockEntity.getBlockPos(), exception);
                }
            }
            // Wheel mounts are refreshed and skip the copycat check.
            if ("offroad:wheel_mount".equals(blockEntityId)) {
                refreshOffroadWheelMount(blockEntity);
                continue;
            }

            // Any id in the copycats namespace counts, as well as Create's own copycat.
            if (!"create:copycat".equals(blockEntityId) && !blockEntityId.startsWith("copycats:")) {
                continue;
            }

            refreshCopycatBlockEntity(blockEntity);
        }
    }

    private static void captureSuperGlueForSave(ServerLevel level, PlotBlockTransform transform, CompoundTag plotTag) {
        ListTag glueEntries = new ListTag();
        // Only Create super glue entities touching the plot bounds are stored.
        for (Entity entity : transform.findEntities(level)) {
            if (!(entity instanceof SuperGlueEntity glueEntity)) {
                continue;
            }
            AABB box = glueEntity.getBoundingBox();
            // Each corner is converted separately. y stays unchanged and x/z move into plot-local
            // chunks.
            Vector3d localMin = transform.toSavedLocalPosition(new Vector3d(box.minX, box.minY, box.minZ));
            Vector3d localMax = transform.toSavedLocalPosition(new Vector3d(box.maxX, box.maxY, box.maxZ));
            CompoundTag glueTag = new CompoundTag();
            SuperGlueEntity.writeBoundingBox(glueTag, new AABB(localMin.x, localMin.y, localMin.z, localMax.x, localMax.y, localMax.z));
            glueEntries.add(glueTag);
        }
        if (!glueEntries.isEmpty()) {
            plotTag.put("AST_CreateSuperGlue", glueEntries);
        }
    }


    private static void captureHoneyGlueForSave(ServerLevel level, PlotBlockTransform transform, CompoundTag plotTag) {
        ListTag glueEntries = new ListTag();
        for (Entity entity : transform.findEntities(level)) {
            // Honey glue is matched by its registry id, so no class from that mod is needed.
            if (!"simulated:honey_glue".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))) {
                continue;
            }
            AABB box = entity.getBoundingBox();
            Vector3d localMin = transform.toSavedLocalPosition(new Vector3d(box.minX, box.minY, box.minZ));
            Vector3d localMax = transform.toSavedLocalPosition(new Vector3d(box.maxX, box.maxY, box.maxZ));
            CompoundTag glueTag = new CompoundTag();
            // Stored as From and To lists of three doubles, which readVectorFromList reads back.
            glueTag.put("From", writeDoubleList(localMin.x, localMin.y, localMin.z));
            glueTag.put("To", writeDoubleList(localMax.x, localMax.y, localMax.z));
            glueEntries.add(glueTag);
        }
        if (!glueEntries.isEmpty()) {
            plotTag.put("AST_SimulatedHoneyGlue", glueEntries);
        }
    }

    private static List<CompoundTag> readSuperGlueBlueprintData(CompoundTag sublevelTag) {
        // A missing plot or glue list gives an empty, immutable list.
        if (!sublevelTag.contains("plot", CompoundTag.TAG_COMPOUND)) {
            return List.of();
        }
        CompoundTag plotTag = sublevelTag.getCompound("plot");
        if (!plotTag.contains("AST_CreateSuperGlue", CompoundTag.TAG_LIST)) {
            return List.of();
        }
        ListTag glueList = plotTag.getList("AST_CreateSuperGlue", CompoundTag.TAG_COMPOUND);
        List<CompoundTag> result = new ArrayList<>(glueList.size());
        for (int i = 0; i < glueList.size(); i++) {
            // Copies, so the blueprint's lists do not share compounds with the parsed tree.
            result.add(glueList.getCompound(i).copy());
        }
        return result;
    }


    private static List<CompoundTag> readHoneyGlueBlueprintData(CompoundTag sublevelTag) {
        if (!sublevelTag.contains("plot", CompoundTag.TAG_COMPOUND)) {
            return List.of();
        }
        CompoundTag plotTag = sublevelTag.getCompound("plot");
        if (!plotTag.contains("AST_SimulatedHoneyGlue", CompoundTag.TAG_LIST)) {
            return List.of();
        }
        ListTag glueList = plotTag.getList("AST_SimulatedHoneyGlue", CompoundTag.TAG_COMPOUND);
        List<CompoundTag> result = new ArrayList<>(glueList.size());
        for (int i = 0; i < glueList.size(); i++) {
            result.add(glueList.getCompound(i).copy());
        }
        return result;
    }

    private static void restoreSuperGlueAfterLoad(ServerLevel level, Map<UUID, LoadedSubLevel> loadedSublevels) {
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            for (CompoundTag glueTag : loaded.saved().superGlueEntries()) {
                AABB localBox = SuperGlueEntity.readBoundingBox(glueTag);
                // Corners are mapped back through the new plot's transform, and a fresh glue
                // entity is added.
                Vector3d globalMin = loaded.transform().toGlobalPosition(new Vector3d(localBox.minX, localBox.minY, localBox.minZ));
                Vector3d globalMax = loaded.transform().toGlobalPosition(new Vector3d(localBox.maxX, localBox.maxY, localBox.maxZ));
                level.addFreshEntity(new SuperGlueEntity(level, new AABB(globalMin.x, globalMin.y, globalMin.z, globalMax.x, globalMax.y, globalMax.z)));
            }
        }
    }

private static void restoreHoneyGlueAfterLoad(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        for (CompoundTag glueTag : loaded.saved().honeyGlueEntries()) {
            // Entries with a missing or short corner list are skipped.
            Vector3d localMin = readVectorFromList(glueTag, "From");
            Vector3d localMax = readVectorFromList(glueTag, "To");
            if (localMin == null || localMax == null) {
                continue;
            }

            Vector3d globalMin = loaded.transform().toGlobalPosition(localMin);
            Vector3d globalMax = loaded.transform().toGlobalPosition(localMax);
            Entity glueEntity = createHoneyGlueEntity(
                    level,
                    new AABB(globalMin.x, globalMin.y, globalMin.z, globalMax.x, globalMax.y, globalMax.z)
            );
            // A null entity means the class or constructor could not be used. The warning was
            // already logged.
            if (glueEntity != null) {
                level.addFreshEntity(glueEntity);
            }
        }
    }
}

// Honey glue belongs to an optional mod, so its entity is created reflectively.
private static Entity createHoneyGlueEntity(ServerLevel level, AABB bounds) {
    try {
        // The constructor must take a Level and an AABB. Other shapes raise a reflective
        // exception, which is logged.
        Class<?> glueType = Class.forName("dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity");
        Object instance = glueType.getConstructor(Level.class, AABB.class).newInstance(level, bounds);
        if (!(instance instanceof Entity entity)) {
            return null;
        }
        return entity;
    } catch (ReflectiveOperationException exception) {
        AeronauticsStructureToolMod.LOGGER.warn("Failed to restore simulated honey glue", exception);
        return null;
    }
}

private static void refreshCreateKineticsAfterLoad(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    List<KineticBlockEntity> kineticBlockEntities = new ArrayList<>();
    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(level)) {
            String blockEntityTypeId = String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
            // These block entities get a client refresh whether or not they are kinetic.
            if (isAeroUniversalJointBlockEntityId(blockEntityTypeId)
                    || "aeronautics_utility_objects:hydraulic_connection_head".equals(blockEntityTypeId)
                    || "aeronautics_utility_objects:damping_stress_bearing".equals(blockEntityTypeId)) {
                forceBlockEntityClientRefresh(blockEntity);
            }
            if (blockEntity instanceof KineticBlockEntity kineticBlockEntity) {
                kineticBlockEntities.add(kineticBlockEntity);
            }
        }
    }

    // All kinetic block entities are detached from their sources and networks before any is
    // reattached.
    for (KineticBlockEntity kineticBlockEntity : kineticBlockEntities) {
        kineticBlockEntity.removeSource();
        kineticBlockEntity.setNetwork(null);
    }

    // A failure to reattach one block entity is logged and does not stop the others.
    for (KineticBlockEntity kineticBlockEntity : kineticBlockEntities) {
        try {
            kineticBlockEntity.attachKinetics();
            kineticBlockEntity.setChanged();
        } catch (Exception exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "Failed to refresh Create kinetics for {} at {}",
                    kineticBlockEntity.getType(),
                    kineticBlockEntity.getBlockPos(),
                    exception
            );
        }
    }
}

private static void rebuildCreateBeltsAfterLoad(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    // Positions already covered by a rebuilt chain, so each belt chain is initialized once.
    Set<BlockPos> rebuiltSegments = new LinkedHashSet<>();
    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(level)) {
            if (!(blockEntity instanceof BeltBlockEntity belt)) {
                continue;
            }

            BlockPos beltPos = belt.getBlockPos();
            if (rebuiltSegments.contains(beltPos)) {
                continue;
            }

            // Initializes the chain from this segment, then marks every position in that chain as
            // done.
            BeltBlock.initBelt(level, beltPos);
            rebuiltSegments.add(beltPos);
            rebuiltSegments.addAll(BeltBlock.getBeltChain(level, beltPos));
        }
    }
}

private static DriveByWireBlueprintSummary summarizeDriveByWire(List<SavedSubLevelBlueprint> savedSublevels) {
    // Counts the same DriveByWire data as the save-side summary, from the parsed plots.
    DriveByWireBlueprintSummary summary = new DriveByWireBlueprintSummary();
    for (SavedSubLevelBlueprint saved : savedSublevels) {
        summary.include(saved.plotTag());
    }
    return summary;
}

private static void logDriveByWireSupport(
        String phase,
        String blueprintName,
        DriveByWireBlueprintSummary summary
) {
    // Stays silent when no drivebywire block appears in any palette.
    if (!summary.hasAnyDriveByWireBlocks()) {
        return;
    }

    AeronauticsStructureToolMod.LOGGER.info(
            "DriveByWire {} scan for '{}': blocks={}, backupBlocks={}, controllerHubs={}, tweakedControllerHubs={}, backupSnapshots={}",
            phase,
            blueprintName,
            summary.driveByWireBlockCount(),
            summary.backupBlockCount(),
            summary.controllerHubCount(),
            summary.tweakedControllerHubCount(),
            summary.backupSnapshotCount()
    );

    // A backup block or a synthetic snapshot counts as support. A warning follows only when backup
    // blocks exist and no snapshot of either kind was found.
    if (summary.backupBlockCount() > 0 || summary.syntheticSnapshotCount() > 0) {
        if (summary.backupSnapshotCount() <= 0) {
            if (summary.syntheticSnapshotCount() > 0) {
                AeronauticsStructureToolMod.LOGGER.info(
                        "DriveByWire {} info for '{}': no backup-block snapshot was needed because the toolgun captured {} synthetic network snapshot(s).",
                        phase,
                        blueprintName,
                        summary.syntheticSnapshotCount()
                );
            } else {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "DriveByWire {} warning for '{}': network backup block is present but no WireNetwork snapshot was found in blueprint block-entity data. This usually means the saved structure had no same-sublevel cable links, or the backup block could not capture them.",
                        phase,
                        blueprintName
                );
            }
        }
        return;
    }

    // Reached when DriveByWire blocks exist with neither backup blocks nor synthetic snapshots.
    AeronauticsStructureToolMod.LOGGER.warn(
            "DriveByWire {} warning for '{}': found cable-control blocks but no network snapshot was captured. Cable links will not be restored.",
            phase,
            blueprintName
    );
}

private static void logDriveByWireSnapshotDetails(
        String phase,
        String blueprintName,
        CompoundTag plotTag
) {
    // Logs the plot-level snapshot first, then each backup block's own snapshot.
    if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
        logDriveByWireSnapshot(
                phase,
                blueprintName,
                BlockPos.ZERO,
                plotTag.getCompound("AST_DriveByWireWireNetwork")
        );
    }

    forEachPlotBlockEntity(plotTag, blockEntityTag -> {
        if (!"drivebywire:backup_block".equals(blockEntityTag.getString("id"))) {
            return;
        }
        if (!blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
            return;
        }

        logDriveByWireSnapshot(
                phase,
                blueprintName,
                readBlockEntityPos(blockEntityTag),
                blockEntityTag.getCompound("WireNetwork")
        );
    });
}

private static void logDriveByWireSnapshot(
        String phase,
        String blueprintName,
        BlockPos backupBlockPos,
        CompoundTag snapshotTag
) {
    // A null or empty snapshot prints a single line.
    if (snapshotTag == null || snapshotTag.isEmpty()) {
        AeronauticsStructureToolMod.LOGGER.info(
                "DriveByWire {} snapshot for '{}' at {} is empty",
                phase,
                blueprintName,
                backupBlockPos
        );
        return;
    }

    ListTag connections = snapshotTag.getList("Connections", Tag.TAG_COMPOUND);
    AeronauticsStructureToolMod.LOGGER.info(
            "DriveByWire {} snapshot for '{}' at {}: version={}, ownerSubLevel={}, placementResolved={}, connections={}, unsupported={}",
            phase,
            blueprintName,
            backupBlockPos,
            snapshotTag.getInt("SnapshotVersion"),
            snapshotTag.hasUUID("OwnerSubLevel") ? snapshotTag.getUUID("OwnerSubLevel") : "<none>",
            snapshotTag.getBoolean("PlacementResolved"),
            connections.size(),
            snapshotTag.getInt("UnsupportedConnections")
    );

    for (int index = 0; index < connections.size(); index++) {
        CompoundTag connectionTag = connections.getCompound(index);
        // Missing positions or faces print as null.
        BlockPos sourcePos = connectionTag.contains("Source", Tag.TAG_LONG)
                ? BlockPos.of(connectionTag.getLong("Source"))
                : null;
        BlockPos sinkPos = connectionTag.contains("Sink", Tag.TAG_LONG)
                ? BlockPos.of(connectionTag.getLong("Sink"))
                : null;
        Direction sinkFace = connectionTag.contains("Direction", Tag.TAG_BYTE)
                ? Direction.from3DDataValue(connectionTag.getByte("Direction"))
                : null;
        String channel = connectionTag.getString("Channel");
        Object sourceOwner = connectionTag.hasUUID("SourceOwnerSubLevel")
                ? connectionTag.getUUID("SourceOwnerSubLevel")
                : "<none>";
        Object sinkOwner = connectionTag.hasUUID("SinkOwnerSubLevel")
                ? connectionTag.getUUID("SinkOwnerSubLevel")
                : "<none>";

        AeronauticsStructureToolMod.LOGGER.info(
                "DriveByWire {} connection[{}] for '{}': source={} sourceOwner={} channel={} sink={} sinkFace={} sinkOwner={}",
                phase,
                index,
                blueprintName,
                sourcePos,
                sourceOwner,
                channel,
                sinkPos,
                sinkFace,
                sinkOwner
        );
    }
}

private static void refreshOffroadWheelMount(BlockEntity blockEntity) {
    // Reruns the mount's stack-change handler, if it has one, before the client refresh.
    tryInvokeNoArg(blockEntity, "onStackChanged");
    forceBlockEntityClientRefresh(blockEntity);
}

private static void refreshCopycatBlockEntity(BlockEntity blockEntity) {
    // Reruns the copycat's onLoad, so its material is reapplied, before the client refresh.
    tryInvokeNoArg(blockEntity, "onLoad");
    forceBlockEntityClientRefresh(blockEntity);
}

private static void forceBlockEntityClientRefresh(BlockEntity blockEntity) {
    try {
        // Failures here are ignored, so the rest of the refresh still runs.
        blockEntity.requestModelDataUpdate();
    } catch (Throwable ignored) {
    }

    // The copycats interface is tried first, then Create's SmartBlockEntity, then any notifyUpdate
    // on the class. Each later step runs only when the previous one did not return true.
    Object copycatInvoked = invokeInterfaceNoArg(
            blockEntity,
            "com.copycatsplus.copycats.foundation.copycat.ICopycatBlockEntity",
            "notifyUpdate"
    );
    if (!(copycatInvoked instanceof Boolean invoked) || !invoked) {
        Object createInvoked = invokeInterfaceNoArg(
                blockEntity,
                "com.simibubi.create.foundation.blockEntity.SmartBlockEntity",
                "notifyUpdate"
        );
        if (!(createInvoked instanceof Boolean invokedCreate) || !invokedCreate) {
            tryInvokeNoArg(blockEntity, "notifyUpdate");
        }
    }

    blockEntity.setChanged();
    if (blockEntity.getLevel() != null) {
        // Flag 3 notifies neighbors and sends the change to clients, with the same old and new
        // state.
        blockEntity.getLevel().sendBlockUpdated(
                blockEntity.getBlockPos(),
                blockEntity.getBlockState(),
                blockEntity.getBlockState(),
                3
        );
    }
}

private static Object invokeInterfaceNoArg(Object target, String className, String methodName) {
    try {
        Class<?> holderType = Class.forName(className);
        // Returns FALSE when the class is absent, the target is not an instance, or the call
        // fails.
        if (!holderType.isInstance(target)) {
            return Boolean.FALSE;
        }
        Method method = holderType.getMethod(methodName);
        return method.invoke(target);
    } catch (ReflectiveOperationException | LinkageError ignored) {
        return Boolean.FALSE;
    }
}

private static void tryInvokeNoArg(Object target, String methodName) {
    try {
        // The first no-argument method of that name up the class chain is called. Its absence or
        // failure is ignored.
        Method method = findMethod(target.getClass(), methodName, 0);
        if (method != null) {
            method.invoke(target);
        }
    } catch (ReflectiveOperationException ignored) {
    }
}

private static void refreshRopeAttachmentsAfterAlignment(
        ServerLevel level,
        Map<UUID, LoadedSubLevel> loadedSublevels
) {
    // Rope id to its owning holder, and rope id to the holder at its far end. A repeated id keeps
    // the last holder seen.
    Map<UUID, RopeHolderRef> ownerRefs = new LinkedHashMap<>();
    Map<UUID, RopeHolderRef> attachedRefs = new LinkedHashMap<>();

    for (LoadedSubLevel loaded : loadedSublevels.values()) {
        UUID subLevelId = loaded.subLevel().getUniqueId();
        for (BlockEntity blockEntity : loaded.transform().findBlockEntities(level)) {
            if (!(blockEntity instanceof SmartBlockEntity smartBlockEntity)) {
                continue;
            }

            Object behavior = getRopeHolderBehavior(smartBlockEntity);
            // Only attached holders are considered, whether they own the strand or hold its far
            // end.
            if (behavior == null || !invokeBoolean(behavior, "isAttached")) {
                continue;
            }

            if (ropeHolderOwnsRope(behavior)) {
                Object strand = getOwnedRopeStrand(behavior);
                if (strand != null) {
                    UUID ropeId = getRopeUuid(strand);
                    if (ropeId != null) {
                        ownerRefs.put(ropeId, new RopeHolderRef(subLevelId, smartBlockEntity.getBlockPos(), behavior, smartBlockEntity));
                    }
                }
            } else {
                Object strand = getAttachedRopeStrand(behavior);
                if (strand != null) {
                    UUID ropeId = getRopeUuid(strand);
                    if (ropeId != null) {
                        attachedRefs.put(ropeId, new RopeHolderRef(subLevelId, smartBlockEntity.getBlockPos(), behavior, smartBlockEntity));
                    }
                }
            }
        }
    }

    for (Map.Entry<UUID, RopeHolderRef> entry : ownerRefs.entrySet()) {
        UUID ropeId = entry.getKey();
        RopeHolderRef owner = entry.getValue();
        RopeHolderRef attached = attachedRefs.get(ropeId);
        // The strand is read again from the owner's behavior before it is updated.
        Object ownedStrand = getOwnedRopeStrand(owner.behavior());
        if (ownedStrand == null) {
            continue;
        }

        // START is set to the owner's new sublevel and position. END is set only when the far-end
        // holder is also in this load.
        updateRopeAttachment(ownedStrand, level, "START", owner.subLevelId(), owner.blockPos());
        if (attached != null) {
            updateRopeAttachment(ownedStrand, level, "END", attached.subLevelId(), attached.blockPos());
            notifyBlockEntityUpdate(attached.blockEntity());
        }
        notifyBlockEntityUpdate(owner.blockEntity());
    }
}

private static Object getRopeHolderBehavior(SmartBlockEntity smartBlockEntity) {
    try {
        Class<?> behaviorType = Class.forName("dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior");
        // The behavior type token is read from the static TYPE field and passed to the first
        // one-argument getBehaviour.
        Object behaviorTypeToken = behaviorType.getField("TYPE").get(null);
        Method getBehaviour = findMethod(smartBlockEntity.getClass(), "getBehaviour", 1);
        if (getBehaviour == null) {
            return null;
        }
        return getBehaviour.invoke(smartBlockEntity, behaviorTypeToken);
    } catch (ReflectiveOperationException | LinkageError ignored) {
        return null;
    }
}

private static boolean ropeHolderOwnsRope(Object behavior) {
    return invokeBoolean(behavior, "ownsRope");
}

private static Object getOwnedRopeStrand(Object behavior) {
    return invokeObject(behavior, "getOwnedStrand");
}

private static Object getAttachedRopeStrand(Object behavior) {
    return invokeObject(behavior, "getAttachedStrand");
}

private static UUID getRopeUuid(Object strand) {
    // Only a UUID result counts. Anything else gives null, and the holder is then ignored.
    Object uuid = invokeObject(strand, "getUUID");
    return uuid instanceof UUID value ? value : null;
}

private static void updateRopeAttachment(
        Object strand,
        ServerLevel level,
        String attachmentPointName,
        UUID subLevelId,
        BlockPos blockPos
) {
    try {
        Class<?> attachmentPointType = Class.forName("dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint");
        Class<?> attachmentType = Class.forName("dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment");
        // The attachment point enum constant is looked up by name, so only START and END are
        // passed.
        Object attachmentPoint = Enum.valueOf(attachmentPointType.asSubclass(Enum.class), attachmentPointName);
        Object attachment = attachmentType.getConstructor(attachmentPointType, UUID.class, BlockPos.class)
                .newInstance(attachmentPoint, subLevelId, blockPos);
        // Each attachment is built from the runtime sublevel id and the absolute position, then
        // added to the strand.
        Method addAttachment = strand.getClass().getMethod("addAttachment", ServerLevel.class, attachmentPointType, attachmentType);
        addAttachment.invoke(strand, level, attachmentPoint, attachment);
    } catch (ReflectiveOperationException | LinkageError exception) {
        AeronauticsStructureToolMod.LOGGER.warn("Failed to update rope attachment {}", attachmentPointName, exception);
    }
}

private static void notifyBlockEntityUpdate(SmartBlockEntity blockEntity) {
    try {
        // Falls back to setChanged when there is no notifyUpdate or when it fails.
        Method notifyUpdate = findMethod(blockEntity.getClass(), "notifyUpdate", 0);
        if (notifyUpdate != null) {
            notifyUpdate.invoke(blockEntity);
        } else {
            blockEntity.setChanged();
        }
    } catch (ReflectiveOperationException ignored) {
        blockEntity.setChanged();
    }
}

private static Object invokeObject(Object target, String methodName) {
    try {
        // Calls with no arguments resolve to this overload rather than the varargs one. It returns
        // null when the method is missing or throws.
        Method method = findMethod(target.getClass(), methodName, 0);
        return method != null ? method.invoke(target) : null;
    } catch (ReflectiveOperationException ignored) {
        return null;
    }
}

private static Object invokeObject(Object target, String methodName, Object... args) {
    try {
        // Parameter types are taken from the arguments' runtime classes, and a null argument ends
        // in null. Primitive parameters never match these boxed classes.
        Class<?>[] parameterTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes[i] = args[i].getClass();
        }
        Method method = findCompatibleMethod(target.getClass(), methodName, parameterTypes);
        return method != null ? method.invoke(target, args) : null;
    } catch (ReflectiveOperationException | NullPointerException ignored) {
        return null;
    }
}

private static boolean invokeBoolean(Object target, String methodName) {
    // Only a true Boolean counts as true.
    Object result = invokeObject(target, methodName);
    return result instanceof Boolean value && value;
}

private static Method findMethod(Class<?> type, String name, int parameterCount) {
    // Searches the class, then each superclass, for declared methods. The first one with a
    // matching name and parameter count wins.
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
        for (Method method : current.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                // Made accessible, so private and protected methods can be invoked.
                method.setAccessible(true);
                return method;
            }
        }
    }
    return null;
}

private static Method findCompatibleMethod(Class<?> type, String name, Class<?>... parameterTypes) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
        for (Method method : current.getDeclaredMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] candidateParameterTypes = method.getParameterTypes();
            if (candidateParameterTypes.length != parameterTypes.length) {
                continue;
            }
            boolean compatible = true;
            for (int i = 0; i < candidateParameterTypes.length; i++) {
                // A parameter is compatible when its declared type accepts the given type, so
                // subclasses of the declared types also match.
                if (!candidateParameterTypes[i].isAssignableFrom(parameterTypes[i])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                method.setAccessible(true);
                return method;
            }
        }
    }
    return null;
}

private static int remapPlotBlockEntityPositionsForLoad(CompoundTag plotTag, LoadedSubLevel loaded) {
    CompoundTag chunks = plotTag.getCompound("chunks");
    int remapped = 0;

    // Chunk keys in a blueprint are plot-local, so each block entity's chunk is mapped into the
    // new plot while its in-chunk offset is kept.
    for (String key : chunks.getAllKeys()) {
        CompoundTag chunkTag = chunks.getCompound(key);
        ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
        long chunkKey = Long.parseLong(key);
        ChunkPos sourcePlotChunkPos = new ChunkPos(chunkKey);
        // toGlobal on the new plot turns the saved local chunk into that plot's absolute chunk.
        ChunkPos targetPlotChunkPos = loaded.subLevel().getPlot().toGlobal(sourcePlotChunkPos);

        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag blockEntityTag = blockEntities.getCompound(i);
            int localX = Math.floorMod(blockEntityTag.getInt("x"), 16);
            int localZ = Math.floorMod(blockEntityTag.getInt("z"), 16);
            blockEntityTag.putInt("x", targetPlotChunkPos.getMinBlockX() + localX);
            blockEntityTag.putInt("z", targetPlotChunkPos.getMinBlockZ() + localZ);
            remapped++;
        }
    }

    return remapped;
}

static BlockPos toLoadedGlobalBlockPos(LoadedSubLevel loaded, BlockPos localPos) {
    // Uses the transform captured when the sublevel was allocated.
    return loaded.transform().toGlobalBlockPos(localPos);
}

private static double computeSavedPlotAnchorY(SavedSubLevelBlueprint saved) {
    Vector3d plotAnchor = computePlotAnchorFromTag(saved.plotTag(), saved.sourceMinBuildHeight());
    // 128.5 is used when the tag has no chunks. It is the same fallback height
    // computePlotAnchorFromTag gives for chunks without blocks.
    return plotAnchor != null ? plotAnchor.y : 128.5D;
}

private static CompoundTag writeVector(Vector3d vector) {
    CompoundTag tag = new CompoundTag();
    tag.putDouble("x", vector.x);
    tag.putDouble("y", vector.y);
    tag.putDouble("z", vector.z);
    return tag;
}

private record RopeHolderRef(
        UUID subLevelId,
        BlockPos blockPos,
        Object behavior,
        SmartBlockEntity blockEntity
) {
}

    private static Vector3d readVector(final CompoundTag tag, final Vector3d fallback) {
        // An empty tag leaves the fallback untouched. Otherwise the fallback itself is overwritten
        // and returned.
        if (tag.isEmpty()) {
            return fallback;
        }
        return fallback.set(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }

    private static CompoundTag writeQuaternion(final Quaterniond quaternion) {
        final CompoundTag tag = new CompoundTag();
        tag.putDouble("x", quaternion.x);
        tag.putDouble("y", quaternion.y);
        tag.putDouble("z", quaternion.z);
        tag.putDouble("w", quaternion.w);
        return tag;
    }

    private static Quaterniond readQuaternion(final CompoundTag tag, final Quaterniond fallback) {
        // An empty tag resets the fallback to identity rather than keeping its old value.
        if (tag.isEmpty()) {
            return fallback.identity();
        }
        return fallback.set(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getDouble("w"));
    }

    private static ListTag writeDoubleList(final double x, final double y, final double z) {
        final ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    private static Vector3d readVectorFromList(final CompoundTag tag, final String key) {
        // The key must hold a list. A list with fewer than three doubles gives null.
        if (!tag.contains(key, Tag.TAG_LIST)) {
            return null;
        }
        final ListTag list = tag.getList(key, Tag.TAG_DOUBLE);
        if (list.size() < 3) {
            return null;
        }
        return new Vector3d(list.getDouble(0), list.getDouble(1), list.getDouble(2));
    }

    private static BoundingBox toMcBoundingBox(final BoundingBox3ic bounds) {
        // Copies integer bounds into a vanilla BoundingBox, keeping max inclusive.
        return new BoundingBox(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ()
        );
    }

    private static Vector3d computePlotAnchorFromTag(final CompoundTag plotTag, final int sourceMinBuildHeight) {
        final CompoundTag chunks = plotTag.getCompound("chunks");
        // Section keys are indices from the source floor. With a floor of -64 (section -4), key 8
        // starts at y = 64.
        final int sourceMinSection = SectionPos.blockToSectionCoord(sourceMinBuildHeight);
        boolean foundChunk = false;
        boolean foundSolid = false;
        int minChunkX = 0;
        int maxChunkX = 0;
        int minChunkZ = 0;
        int maxChunkZ = 0;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int minZ = 0;
        int maxZ = 0;

        for (final String chunkKey : chunks.getAllKeys()) {
            final CompoundTag chunkTag = chunks.getCompound(chunkKey);
            final long chunkPos = Long.parseLong(chunkKey);
            final int chunkX = ChunkPos.getX(chunkPos);
            final int chunkZ = ChunkPos.getZ(chunkPos);
            final int chunkBaseX = chunkX << 4;
            final int chunkBaseZ = chunkZ << 4;

            if (!foundChunk) {
                minChunkX = chunkX;
                maxChunkX = chunkX;
                minChunkZ = chunkZ;
                maxChunkZ = chunkZ;
                foundChunk = true;
            } else {
                minChunkX = Math.min(minChunkX, chunkX);
                maxChunkX = Math.max(maxChunkX, chunkX);
                minChunkZ = Math.min(minChunkZ, chunkZ);
                maxChunkZ = Math.max(maxChunkZ, chunkZ);
            }

            final CompoundTag sections = chunkTag.getCompound("sections");
            for (final String sectionKey : sections.getAllKeys()) {
                final CompoundTag sectionTag = sections.getCompound(sectionKey);
                final CompoundTag blockStates = sectionTag.getCompound("block_states");
                final ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
                if (palette.isEmpty()) {
                    continue;
                }

                // Marks which palette entries are not air, so each of a section's 4096 blocks is
                // tested only by its palette index.
                final int[] paletteBlocked = new int[palette.size()];
                for (int index = 0; index < palette.size(); index++) {
                    paletteBlocked[index] = isRenderablePaletteEntry(palette.getCompound(index)) ? 1 : 0;
                }

                final long[] data = blockStates.getLongArray("data");
                // Same packing rule as getPaletteIndexAt. A missing data array means every block
                // uses palette entry 0.
                final int bitsPerEntry = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, palette.size() - 1)));
                final int valuesPerLong = Math.max(1, 64 / bitsPerEntry);
                final long mask = (1L << bitsPerEntry) - 1L;
                final int sectionBaseY = (sourceMinSection + Integer.parseInt(sectionKey)) << 4;

                for (int index = 0; index < 4096; index++) {
                    final int paletteIndex;
                    if (data.length == 0) {
                        paletteIndex = 0;
                    } else {
                        final int dataIndex = index / valuesPerLong;
                        final int shift = (index % valuesPerLong) * bitsPerEntry;
                        paletteIndex = dataIndex >= data.length ? 0 : (int) ((data[dataIndex] >>> shift) & mask);
                    }

                    if (paletteIndex < 0 || paletteIndex >= paletteBlocked.length || paletteBlocked[paletteIndex] == 0) {
                        continue;
                    }

                    // Index bits are y, then z, then x, four bits each, which is the same order
                    // getPaletteIndexAt builds.
                    final int localX = index & 15;
                    final int localZ = (index >> 4) & 15;
                    final int localY = (index >> 8) & 15;
                    final int worldX = chunkBaseX + localX;
                    final int worldY = sectionBaseY + localY;
                    final int worldZ = chunkBaseZ + localZ;

                    if (!foundSolid) {
                        minX = worldX;
                        maxX = worldX;
                        minY = worldY;
                        maxY = worldY;
                        minZ = worldZ;
                        maxZ = worldZ;
                        foundSolid = true;
                    } else {
                        minX = Math.min(minX, worldX);
                        maxX = Math.max(maxX, worldX);
                        minY = Math.min(minY, worldY);
                        maxY = Math.max(maxY, worldY);
                        minZ = Math.min(minZ, worldZ);
                        maxZ = Math.max(maxZ, worldZ);
                    }
                }
            }
        }

        if (foundSolid) {
            // Horizontal center of the spanned chunks, vertical center of the renderable blocks.
            final double localCenterX = (minChunkX + maxChunkX + 1.0D) * 8.0D;
            final double localCenterZ = (minChunkZ + maxChunkZ + 1.0D) * 8.0D;
            return new Vector3d(localCenterX, (minY + maxY + 1.0D) * 0.5D, localCenterZ);
        }
        // With chunks but no non-air blocks, y is 128.5. With no chunks at all, the result is
        // null.
        return foundChunk
                ? new Vector3d((minChunkX + maxChunkX + 1.0D) * 8.0D, 128.5D, (minChunkZ + maxChunkZ + 1.0D) * 8.0D)
                : null;
    }

    private static boolean isRenderablePaletteEntry(final CompoundTag paletteEntry) {
        // Air of all three kinds and blank names count as empty. Every other block counts as
        // present.
        if (paletteEntry == null || paletteEntry.isEmpty()) {
            return false;
        }
        final String name = paletteEntry.getString("Name");
        return !name.isBlank()
                && !"minecraft:air".equals(name)
                && !"minecraft:cave_air".equals(name)
                && !"minecraft:void_air".equals(name);
    }

    // Replaces a backup block's saved wire network with its placement-transformed form.
    private static void remapDriveByWireBlockEntity(
            final String blueprintName,
            final SubLevelSchematicSerializationContext placeContext,
            final CompoundTag blockEntityTag
    ) {
        final String id = blockEntityTag.getString("id");
        if (!"drivebywire:backup_block".equals(id) || !blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
            return;
        }

        final CompoundTag savedBackupTag = blockEntityTag.getCompound("WireNetwork");
        final CompoundTag transformedBackupTag = transformDriveByWireSnapshotForPlacement(
                savedBackupTag,
                readBlockEntityPos(blockEntityTag),
                placeContext
        );
        if (transformedBackupTag != null && transformedBackupTag != savedBackupTag) {
            blockEntityTag.put("WireNetwork", transformedBackupTag);
        }
    }

    /**
     * Counters for one blueprint's DriveByWire content. Block counts come from section palettes,
     * so a type that appears in three sections counts three times.
     */
    private static final class DriveByWireBlueprintSummary {
        private int driveByWireBlockCount;
        private int backupBlockCount;
        private int controllerHubCount;
        private int tweakedControllerHubCount;
        private int backupSnapshotCount;
        private int syntheticSnapshotCount;

        void include(final CompoundTag plotTag) {
            // The plot-level snapshot written by this class counts as synthetic. Backup blocks
            // with their own WireNetwork count separately below.
            if (plotTag.contains("AST_DriveByWireWireNetwork", Tag.TAG_COMPOUND)) {
                syntheticSnapshotCount++;
            }

            final CompoundTag chunks = plotTag.getCompound("chunks");
            for (final String chunkTagKey : chunks.getAllKeys()) {
                final CompoundTag chunkTag = chunks.getCompound(chunkTagKey);
                includePaletteBlocks(chunkTag);
                includeBlockEntities(chunkTag);
            }
        }

        private void includePaletteBlocks(final CompoundTag chunkTag) {
            final CompoundTag sections = chunkTag.getCompound("sections");
            for (final String sectionKey : sections.getAllKeys()) {
                final CompoundTag sectionTag = sections.getCompound(sectionKey);
                final CompoundTag blockStates = sectionTag.getCompound("block_states");
                final ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
                for (int index = 0; index < palette.size(); index++) {
                    includeBlockName(palette.getCompound(index).getString("Name"));
                }
            }
        }

        private void includeBlockEntities(final CompoundTag chunkTag) {
            final ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
            for (int index = 0; index < blockEntities.size(); index++) {
                final CompoundTag blockEntityTag = blockEntities.getCompound(index);
                final String id = blockEntityTag.getString("id");
                if ("drivebywire:backup_block".equals(id) && blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
                    backupSnapshotCount++;
                }
            }
        }

        private void includeBlockName(final String blockName) {
            // Only names in the drivebywire namespace are counted. Three of them also have their
            // own counters.
            if (blockName == null || blockName.isBlank() || !blockName.startsWith("drivebywire:")) {
                return;
            }

            driveByWireBlockCount++;
            if ("drivebywire:backup_block".equals(blockName)) {
                backupBlockCount++;
            } else if ("drivebywire:controller_hub".equals(blockName)) {
                controllerHubCount++;
            } else if ("drivebywire:tweaked_controller_hub".equals(blockName)) {
                tweakedControllerHubCount++;
            }
        }

        boolean hasAnyDriveByWireBlocks() {
            return driveByWireBlockCount > 0;
        }

        int driveByWireBlockCount() {
            return driveByWireBlockCount;
        }

        int backupBlockCount() {
            return backupBlockCount;
        }

        int controllerHubCount() {
            return controllerHubCount;
        }

        int tweakedControllerHubCount() {
            return tweakedControllerHubCount;
        }

        int backupSnapshotCount() {
            return backupSnapshotCount;
        }

        int syntheticSnapshotCount() {
            return syntheticSnapshotCount;
        }
    }

    /**
     * The capture-time layout: root blueprint id, root orientation, root rotation point in its own
     * frame, and one entry per sublevel in discovery order.
     */
    record CapturePlan(
            UUID rootBlueprintId,
            Quaterniond rootOrientation,
            Vector3d rootRotationOffset,
            List<CapturedSubLevel> sublevels
    ) {
        /**
         * Linear lookups by runtime id or by blueprint id. Either one returns null when nothing
         * matches.
         */
        CapturedSubLevel findByOriginalId(final UUID originalId) {
            for (final CapturedSubLevel captured : sublevels) {
                if (captured.subLevel().getUniqueId().equals(originalId)) {
                    return captured;
                }
            }
            return null;
        }

        CapturedSubLevel findByBlueprintId(final UUID blueprintId) {
            for (final CapturedSubLevel captured : sublevels) {
                if (captured.blueprintId().equals(blueprintId)) {
                    return captured;
                }
            }
            return null;
        }

        private static CapturePlan create(final ServerSubLevel rootSubLevel, final List<ServerSubLevel> sublevels) {
            final Pose3d rootPose = rootSubLevel.logicalPose();
            final Quaterniond rootOrientation = new Quaterniond(rootPose.orientation());
            // The conjugate inverts the root orientation, assuming it is a unit quaternion. It
            // rotates world vectors into the root's frame.
            final Quaterniond invRootOrientation = new Quaterniond(rootOrientation).conjugate();
            final Vector3d rootRotationData = new Vector3d(rootPose.rotationPoint());
            invRootOrientation.transform(rootRotationData);

            final List<CapturedSubLevel> capturedSubLevels = new ArrayList<>();
            UUID rootBlueprintId = null;
            for (final ServerSubLevel subLevel : sublevels) {
                // Ids are random for each capture, so two captures of the same structure share no
                // blueprint ids.
                final UUID blueprintId = UUID.randomUUID();
                if (subLevel.equals(rootSubLevel)) {
                    rootBlueprintId = blueprintId;
                }

                final Vector3d center = new Vector3d(
                        subLevel.getPlot().getCenterBlock().getX(),
                        subLevel.getPlot().getCenterBlock().getY(),
                        subLevel.getPlot().getCenterBlock().getZ()
                );
                // The sublevel's center is mapped into the world by its own pose, then back into
                // the root's frame by the inverse root pose.
                final Vector3d relativePosition = rootPose.transformPositionInverse(subLevel.logicalPose().transformPosition(center));

                final Vector3d relativeRotationData = new Vector3d(subLevel.logicalPose().rotationPoint());
                invRootOrientation.transform(relativeRotationData);
                // The relative orientation is the inverse root orientation times the sublevel's,
                // so the new root orientation times it gives the placed orientation.
                final Quaterniond relativeOrientation = new Quaterniond(invRootOrientation).mul(subLevel.logicalPose().orientation());

                capturedSubLevels.add(new CapturedSubLevel(
                        blueprintId,
                        subLevel,
                        relativePosition,
                        relativeRotationData,
                        relativeOrientation,
                        null
                ));
            }

            // A fresh random id stands in for the root id when the root is not among the given
            // sublevels.
            return new CapturePlan(
                    rootBlueprintId != null ? rootBlueprintId : UUID.randomUUID(),
                    rootOrientation,
                    rootRotationData,
                    capturedSubLevels
            );
        }
    }

    /**
     * Converts between plot-absolute and plot-local coordinates through the plot's chunk mapping.
     * The chunk range is fixed when the transform is captured.
     */
    static final class PlotBlockTransform {
        private final ServerLevelPlot plot;
        private final ChunkPos plotChunkMin;
        private final ChunkPos plotChunkMax;

        private PlotBlockTransform(
                final ServerLevelPlot plot,
                final ChunkPos plotChunkMin,
                final ChunkPos plotChunkMax
        ) {
            this.plot = plot;
            this.plotChunkMin = plotChunkMin;
            this.plotChunkMax = plotChunkMax;
        }

        static PlotBlockTransform capture(final ServerSubLevel subLevel) {
            final ServerLevelPlot plot = subLevel.getPlot();
            return new PlotBlockTransform(plot, plot.getChunkMin(), plot.getChunkMax());
        }

        /**
         * Tests the chunk range only, so any y and any block in a covered chunk column counts.
         */
        boolean containsPlotAbsolute(final BlockPos pos) {
            final int chunkX = SectionPos.blockToSectionCoord(pos.getX());
            final int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
            return chunkX >= plotChunkMin.x
                    && chunkX <= plotChunkMax.x
                    && chunkZ >= plotChunkMin.z
                    && chunkZ <= plotChunkMax.z;
        }

        /**
         * The chunk is mapped through toLocal and the in-chunk offset and y are kept. If toLocal
         * maps chunk 1280 to 0, then x = 20485 (chunk 1280, offset 5) becomes 5.
         */
        BlockPos toSavedLocalBlockPos(final BlockPos plotAbsolutePos) {
            final ChunkPos plotAbsoluteChunkPos = new ChunkPos(plotAbsolutePos);
            final ChunkPos localChunkPos = this.plot.toLocal(plotAbsoluteChunkPos);

            final int insideBlockX = Math.floorMod(plotAbsolutePos.getX(), 16);
            final int insideBlockZ = Math.floorMod(plotAbsolutePos.getZ(), 16);

            return new BlockPos((localChunkPos.x << 4) + insideBlockX, plotAbsolutePos.getY(), (localChunkPos.z << 4) + insideBlockZ);
        }

        /**
         * The exact inverse of toSavedLocalBlockPos, through toGlobal.
         */
        BlockPos toGlobalBlockPos(final BlockPos localPos) {
            final ChunkPos localChunkPos = new ChunkPos(localPos);

            final int insideBlockX = Math.floorMod(localPos.getX(), 16);
            final int insideBlockZ = Math.floorMod(localPos.getZ(), 16);

            final ChunkPos globalChunkPos = this.plot.toGlobal(localChunkPos);

            return new BlockPos((globalChunkPos.x << 4) + insideBlockX, localPos.getY(), (globalChunkPos.z << 4) + insideBlockZ);
        }

        /**
         * Like the block version, but the fractional offset within the chunk is kept, so entity
         * boxes keep sub-block precision.
         */
        Vector3d toSavedLocalPosition(final Vector3d absolutePos) {
            final BlockPos posOnly = new BlockPos(Mth.floor(absolutePos.x), 0, Mth.floor(absolutePos.z));
            final ChunkPos plotAbsoluteChunkPos = new ChunkPos(posOnly);
            final ChunkPos localChunkPos = this.plot.toLocal(plotAbsoluteChunkPos);

            final double insideBlockX = absolutePos.x - plotAbsoluteChunkPos.getMinBlockX();
            final double insideBlockZ = absolutePos.z - plotAbsoluteChunkPos.getMinBlockZ();

            return new Vector3d((localChunkPos.x << 4) + insideBlockX, absolutePos.y, (localChunkPos.z << 4) + insideBlockZ);
        }

        Vector3d toGlobalPosition(final Vector3d localPos) {
            final BlockPos posOnly = new BlockPos(Mth.floor(localPos.x), 0, Mth.floor(localPos.z));
            final ChunkPos localChunkPos = new ChunkPos(posOnly);

            final double insideBlockX = localPos.x - localChunkPos.getMinBlockX();
            final double insideBlockZ = localPos.z - localChunkPos.getMinBlockZ();

            final ChunkPos globalChunkPos = this.plot.toGlobal(localChunkPos);

            return new Vector3d(globalChunkPos.getMinBlockX() + insideBlockX, localPos.y, globalChunkPos.getMinBlockZ() + insideBlockZ);
        }

        List<Entity> findEntities(final ServerLevel level) {
            final List<Entity> entities = new ArrayList<>();
            final AABB searchBox = plotBounds();
            // Walks every entity in the level and keeps live ones whose box intersects the plot
            // bounds, so the cost grows with the level's entity count.
            for (final var entityAccess : level.getEntities().getAll()) {
                if (entityAccess instanceof Entity entity && entity.isAlive() && entity.getBoundingBox().intersects(searchBox)) {
                    entities.add(entity);
                }
            }
            return entities;
        }

        AABB plotBounds() {
            final BoundingBox mcBounds = SubLevelFileStore.toMcBoundingBox(new BoundingBox3i(this.plot.getBoundingBox()));
            // Max bounds are inclusive block coordinates, so 1 is added to cover the far blocks
            // fully.
            return new AABB(
                    mcBounds.minX(),
                    mcBounds.minY(),
                    mcBounds.minZ(),
                    mcBounds.maxX() + 1.0D,
                    mcBounds.maxY() + 1.0D,
                    mcBounds.maxZ() + 1.0D
            );
        }

        List<BlockEntity> findBlockEntities(final ServerLevel level) {
            final List<BlockEntity> blockEntities = new ArrayList<>();
            for (int chunkX = plotChunkMin.x; chunkX <= plotChunkMax.x; chunkX++) {
                for (int chunkZ = plotChunkMin.z; chunkZ <= plotChunkMax.z; chunkZ++) {
                    // Every chunk column in the plot's range is fetched, then only block entities
                    // inside the range are kept.
                    final LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                    for (final var entry : chunk.getBlockEntities().entrySet()) {
                        if (containsPlotAbsolute(entry.getKey())) {
                            blockEntities.add(entry.getValue());
                        }
                    }
                }
            }
            return blockEntities;
        }
    }
}
