package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {

    record LoadedSubLevel(SavedSubLevelBlueprint saved, ServerSubLevel subLevel, PlotBlockTransform transform,
            Vector3d placementAnchor) {
    }

    record CapturedSubLevel(UUID blueprintId, ServerSubLevel subLevel, Vector3d relativePosition,
            Vector3d relativeRotationOffset, Quaterniond relativeOrientation, Vector3d localAnchor) {
    }

    private static void logLoadedBlockEntities(String phase, String safeName, LoadedSubLevel loaded) {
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
                tag.contains("first_local", 10) ? formatVector(readVector(tag.getCompound("first_local"), new Vector3d())) : "<none>",
                tag.contains("second_local", 10) ? formatVector(readVector(tag.getCompound("second_local"), new Vector3d())) : "<none>",
                tag.contains("relative_orientation", 10)
                        ? formatQuaternion(readQuaternion(tag.getCompound("relative_orientation"), new Quaterniond()))
                        : "<none>",
                tag.contains("first_axis_local", 10) ? formatVector(readVector(tag.getCompound("first_axis_local"), new Vector3d())) : "<none>",
                tag.contains("second_axis_local", 10) ? formatVector(readVector(tag.getCompound("second_axis_local"), new Vector3d())) : "<none>");
    }

    private static String formatPlotBoundsFromTag(CompoundTag plotTag) {
        // -64 is passed as the min build height when computing the anchor for this log text.
        Vector3d anchor = computePlotAnchorFromTag(plotTag, -64);
        return anchor == null
                ? "<none>"
                : "anchor=" + formatVector(anchor);
    }

    private static String describeCopycatMaterial(CompoundTag blockEntityTag) {
        // The capitalised key is checked before the lowercase one. When both exist, the
        // capitalised one is reported.
        if (blockEntityTag.contains("Material", 10)) {
            return blockEntityTag.getCompound("Material").toString();
        }
        if (blockEntityTag.contains("material", 10)) {
            return blockEntityTag.getCompound("material").toString();
        }
        return "<none>";
    }

    /**
     * Moves the pose by translation only, so the chosen local anchor, or the plot center block
     * when none is given, lands on the world anchor. Rotation is left unchanged.
     */
    private static void alignSubLevelPositionToAnchor(ServerSubLevel subLevel, Vector3d anchor, Vector3d localAnchor) {
        BlockPos centerBlock = subLevel.getPlot().getCenterBlock();
        Vector3d transformedCenter = subLevel.logicalPose().transformPosition(new Vector3d(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ()));
        Vector3d transformedLocalAnchor = localAnchor == null
                ? null
                : subLevel.logicalPose().transformPosition(new Vector3d(localAnchor), new Vector3d());
        // A null local anchor falls back to the plot center block, matching
        // computeAlignmentWorldAnchor.
        Vector3d currentAnchorWorld = transformedLocalAnchor != null ? transformedLocalAnchor : transformedCenter;
        Vector3d translation = new Vector3d(anchor).sub(currentAnchorWorld);
        subLevel.logicalPose().position().add(translation);
    }

    private static Vector3d computeAlignmentWorldAnchor(ServerSubLevel subLevel, Vector3d localAnchor) {
        if (localAnchor != null) {
            return subLevel.logicalPose().transformPosition(new Vector3d(localAnchor), new Vector3d());
        }

        BlockPos centerBlock = subLevel.getPlot().getCenterBlock();
        return subLevel.logicalPose().transformPosition(new Vector3d(centerBlock.getX(), centerBlock.getY(), centerBlock.getZ()), new Vector3d());
    }

    private static void sanitizePlotTagForLoad(ServerLevel level, CompoundTag plotTag, int sourceMinBuildHeight) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        // A plot without chunk data is left unchanged.
        if (chunks.isEmpty()) {
            return;
        }

        // Section indices are shifted from the saving level's minimum build height to this level's.
        int targetMinSection = SectionPos.blockToSectionCoord(level.getMinBuildHeight());
        int sourceMinSection = SectionPos.blockToSectionCoord(sourceMinBuildHeight);
        // A positive shift moves sections up. If the source min height is -64 (section -4) and the
        // target is 0 (section 0), the shift is -4, so saved index 4 becomes 0.
        int sectionIndexShift = sourceMinSection - targetMinSection;

        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);

            // Height maps and generation data from the source world are removed, presumably so the
            // loading level recomputes them.
            chunkTag.remove("Heightmaps");
            chunkTag.remove("heightmaps");
            chunkTag.remove("below_zero_retrogen");
            chunkTag.remove("blending_data");

            CompoundTag sections = chunkTag.getCompound("sections");
            if (sections.isEmpty()) {
                chunkTag.putInt("yPos", targetMinSection);
                continue;
            }

            CompoundTag remappedSections = new CompoundTag();
            int minSectionIndex = Integer.MAX_VALUE;
            // Keys that are not integers are kept unchanged. Only numeric section indices are
            // remapped.
            for (String sectionKey : sections.getAllKeys()) {
                CompoundTag sectionTag = sections.getCompound(sectionKey);
                int savedSectionIndex;
                try {
                    savedSectionIndex = Integer.parseInt(sectionKey);
                } catch (NumberFormatException ignored) {
                    remappedSections.put(sectionKey, sectionTag);
                    continue;
                }

                int remappedSectionIndex = savedSectionIndex + sectionIndexShift;
                // Sections that fall outside the target level's section range after shifting are
                // dropped.
                if (remappedSectionIndex < 0 || remappedSectionIndex >= level.getSectionsCount()) {
                    continue;
                }

                remappedSections.put(String.valueOf(remappedSectionIndex), sectionTag);
                minSectionIndex = Math.min(minSectionIndex, remappedSectionIndex);
            }

            // If every section was dropped, the original sections tag is left in place and not
            // replaced by an empty one.
            if (!remappedSections.isEmpty()) {
                chunkTag.put("sections", remappedSections);
            }

            // yPos becomes the lowest remapped index, or the target's min section when none was
            // remapped.
            chunkTag.putInt("yPos", minSectionIndex == Integer.MAX_VALUE ? targetMinSection : minSectionIndex);
        }
    }

    private static int localizePlotBlockEntityPositions(CompoundTag plotTag) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        int count = 0;

        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);
            ListTag blockEntities = chunkTag.getList("block_entities", 10);
            // Chunk keys must be packed ChunkPos longs written as decimal; any other key throws
            // NumberFormatException here.
            long packedChunkPos = Long.parseLong(key);
            int localChunkX = ChunkPos.getX(packedChunkPos);
            int localChunkZ = ChunkPos.getZ(packedChunkPos);

            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag blockEntityTag = blockEntities.getCompound(i);
                // Transient network and speed fields are stripped before positions are rewritten,
                // so every counted entry is cleaned too.
                stripTransientBlockEntityData(blockEntityTag);
                // Only x and z are rebased onto the chunk key's coordinates. y is kept. For chunk
                // x 2 and saved x 1037, floorMod gives 13, and the new x is 32+13 = 45.
                int localBlockX = Math.floorMod(blockEntityTag.getInt("x"), 16);
                int localBlockZ = Math.floorMod(blockEntityTag.getInt("z"), 16);
                blockEntityTag.putInt("x", (localChunkX << 4) + localBlockX);
                blockEntityTag.putInt("z", (localChunkZ << 4) + localBlockZ);
                count += 1;
            }
        }

        return count;
    }

    private static void stripTransientBlockEntityData(CompoundTag blockEntityTag) {
        blockEntityTag.remove("Network");
        blockEntityTag.remove("Source");
        blockEntityTag.remove("Speed");
        blockEntityTag.remove("NeedsSpeedUpdate");
        blockEntityTag.remove("network");
        blockEntityTag.remove("source");
        blockEntityTag.remove("speed");
    }

    private static void sanitizeKnownMismatchedBlockEntities(CompoundTag plotTag, String phase) {
        CompoundTag chunks = plotTag.getCompound("chunks");

        for (String key : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(key);
            ListTag blockEntities = chunkTag.getList("block_entities", 10);

            // Iterates backwards so removing entry i does not shift entries still to be checked.
            for (int i = blockEntities.size() - 1; i >= 0; i--) {
                CompoundTag blockEntityTag = blockEntities.getCompound(i);
                if (!"create:redstone_link".equals(blockEntityTag.getString("id"))) {
                    continue;
                }

                // A block entity is removed only when the redstone-link data sits on the vehicle
                // link block. The same id on any other block is kept.
                String blockName = getPlotBlockNameAt(chunkTag, blockEntityTag);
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

    /**
     * Returns an empty string when the section, palette or index cannot be resolved, so callers
     * see no match.
     */
    private static String getPlotBlockNameAt(CompoundTag chunkTag, CompoundTag blockEntityTag) {
        CompoundTag sections = chunkTag.getCompound("sections");
        if (sections.isEmpty()) {
            return "";
        }

        int y = blockEntityTag.getInt("y");
        // Section keys are looked up by block y, so this must run after section indices match the
        // chunk's own coordinates.
        CompoundTag sectionTag = sections.getCompound(String.valueOf(SectionPos.blockToSectionCoord(y)));
        if (sectionTag.isEmpty()) {
            return "";
        }

        CompoundTag blockStates = sectionTag.getCompound("block_states");
        ListTag palette = blockStates.getList("palette", 10);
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
        // A single-entry palette or a section without packed data means every block uses entry 0.
        if (paletteSize <= 1 || !blockStates.contains("data", 12)) {
            return 0;
        }

        int localX = Math.floorMod(blockEntityTag.getInt("x"), 16);
        int localY = Math.floorMod(blockEntityTag.getInt("y"), 16);
        int localZ = Math.floorMod(blockEntityTag.getInt("z"), 16);
        // Index order is y, then z, then x, 4 bits each; for x=3, y=18, z=5 the local values are
        // 3, 2 and 5, giving (2<<8)|(5<<4)|3 = 595.
        int blockIndex = (localY << 8) | (localZ << 4) | localX;
        // Bit width is at least 4 and otherwise just wide enough for paletteSize-1; a palette of
        // 17 entries needs 5 bits, and 300 entries need 9.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, paletteSize - 1)));
        long mask = (1L << bits) - 1L;
        long[] data = blockStates.getLongArray("data");
        // Entries are packed whole into each long; leftover high bits are padding.
        int valuesPerLong = 64 / bits;
        // With 5 bits, 12 entries fit per long, so block 595 sits in long 49 at bit offset 7*5 =
        // 35.
        int arrayIndex = blockIndex / valuesPerLong;
        int bitIndex = (blockIndex % valuesPerLong) * bits;
        // A data array too short for the index yields palette entry 0 instead of throwing.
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
            // Only live block entities that are instances of the Synaxis network class get
            // touched. The type is checked by name, so the library need not be present.
            if (blockEntity == null || !isInstanceOf(blockEntity, "com.verr1.synaxis.foundation.blockentity.NetworkBlockEntity")) {
                return;
            }

            blockEntityTag.remove("synaxis_state");
            blockEntityTag.remove("synaxis_redstone");
            blockEntityTag.remove("synaxis_companion_blueprint");

            // Stateful keys are removed first, then the block entity's writeSafe may write its own
            // data into the same tag. Reflection failures are logged and the removals still stand.
            try {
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

    /**
     * Id-specific remapping runs first. Rope remapping is applied to every block entity regardless
     * of id.
     */
    private static void remapSpecialBlockEntityDataForSave(CompoundTag plotTag, CapturePlan plan, CapturedSubLevel currentSubLevel) {
        forEachPlotBlockEntity(plotTag, blockEntityTag -> {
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

            remapRopeTagForSave(blockEntityTag, plan, currentSubLevel);
        });
    }

    private static void captureSynaxisControllerWiresForSave(ServerLevel level, CompoundTag plotTag, CapturePlan plan, ServerSubLevel currentSubLevel) {
        try {
            Class<?> managerClass = Class.forName("com.verr1.synaxis.foundation.controllerwire.ControllerWireNetworkManager");
            Object manager = managerClass.getMethod("get", Level.class).invoke(null, level);
            Object connectionsValue = managerClass.getMethod("connections").invoke(manager);
            // Any return value other than a non-empty list means there is nothing to record.
            if (!(connectionsValue instanceof List<?> connections) || connections.isEmpty()) {
                return;
            }

            ListTag entries = new ListTag();
            for (Object connection : connections) {
                if (connection == null) {
                    continue;
                }

                java.lang.reflect.Method sourceMethod = connection.getClass().getMethod("source");
                java.lang.reflect.Method sinkMethod = connection.getClass().getMethod("sink");
                java.lang.reflect.Method channelMethod = connection.getClass().getMethod("channel");
                java.lang.reflect.Method directionMethod = connection.getClass().getMethod("direction");

                Object sourceValue = sourceMethod.invoke(connection);
                Object sinkValue = sinkMethod.invoke(connection);
                Object channelValue = channelMethod.invoke(connection);
                Object directionValue = directionMethod.invoke(connection);
                // Connections with unexpected field types are skipped, not treated as errors.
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

                // Both ends must fall inside captured sublevels. Positions are saved local to each
                // end's own plot, with blueprint ids replacing live ids.
                CapturedSubLevel sourceSubLevel = findCapturedSubLevelByWorldPos(plan, sourcePos);
                CapturedSubLevel sinkSubLevel = findCapturedSubLevelByWorldPos(plan, sinkPos);
                if (sourceSubLevel == null || sinkSubLevel == null) {
                    continue;
                }

                CompoundTag entryTag = new CompoundTag();
                entryTag.putUUID("source_sublevel", sourceSubLevel.blueprintId());
                entryTag.put("source_pos", NbtUtils.writeBlockPos(PlotBlockTransform.capture(sourceSubLevel.subLevel()).toSavedLocalBlockPos(sourcePos)));
                entryTag.putUUID("sink_sublevel", sinkSubLevel.blueprintId());
                entryTag.put("sink_pos", NbtUtils.writeBlockPos(PlotBlockTransform.capture(sinkSubLevel.subLevel()).toSavedLocalBlockPos(sinkPos)));
                entryTag.putString("Channel", channel);
                entryTag.putString("Direction", direction.getName());
                entries.add(entryTag);
            }

            // The manifest key is written only when at least one wire was recorded, so an absent
            // key means no wires.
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
        // Only companion block entities inside the current sublevel's plot are scanned. Each joint
        // is stored once, under its owner.
        PlotBlockTransform ownerTransform = PlotBlockTransform.capture(currentSubLevel.subLevel());
        for (BlockEntity blockEntity : ownerTransform.findBlockEntities(level)) {
            if (!isInstanceOf(blockEntity, "com.verr1.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity")) {
                continue;
            }

            try {
                if (!readBooleanNoArg(blockEntity, "hasConnectionIntent")) {
                    continue;
                }

                Object targetValue = invokeObject(blockEntity, "connectionTarget");
                Object directionValue = invokeObject(blockEntity, "companionDirection");
                Object alignmentValue = invokeObject(blockEntity, "companionAlignmentDirection");
                Object expectedValue = invokeObject(blockEntity, "expectedCompanionUuid");
                if (!(targetValue instanceof BlockPos targetPos)
                        || !(directionValue instanceof Direction direction)
                        || !(alignmentValue instanceof Direction alignmentDirection)) {
                    continue;
                }

                CapturedSubLevel targetSubLevel = findCapturedSubLevelByWorldPos(plan, targetPos);
                if (targetSubLevel == null) {
                    continue;
                }

                // An expected companion outside the captured set makes the joint unrecreatable.
                UUID expectedBlueprintId = null;
                // An empty Optional or a non-Optional value leaves the expected id unset, and the
                // joint is still saved without it.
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

        if (!entries.isEmpty()) {
            CompoundTag manifestTag = new CompoundTag();
            manifestTag.put("entries", entries);
            plotTag.put("AST_SynaxisCompanionJoints", manifestTag);
        }
    }

}
