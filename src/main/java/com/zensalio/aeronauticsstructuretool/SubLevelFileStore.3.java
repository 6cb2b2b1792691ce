package com.zensalio.aeronauticsstructuretool;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.Function;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {
    record SavedSubLevelBlueprint(
        UUID blueprintId,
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
        List<CompoundTag> honeyGlueEntries
    ) {
    }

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

    private static List<ServerSubLevel> findToolgunConstraintConnections(
        final ServerSubLevel current,
        final Map<UUID, ServerSubLevel> allSublevels
    ) {
        // LinkedHashSet removes duplicates when several constraints join the same pair while
        // keeping first-seen order, so the returned list is stable across runs.
        final LinkedHashSet<ServerSubLevel> results = new LinkedHashSet<>();

        // Each tracked constraint names two sub-levels; whichever id is not the current one is
        // taken as the neighbour, so the constraint may store the current sub-level in either
        // slot.
        for (ToolgunConstraintTracker.TrackedConstraint constraint : ToolgunConstraintTracker.getConstraintsForSubLevel(current.getUniqueId())) {
            final UUID otherId = current.getUniqueId().equals(constraint.firstSubLevelId())
                ? constraint.secondSubLevelId()
                : constraint.firstSubLevelId();

            final ServerSubLevel other = allSublevels.get(otherId);
            // A constraint whose both ends are the current sub-level maps back to itself, so the
            // equality check keeps a sub-level out of its own neighbour list; ids with no live
            // sub-level in the map are dropped.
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

        // Two sources of links are merged per block entity: live actor dependencies, and sub-level
        // ids found anywhere in its saved tag.
        for (BlockEntity blockEntity : transform.findBlockEntities(level)) {
            final String blockEntityId = String.valueOf(BlockEntityType.getKey(blockEntity.getType()));
            if (blockEntity instanceof BlockEntitySubLevelActor actor) {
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

            // Full metadata is saved so nested ids in the whole tag tree are visible to the
            // recursive scan.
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
        // Bounds go from double to integer boxes before comparison, so gaps are measured on
        // whole-block boxes rather than exact extents.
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

    /**
     * Boxes count as near only when the gap on every axis is at most maxGap; a maxGap of 0 accepts
     * touching or overlapping boxes, and diagonal gaps are not combined into a Euclidean distance.
     */
    private static boolean boundingBoxesWithinDistance(final BoundingBox first, final BoundingBox second, final double maxGap) {
        return axisGap(first.minX(), first.maxX(), second.minX(), second.maxX()) <= maxGap
            && axisGap(first.minY(), first.maxY(), second.minY(), second.maxY()) <= maxGap
            && axisGap(first.minZ(), first.maxZ(), second.minZ(), second.maxZ()) <= maxGap;
    }

    /**
     * Returns the empty space between two closed ranges on one axis, or 0 when they touch or
     * overlap; for example ranges 0..4 and 7..9 give 7 - 4 = 3, and 0..4 with 3..9 give 0.
     */
    private static double axisGap(final int firstMin, final int firstMax, final int secondMin, final int secondMax) {
        if (firstMax < secondMin) {
            return secondMin - firstMax;
        }

        if (secondMax < firstMin) {
            return firstMin - secondMax;
        }

        return 0.0D;
    }

    private static void collectReferencedSubLevels(
        final CompoundTag blockEntityTag,
        final Map<UUID, ServerSubLevel> allSublevels,
        final Set<ServerSubLevel> results,
        final ServerSubLevel self
    ) {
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
                // Any key whose lower-cased name contains "sublevel" is checked, so matching
                // depends on key naming rather than a fixed list; the default-locale toLowerCase
                // is used here.
                if (key.toLowerCase().contains("sublevel")) {
                    // A key may hold the id either as a text UUID or as an int-array UUID, so both
                    // forms are tried; text that is not a UUID is ignored through the caught
                    // exception.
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
                // Recursion runs for every key, including matched ones, so ids nested under any
                // compound or list at any depth are still found.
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
        final SubLevelSchematicSerializationContext context =
            new SubLevelSchematicSerializationContext(SubLevelSchematicSerializationContext.Type.SAVE, aggregateBounds);

        // Saving keeps block positions unchanged at the context level; per sub-level conversion to
        // saved local positions is done by each mapping instead.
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
            // Mappings are keyed by the live sub-level id and point to the blueprint id, the
            // reverse of the placing context, so saved references can be rewritten to blueprint
            // ids.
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

        LoadedSubLevel rootLoaded = loadedSublevels.get(rootBlueprintId);
        // Falls back to an arbitrary loaded sub-level when the root id is absent; this throws
        // NoSuchElementException if the map is empty.
        if (rootLoaded == null) {
            rootLoaded = loadedSublevels.values().iterator().next();
        }

        final LoadedSubLevel finalRootLoaded = rootLoaded;
        context.setPlaceTransform(wrapTransform(pos -> toLoadedGlobalBlockPos(finalRootLoaded, pos)));
        context.setSetupTransform(wrapTransform(pos -> toLoadedGlobalBlockPos(finalRootLoaded, pos)));
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            // A fresh local per iteration is captured by the lambda so each mapping converts
            // positions with its own loaded sub-level.
            final LoadedSubLevel currentLoaded = loaded;
            // Placing maps blueprint ids back to the newly created sub-level ids and their current
            // logical pose, the inverse of the save mapping.
            context.getMappings().put(
                loaded.saved().blueprintId(),
                new SubLevelSchematicSerializationContext.SchematicMapping(
                    loaded.subLevel().logicalPose().position(),
                    loaded.subLevel().logicalPose().orientation(),
                    loaded.subLevel().getUniqueId(),
                    wrapTransform(pos -> toLoadedGlobalBlockPos(currentLoaded, pos))
                )
            );
        }

        return context;
    }

    /**
     * Adapts a plain java.util.function.Function to the fastutil Function the context expects;
     * fastutil's get takes Object, so the key is cast to BlockPos.
     */
    private static Function<BlockPos, BlockPos> wrapTransform(final java.util.function.Function<BlockPos, BlockPos> function) {
        return new Function<BlockPos, BlockPos>() {
            @Override
            public BlockPos get(final Object key) {
                return function.apply((BlockPos) key);
            }
        };
    }

    private static List<SavedSubLevelBlueprint> readSavedSublevels(final CompoundTag root, final int sourceMinBuildHeight) {
        final List<SavedSubLevelBlueprint> blueprints = new ArrayList<>();
        // Type 10 selects compound entries; entries of any other type are not returned by getList.
        final ListTag list = root.getList("sublevels", 10);

        for (int i = 0; i < list.size(); i++) {
            final CompoundTag tag = list.getCompound(i);
            // getUUID is called without a presence check, so every entry is expected to carry
            // "sublevel_id".
            final UUID blueprintId = tag.getUUID("sublevel_id");
            // Blueprints without a readable original id reuse their own blueprint id, so
            // originalId is never null for a parsed entry.
            final UUID originalId = tag.contains("original_sublevel_id") && tag.hasUUID("original_sublevel_id")
                ? tag.getUUID("original_sublevel_id")
                : blueprintId;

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
        // Every sub-level is first moved to its own placement anchor, root first, and only
        // afterwards is one shared delta applied to all of them.
        final LoadedSubLevel rootLoaded = requireRootLoaded(loadedSublevels, rootBlueprintId);
        alignSubLevelPositionToAnchor(rootLoaded.subLevel(), rootLoaded.placementAnchor(), null);
        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            if (loaded == rootLoaded) {
                continue;
            }

            alignSubLevelPositionToAnchor(loaded.subLevel(), loaded.placementAnchor(), null);
        }

        // The shared delta is target minus the root's world anchor after alignment, so the root
        // anchor lands exactly on target and the others keep their offsets to it; for example a
        // root anchor at (10, 64, 10) with target (0, 70, 0) moves everything by (-10, 6, -10).
        final Vector3d rootAnchorWorld = computeAlignmentWorldAnchor(rootLoaded.subLevel(), null);
        final Vector3d finalPlacementDelta = new Vector3d(target).sub(rootAnchorWorld);

        for (LoadedSubLevel loaded : loadedSublevels.values()) {
            // The pose position vector is mutated in place, so the change is made directly on each
            // sub-level's logical pose.
            loaded.subLevel().logicalPose().position().add(finalPlacementDelta);
        }
    }

    /**
     * Same root fallback as the placing context: any loaded sub-level stands in when the root id
     * is missing, and an empty map throws.
     */
    private static LoadedSubLevel requireRootLoaded(final Map<UUID, LoadedSubLevel> loadedSublevels, final UUID rootBlueprintId) {
        final LoadedSubLevel rootLoaded = loadedSublevels.get(rootBlueprintId);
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
        final BlockPos centerBlock = subLevel.getPlot().getCenterBlock();
        final Vector3d localAnchorWorld = null;
        final Vector3d plotAnchorFromTag = computePlotAnchorFromTag(saved.plotTag(), saved.sourceMinBuildHeight());
        // The plot centre block is pushed through the logical pose to show where that block sits
        // in the world at this phase.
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
            localAnchorWorld == null ? "<none>" : formatVector(localAnchorWorld),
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

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the server locale, so log lines stay
     * comparable.
     */
    private static String formatVector(final Vector3d vector) {
        return String.format(
            Locale.ROOT,
            "(%.3f, %.3f, %.3f)",
            vector.x,
            vector.y,
            vector.z
        );
    }

    private static String formatQuaternion(final Quaterniond quaternion) {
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
        // Constraints are read from the file root only to count and describe them here.
        final ListTag constraints = root.getList(ToolgunConstraintTracker.constraintsTagName(), 10);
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
        // A missing "chunks" compound yields an empty tag, so plots without chunks log nothing.
        final CompoundTag chunks = plotTag.getCompound("chunks");

        for (String key : chunks.getAllKeys()) {
            final CompoundTag chunkTag = chunks.getCompound(key);
            final ListTag blockEntities = chunkTag.getList("block_entities", 10);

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
                    blockEntityTag.contains("ParentPos", 10)
                        ? NbtUtils.readBlockPos(blockEntityTag, "ParentPos").map(Vec3i::toShortString).orElse("<invalid>")
                        : "<none>",
                    blockEntityTag.contains("ParentSubLevelId") ? blockEntityTag.getUUID("ParentSubLevelId") : "<none>",
                    blockEntityTag.contains("SwivelPlate", 10)
                        ? NbtUtils.readBlockPos(blockEntityTag, "SwivelPlate").map(Vec3i::toShortString).orElse("<invalid>")
                        : "<none>",
                    blockEntityTag.contains("SubLevelID") ? blockEntityTag.getUUID("SubLevelID") : "<none>",
                    blockEntityTag.contains("OtherConnector", 10)
                        ? NbtUtils.readBlockPos(blockEntityTag, "OtherConnector").map(Vec3i::toShortString).orElse("<invalid>")
                        : "<none>",
                    blockEntityTag.contains("OtherConnectorSubLevelId") ? blockEntityTag.getUUID("OtherConnectorSubLevelId") : "<none>",
                    blockEntityTag.getBoolean("HasRopeAttached"),
                    blockEntityTag.contains("OwnStrand", 10),
                    blockEntityTag.contains("Strand", 10) ? blockEntityTag.getCompound("Strand").getList("points", 10).size() : 0,
                    describeCopycatMaterial(blockEntityTag)
                );
            }
        }
    }
}
