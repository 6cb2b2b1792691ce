package com.zensalio.aeronauticsstructuretool;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelFileStore {

    /**
     * An empty tag returns the fallback unchanged. Otherwise the fallback is overwritten in place
     * and returned, so callers should not pass a shared vector.
     */
    private static Vector3d readVector(final CompoundTag tag, final Vector3d fallback) {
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

    /**
     * An empty tag resets the fallback to identity instead of leaving it as it was, so a missing
     * rotation always reads as no rotation.
     */
    private static Quaterniond readQuaternion(final CompoundTag tag, final Quaterniond fallback) {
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

    /**
     * Returns null unless the key holds a list with at least three doubles. Any extra elements are
     * ignored.
     */
    private static Vector3d readVectorFromList(final CompoundTag tag, final String key) {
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
        return new BoundingBox(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ()
        );
    }

    /**
     * Anchor of a saved plot in the plot's own coordinates, computed from the raw chunk NBT
     * without loading any chunks. The vertical bounds cover only non-air blocks. The horizontal
     * position is taken from the chunk span instead.
     */
    private static Vector3d computePlotAnchorFromTag(final CompoundTag plotTag, final int sourceMinBuildHeight) {
        final CompoundTag chunks = plotTag.getCompound("chunks");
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
            // Chunk keys are the packed long form of a chunk position, written as a decimal
            // string; a key that is not a number throws here.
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

                // Palette entries are classified once per section so the 4096-block scan only does
                // array lookups.
                final int[] paletteBlocked = new int[palette.size()];
                for (int index = 0; index < palette.size(); index++) {
                    paletteBlocked[index] = isRenderablePaletteEntry(palette.getCompound(index)) ? 1 : 0;
                }

                final long[] data = blockStates.getLongArray("data");
                // Bits per palette index follow the packed section format: at least 4, else enough
                // bits for the largest index. A palette of 20 entries needs 5 bits; one of 3
                // entries still uses 4.
                final int bitsPerEntry = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, palette.size() - 1)));
                // Indices never straddle two longs, so each long holds floor(64 / bits) entries
                // and any leftover high bits are padding. At 5 bits that is 12 per long, 60 bits
                // used.
                final int valuesPerLong = Math.max(1, 64 / bitsPerEntry);
                final long mask = (1L << bitsPerEntry) - 1L;
                // Section keys are offsets from the source level's lowest section, not absolute
                // section numbers. With a minimum build height of -64, key 0 is block Y -64 and
                // key 5 is block Y 16.
                final int sectionBaseY = (sourceMinSection + Integer.parseInt(sectionKey)) << 4;

                for (int index = 0; index < 4096; index++) {
                    final int paletteIndex;
                    // An empty data array means a single-entry palette, so every block in the
                    // section is palette entry 0.
                    if (data.length == 0) {
                        paletteIndex = 0;
                    } else {
                        final int dataIndex = index / valuesPerLong;
                        final int shift = (index % valuesPerLong) * bitsPerEntry;
                        // A short data array reads as index 0 rather than failing, and an index
                        // outside the palette is skipped by the check below.
                        paletteIndex = dataIndex >= data.length ? 0 : (int) ((data[dataIndex] >>> shift) & mask);
                    }

                    if (paletteIndex < 0 || paletteIndex >= paletteBlocked.length || paletteBlocked[paletteIndex] == 0) {
                        continue;
                    }

                    // Section index order is Y, then Z, then X, with X varying fastest. Index 273
                    // gives x=1, z=1, y=1.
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
            // The vertical centre spans the full height of the top and bottom blocks. Blocks
            // 10..13 give 12.0.
            return new Vector3d(localCenterX, (minY + maxY + 1.0D) * 0.5D, localCenterZ);
        }
        // If no renderable block was found but chunks exist, the height falls back to 128.5. Null
        // is returned only when the plot has no chunks at all.
        return foundChunk
                ? new Vector3d((minChunkX + maxChunkX + 1.0D) * 8.0D, 128.5D, (minChunkZ + maxChunkZ + 1.0D) * 8.0D)
                : null;
    }

    /**
     * Any named palette entry other than the three air variants counts as renderable. Entries that
     * are null, empty or have no name do not.
     */
    private static boolean isRenderablePaletteEntry(final CompoundTag paletteEntry) {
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
        // Only backup blocks that carry a WireNetwork compound are remapped. Every other block
        // entity is left untouched.
        if (!"drivebywire:backup_block".equals(id) || !blockEntityTag.contains("WireNetwork", Tag.TAG_COMPOUND)) {
            return;
        }

        final CompoundTag savedBackupTag = blockEntityTag.getCompound("WireNetwork");
        final CompoundTag transformedBackupTag = transformDriveByWireSnapshotForPlacement(
                savedBackupTag,
                readBlockEntityPos(blockEntityTag),
                placeContext
        );
        // The tag is replaced only when the transform produced a new compound. A null result keeps
        // the saved network as it was.
        if (transformedBackupTag != null && transformedBackupTag != savedBackupTag) {
            blockEntityTag.put("WireNetwork", transformedBackupTag);
        }
    }

    public record SavedBlueprint(String fileName, byte[] fileContents, BlueprintMaterialSummary materialSummary) {
    }

    record ConnectedStructureSnapshot(UUID rootStructureId, int structureCount, double totalMass) {
    }

    private static final class DriveByWireBlueprintSummary {
        private int driveByWireBlockCount;
        private int backupBlockCount;
        private int controllerHubCount;
        private int tweakedControllerHubCount;
        private int backupSnapshotCount;
        private int syntheticSnapshotCount;

        /**
         * Counts a plot-level synthetic snapshot separately from per-block backup snapshots, so
         * one plot can add to both counts.
         */
        void include(final CompoundTag plotTag) {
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
                // Counts are per palette entry rather than per placed block. A block type present
                // in several sections is counted once for each of those sections.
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

    private record DriveByWireRestoreRequest(BlockPos backupBlockPos, CompoundTag snapshotTag) {
    }

    private record DriveByWireRestoreCounts(int attempted, int restored, int existing, int deferred, int skipped) {
        private static final DriveByWireRestoreCounts EMPTY = new DriveByWireRestoreCounts(0, 0, 0, 0, 0);
    }

    private record SynaxisControllerWireRestoreRequest(
            UUID sourceSublevelId,
            BlockPos sourceLocalPos,
            UUID sinkSublevelId,
            BlockPos sinkLocalPos,
            Direction direction,
            String channel
    ) {
    }

    private record SynaxisCompanionJointRestoreRequest(
            UUID ownerSublevelId,
            BlockPos ownerLocalPos,
            UUID targetSublevelId,
            BlockPos targetLocalPos,
            Direction direction,
            Direction alignmentDirection,
            UUID expectedSublevelId
    ) {
    }

    private record SynaxisCimulinkEndpointRestoreRequest(
            UUID oldEndpointId,
            UUID sublevelId,
            BlockPos localPos
    ) {
    }

    private record SynaxisCimulinkLinkRestoreRequest(
            UUID fromEndpointId,
            String fromPort,
            UUID toEndpointId,
            String toPort
    ) {
    }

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

    private record RopeHolderRef(UUID subLevelId, BlockPos blockPos, Object behavior, SmartBlockEntity blockEntity) {
    }

    record CapturePlan(
            UUID rootBlueprintId,
            Quaterniond rootOrientation,
            Vector3d rootRotationOffset,
            List<CapturedSubLevel> sublevels
    ) {
        /**
         * Linear search that matches a live sublevel's unique id. Returns null when none matches,
         * and the first match if there are several.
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

        /**
         * Every sublevel gets a fresh random blueprint id on each capture. If the root is not
         * among the sublevels, the plan gets an unrelated random root id.
         */
        private static CapturePlan create(final ServerSubLevel rootSubLevel, final List<ServerSubLevel> sublevels) {
            final Pose3d rootPose = rootSubLevel.logicalPose();
            final Quaterniond rootOrientation = new Quaterniond(rootPose.orientation());
            // For a unit quaternion the conjugate is its inverse. Positions, rotation points and
            // orientations are therefore expressed in the root's unrotated frame.
            final Quaterniond invRootOrientation = new Quaterniond(rootOrientation).conjugate();
            final Vector3d rootRotationData = new Vector3d(rootPose.rotationPoint());
            invRootOrientation.transform(rootRotationData);

            final List<CapturedSubLevel> capturedSubLevels = new ArrayList<>();
            UUID rootBlueprintId = null;
            for (final ServerSubLevel subLevel : sublevels) {
                final UUID blueprintId = UUID.randomUUID();
                if (subLevel.equals(rootSubLevel)) {
                    rootBlueprintId = blueprintId;
                }

                final Vector3d center = new Vector3d(
                        subLevel.getPlot().getCenterBlock().getX(),
                        subLevel.getPlot().getCenterBlock().getY(),
                        subLevel.getPlot().getCenterBlock().getZ()
                );
                // The plot centre block is carried into world space by the sublevel's pose. The
                // root pose then maps it back, giving a position relative to the root.
                final Vector3d relativePosition = rootPose.transformPositionInverse(subLevel.logicalPose().transformPosition(center));

                final Vector3d relativeRotationData = new Vector3d(subLevel.logicalPose().rotationPoint());
                invRootOrientation.transform(relativeRotationData);
                // The relative orientation is inverse(root) * sub, so composing it with the root
                // orientation again yields the sublevel's world orientation.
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

            return new CapturePlan(
                    rootBlueprintId != null ? rootBlueprintId : UUID.randomUUID(),
                    rootOrientation,
                    rootRotationData,
                    capturedSubLevels
            );
        }
    }

    /**
     * The plot's chunk bounds are copied once at capture time. Later checks use that snapshot even
     * if the plot's bounds change afterwards.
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
         * Tests only the chunk column, so any Y inside a plot chunk counts as contained.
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
         * Converts only the chunk part through the plot. The offset inside the chunk and the Y
         * value are kept as they are, and floorMod keeps negative coordinates in 0..15.
         */
        BlockPos toSavedLocalBlockPos(final BlockPos plotAbsolutePos) {
            final ChunkPos plotAbsoluteChunkPos = new ChunkPos(plotAbsolutePos);
            final ChunkPos localChunkPos = this.plot.toLocal(plotAbsoluteChunkPos);

            final int insideBlockX = Math.floorMod(plotAbsolutePos.getX(), 16);
            final int insideBlockZ = Math.floorMod(plotAbsolutePos.getZ(), 16);

            return new BlockPos((localChunkPos.x << 4) + insideBlockX, plotAbsolutePos.getY(), (localChunkPos.z << 4) + insideBlockZ);
        }

        BlockPos toGlobalBlockPos(final BlockPos localPos) {
            final ChunkPos localChunkPos = new ChunkPos(localPos);

            final int insideBlockX = Math.floorMod(localPos.getX(), 16);
            final int insideBlockZ = Math.floorMod(localPos.getZ(), 16);

            final ChunkPos globalChunkPos = this.plot.toGlobal(localChunkPos);

            return new BlockPos((globalChunkPos.x << 4) + insideBlockX, localPos.getY(), (globalChunkPos.z << 4) + insideBlockZ);
        }

        /**
         * Works like the block version but keeps fractional offsets within the chunk. Y is not
         * shifted.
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

        /**
         * Scans every entity in the level, not only those in the plot chunks. Live entities that
         * only partly overlap the plot are included.
         */
        List<Entity> findEntities(final ServerLevel level) {
            final List<Entity> entities = new ArrayList<>();
            final AABB searchBox = plotBounds();
            for (final var entityAccess : level.getEntities().getAll()) {
                if (entityAccess instanceof Entity entity && entity.isAlive() && entity.getBoundingBox().intersects(searchBox)) {
                    entities.add(entity);
                }
            }
            return entities;
        }

        /**
         * The integer box is inclusive, so 1 is added to each max to make the AABB cover the last
         * block fully.
         */
        AABB plotBounds() {
            final BoundingBox mcBounds = SubLevelFileStore.toMcBoundingBox(new BoundingBox3i(this.plot.getBoundingBox()));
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
                    // Loads each chunk in the plot's chunk range. The containment check below
                    // filters again against those same bounds.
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
