package com.zensalio.aeronauticsstructuretool;

import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {
    record CapturedSubLevel(
            UUID blueprintId,
            ServerSubLevel subLevel,
            Vector3d relativePosition,
            Vector3d relativeRotationOffset,
            Quaterniond relativeOrientation,
            Vector3d localAnchor
    ) {
    }

    record LoadedSubLevel(SavedSubLevelBlueprint saved, ServerSubLevel subLevel, PlotBlockTransform transform, Vector3d placementAnchor) {
    }

    /**
     * Rewrites a world-space link position into the blueprint-local space of the captured
     * sub-level that contains it, and records that sub-level's blueprint id under sublevelIdKey.
     * If the position is absent, unreadable or outside every captured sub-level, both keys are
     * removed, so no saved link points at a world position.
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

    /**
     * Reverse of the save remap. The stored position is local to the sub-level named by
     * sublevelIdKey, or to currentSubLevel when no id is stored. An id with no loaded sub-level
     * drops the link entirely. The id key is always removed afterwards, because the loaded
     * position is global.
     */
    private static void remapLinkedBlockPosTagForLoad(
            CompoundTag blockEntityTag,
            String posKey,
            String sublevelIdKey,
            Map<UUID, LoadedSubLevel> loadedSublevels,
            LoadedSubLevel currentSubLevel
    ) {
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

        blockEntityTag.putLong(posKey, toLoadedGlobalBlockPos(mappedSubLevel, linkedLocalPos).asLong());
        blockEntityTag.remove(sublevelIdKey);
    }

    private static BlockPos readBlockEntityPos(CompoundTag blockEntityTag) {
        return new BlockPos(
                blockEntityTag.getInt("x"),
                blockEntityTag.getInt("y"),
                blockEntityTag.getInt("z")
        );
    }

    /**
     * Accepts a position stored as a compound, an int array of at least three values (x, y, z), or
     * a packed long. An int array shorter than three, or any other tag type, falls through to the
     * standard reader, and a failure there returns null.
     */
    private static BlockPos readFlexibleBlockPos(CompoundTag tag, String key) {
        if (!tag.contains(key)) {
            return null;
        }
        Tag rawTag = tag.get(key);
        if (rawTag instanceof CompoundTag) {
            return NbtUtils.readBlockPos(tag, key).orElse(null);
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

    /**
     * Calls an optional DriveByWire class by name, so this compiles and runs without that mod
     * present. A missing class, a missing method or a linkage failure is logged, and the snapshot
     * passes through unchanged. A call that returns anything but a CompoundTag also yields the
     * original snapshot.
     */
    private static CompoundTag transformDriveByWireSnapshotForPlacement(
            CompoundTag snapshotTag,
            BlockPos blockPos,
            SubLevelSchematicSerializationContext placeContext
    ) {
        try {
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

    /**
     * Only strands owned by this block entity are remapped, so a strand shared by two rope ends is
     * converted once. Points are made local to the root sub-level. Each attachment is made local
     * to its own sub-level.
     */
    private static void remapRopeTagForSave(
            CompoundTag blockEntityTag,
            CapturePlan plan,
            CapturedSubLevel currentSubLevel
    ) {
        if (!blockEntityTag.getBoolean("OwnStrand") || !blockEntityTag.contains("Strand", CompoundTag.TAG_COMPOUND)) {
            return;
        }

        CompoundTag strandTag = blockEntityTag.getCompound("Strand");
        remapRopePointsForSave(strandTag, plan);

        ListTag attachments = strandTag.getList("attachments", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag attachmentTag = attachments.getCompound(i);
            remapRopeAttachmentForSave(attachmentTag, plan, currentSubLevel);
        }
    }

    /**
     * Mirror of the save path. Points go through the root placement pose and attachments through
     * their own loaded sub-levels. The order must match the save path, or points get transformed
     * twice or not at all.
     */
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
        remapRopePointsForLoad(strandTag, rootPlacementPose);

        ListTag attachments = strandTag.getList("attachments", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag attachmentTag = attachments.getCompound(i);
            remapRopeAttachmentForLoad(attachmentTag, loadedSublevels, currentSubLevel);
        }
    }

    /**
     * The subLevelID is kept as a string here, unlike the UUID tags elsewhere. An unparsable or
     * unknown id is removed, and the position then falls back to currentSubLevel's transform. A
     * missing blockAttachment leaves the tag untouched.
     */
    private static void remapRopeAttachmentForSave(
            CompoundTag attachmentTag,
            CapturePlan plan,
            CapturedSubLevel currentSubLevel
    ) {
        BlockPos attachmentPos = NbtUtils.readBlockPos(attachmentTag, "blockAttachment").orElse(null);
        if (attachmentPos == null) {
            return;
        }

        CapturedSubLevel mappedSubLevel = currentSubLevel;
        String rawSubLevelId = attachmentTag.getString("subLevelID");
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

    /**
     * On load, a blueprint id is replaced by the live sub-level's unique id. Unknown or malformed
     * ids are dropped, and the position is resolved against currentSubLevel.
     */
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

    /**
     * Rope points are free world-space vectors, not block positions, so they are stored relative
     * to the root sub-level's logical pose. If the plan has no root, the points are left in world
     * space unchanged. Entries that are not lists are dropped from the rewritten list.
     */
    private static void remapRopePointsForSave(CompoundTag strandTag, CapturePlan plan) {
        if (!strandTag.contains("points", CompoundTag.TAG_LIST)) {
            return;
        }

        CapturedSubLevel rootSubLevel = plan.findByBlueprintId(plan.rootBlueprintId());
        if (rootSubLevel == null) {
            return;
        }

        Pose3d rootPose = rootSubLevel.subLevel().logicalPose();
        ListTag points = strandTag.getList("points", CompoundTag.TAG_LIST);
        ListTag remappedPoints = new ListTag();
        for (Tag pointTag : points) {
            if (!(pointTag instanceof ListTag pointValues)) {
                continue;
            }
            Vector3d worldPoint = readVectorList(pointValues);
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

    /**
     * Missing components default to 0.0. For example, a two-element list [1.5, 2.0] reads as (1.5,
     * 2.0, 0.0).
     */
    private static Vector3d readVectorList(ListTag pointValues) {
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

    /**
     * The bearing holds its child's id plus the plate position in the child's space. The tag is
     * left unchanged when the child was not captured, so the link keeps its original world id.
     */
    private static void remapSwivelBearingTagForSave(
            CompoundTag blockEntityTag,
            CapturePlan plan
    ) {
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
        blockEntityTag.putUUID("SubLevelID", childMapping.blueprintId());
        blockEntityTag.put("SwivelPlate", NbtUtils.writeBlockPos(childTransform.toSavedLocalBlockPos(platePos)));
    }

    /**
     * Same rule as the bearing, applied from the plate's side, pointing at its parent sub-level.
     */
    private static void remapSwivelPlateTagForSave(
            CompoundTag blockEntityTag,
            CapturePlan plan
    ) {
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

    /**
     * Leaves the tag unchanged when the parent was not loaded. The link then keeps its blueprint
     * id.
     */
    private static void remapSwivelPlateTagForLoad(
            CompoundTag blockEntityTag,
            Map<UUID, LoadedSubLevel> loadedSublevels
    ) {
        if (!blockEntityTag.contains("ParentPos") || !blockEntityTag.hasUUID("ParentSubLevelId")) {
            return;
        }

        UUID blueprintParentId = blockEntityTag.getUUID("ParentSubLevelId");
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

    /**
     * Visits every block entity compound in every chunk of a plot tag. Missing "chunks" or
     * "block_entities" entries read as empty, so the consumer is simply not called.
     */
    private static void forEachPlotBlockEntity(CompoundTag plotTag, Consumer<CompoundTag> consumer) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);
            ListTag blockEntities = chunkTag.getList("block_entities", CompoundTag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                consumer.accept(blockEntities.getCompound(i));
            }
        }
    }

    /**
     * Runs after placement so moved block entities can re-resolve their links. The swivel link
     * method is found reflectively, and a reflection failure is logged, not thrown. A swivel link
     * is not a wheel mount or a copycat, so it also reaches the copycat id check and is skipped
     * there.
     */
    private static void repairKnownCrossSublevelLinks(
            ServerLevel level,
            PlotBlockTransform transform
    ) {
        for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
            String blockEntityId = String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
            if ("simulated:swivel_bearing_link_block".equals(blockEntityId)) {
                try {
                    blockEntity.getClass().getMethod("fixParentLinkingWhenMoved").invoke(blockEntity);
                } catch (ReflectiveOperationException exception) {
                    AeronauticsStructureToolMod.LOGGER.warn("Failed to repair swivel plate link for {}", blockEntity.getBlockPos(), exception);
                }
            }
            if ("offroad:wheel_mount".equals(blockEntityId)) {
                refreshOffroadWheelMount(blockEntity);
                continue;
            }

            // Matches Create's own copycat and any block entity id in the copycats namespace.
            if (!"create:copycat".equals(blockEntityId) && !blockEntityId.startsWith("copycats:")) {
                continue;
            }

            refreshCopycatBlockEntity(blockEntity);
        }
    }

    /**
     * Glue entities are not stored in block data, so their boxes are saved separately, with both
     * corners made local. The key is written only when at least one glue entity exists. The read
     * side treats an absent key as no glue.
     */
    private static void captureSuperGlueForSave(ServerLevel level, PlotBlockTransform transform, CompoundTag plotTag) {
        ListTag glueEntries = new ListTag();
        for (Entity entity : transform.findEntities(level)) {
            if (!(entity instanceof SuperGlueEntity glueEntity)) {
                continue;
            }
            AABB box = glueEntity.getBoundingBox();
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


    /**
     * Honey glue is matched by registry id instead of by class, so no compile-time type is needed.
     * Corners are stored as From and To double lists.
     */
    private static void captureHoneyGlueForSave(ServerLevel level, PlotBlockTransform transform, CompoundTag plotTag) {
        ListTag glueEntries = new ListTag();
        for (Entity entity : transform.findEntities(level)) {
            if (!"simulated:honey_glue".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))) {
                continue;
            }
            AABB box = entity.getBoundingBox();
            Vector3d localMin = transform.toSavedLocalPosition(new Vector3d(box.minX, box.minY, box.minZ));
            Vector3d localMax = transform.toSavedLocalPosition(new Vector3d(box.maxX, box.maxY, box.maxZ));
            CompoundTag glueTag = new CompoundTag();
            glueTag.put("From", writeDoubleList(localMin.x, localMin.y, localMin.z));
            glueTag.put("To", writeDoubleList(localMax.x, localMax.y, localMax.z));
            glueEntries.add(glueTag);
        }
        if (!glueEntries.isEmpty()) {
            plotTag.put("AST_SimulatedHoneyGlue", glueEntries);
        }
    }

    /**
     * Returns copies, so later changes to the returned tags cannot alter the source blueprint tag.
     * A missing plot or glue list gives an empty immutable list.
     */
    private static List<CompoundTag> readSuperGlueBlueprintData(CompoundTag sublevelTag) {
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

    /**
     * Each glue box is rebuilt from its own sub-level's transform and spawned as a new entity.
     * This must run after every sub-level is placed, since the transforms come from the loaded
     * map.
     */
    private static void restoreSuperGlueAfterLoad(ServerLevel level, Map<UUID, LoadedSubLevel> loadedSublevels) {
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            for (CompoundTag glueTag : loaded.saved().superGlueEntries()) {
                AABB localBox = SuperGlueEntity.readBoundingBox(glueTag);
                Vector3d globalMin = loaded.transform().toGlobalPosition(new Vector3d(localBox.minX, localBox.minY, localBox.minZ));
                Vector3d globalMax = loaded.transform().toGlobalPosition(new Vector3d(localBox.maxX, localBox.maxY, localBox.maxZ));
                level.addFreshEntity(new SuperGlueEntity(level, new AABB(globalMin.x, globalMin.y, globalMin.z, globalMax.x, globalMax.y, globalMax.z)));
            }
        }
    }
}
