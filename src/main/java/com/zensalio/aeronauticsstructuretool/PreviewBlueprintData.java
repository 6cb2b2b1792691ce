/*
 * Parses a compressed NBT blueprint into preview geometry. For each sublevel, it turns the stored
 * chunk palettes into block-center points, adds points for any runtime contraption blocks, and
 * caps the total at a fixed count. Each sublevel keeps its relative position, rotation offset and
 * orientation alongside those points. Stored vectors with NaN or infinite parts are replaced by
 * the center of that sublevel's samples. The root position comes from the sublevel whose id
 * matches the root id, else from the first sublevel kept.
 */
package com.zensalio.aeronauticsstructuretool;

import com.simibubi.create.content.contraptions.Contraption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class PreviewBlueprintData {
    /**
     * Upper bound on points per sublevel; parse passes it to downsampleEvenly after plot and
     * contraption points are merged.
     */
    private static final int MAX_RENDER_SAMPLES = 8192;
    private static final String FORMAT_TAG = "format";
    private static final String ROOT_SUBLEVEL_TAG = "root_sublevel";
    private static final String SUBLEVELS_TAG = "sublevels";
    private static final String SOURCE_MIN_BUILD_HEIGHT_TAG = "source_min_build_height";
    private static final String SUBLEVEL_ID_TAG = "sublevel_id";
    private static final String PLOT_TAG = "plot";
    private static final String ROOT_ORIENTATION_TAG = "root_orientation";
    private static final String ROOT_ROTATION_OFFSET_TAG = "root_rotation_offset";
    private static final String RELATIVE_POSITION_TAG = "relative_position";
    private static final String RELATIVE_ROTATION_OFFSET_TAG = "relative_rotation_offset";
    private static final String RELATIVE_ORIENTATION_TAG = "relative_orientation";
    private static final String RUNTIME_CONTRAPTIONS_TAG = "runtime_contraptions";
    private static final String CHUNKS_TAG = "chunks";
    private static final String CONTROLLER_TAG = "controller";
    private static final String CONTRAPTION_TAG = "contraption";
    /**
     * Used when source_min_build_height is absent or not an int; section keys count up from this
     * height's section, which for -64 is section -4.
     */
    private static final int VANILLA_MIN_BUILD_HEIGHT = -64;

    private final Quaterniond rootOrientation;
    private final Vector3d rootRotationOffset;
    /**
     * Set during parse and never null afterwards.
     */
    private final Vector3d rootRelativePosition;
    /**
     * Holds only sublevels with at least one sample, in the order of the sublevels list tag.
     */
    private final List<PreviewSubLevel> subLevels;

    private PreviewBlueprintData(
            final Quaterniond rootOrientation,
            final Vector3d rootRotationOffset,
            final Vector3d rootRelativePosition,
            final List<PreviewSubLevel> subLevels
    ) {
        this.rootOrientation = rootOrientation;
        this.rootRotationOffset = rootRotationOffset;
        this.rootRelativePosition = rootRelativePosition;
        this.subLevels = subLevels;
    }

    public Quaterniond rootOrientation() {
        // Returns a copy, so changing the returned quaternion does not change the stored one.
        return new Quaterniond(this.rootOrientation);
    }

    public List<PreviewSubLevel> subLevels() {
        // Returns the stored list itself, not a copy.
        return this.subLevels;
    }

    public Vector3d rootRotationOffset() {
        return new Vector3d(this.rootRotationOffset);
    }

    public Vector3d rootRelativePosition() {
        return new Vector3d(this.rootRelativePosition);
    }

    /**
     * Parse drops every sublevel without samples, so this is true exactly when at least one
     * sublevel was kept.
     */
    public boolean hasRenderableSamples() {
        for (PreviewSubLevel subLevel : this.subLevels) {
            if (!subLevel.sampleBlocks().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws IOException when the bytes are not readable compressed NBT, or when the format key or
     * the sublevels list is missing; a null level skips runtime contraptions.
     */
    public static PreviewBlueprintData parse(final byte[] bytes, final Level level) throws IOException {
        final CompoundTag root;
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }

        // Only the presence of the format key is checked; its value is not read.
        if (!root.contains(FORMAT_TAG) || !root.contains(SUBLEVELS_TAG, Tag.TAG_LIST)) {
            throw new IOException("This blueprint format doesn't look supported yet. / 这种蓝图格式暂时还不支持。");
        }

        // A missing orientation tag yields the identity quaternion.
        final var rootOrientation = readQuaternion(root.getCompound(ROOT_ORIENTATION_TAG));
        var rootRotationOffset = readVector(root.getCompound(ROOT_ROTATION_OFFSET_TAG));
        final var sourceMinBuildHeight = root.contains(SOURCE_MIN_BUILD_HEIGHT_TAG, Tag.TAG_INT)
                ? root.getInt(SOURCE_MIN_BUILD_HEIGHT_TAG)
                : VANILLA_MIN_BUILD_HEIGHT;
        // When this is null, the root position falls back to the first kept sublevel.
        final UUID rootSubLevelId = root.hasUUID(ROOT_SUBLEVEL_TAG) ? root.getUUID(ROOT_SUBLEVEL_TAG) : null;
        final var subLevels = new ArrayList<PreviewSubLevel>();
        Vector3d rootRelativePosition = null;

        final var subLevelTags = root.getList(SUBLEVELS_TAG, Tag.TAG_COMPOUND);
        for (var index = 0; index < subLevelTags.size(); index++) {
            final var subLevelTag = subLevelTags.getCompound(index);
            final var plotTag = subLevelTag.getCompound(PLOT_TAG);
            var sampleBlocks = extractSampleBlocks(plotTag, sourceMinBuildHeight);
            // extractSampleBlocks returns a mutable ArrayList, so contraption points can be
            // appended to it here.
            sampleBlocks.addAll(extractRuntimeContraptionSamples(subLevelTag.getList(RUNTIME_CONTRAPTIONS_TAG, Tag.TAG_COMPOUND), level));
            // Capping after the merge means contraption points share the 8192-point budget with
            // plot points.
            sampleBlocks = downsampleEvenly(sampleBlocks, MAX_RENDER_SAMPLES);
            // A sublevel with nothing renderable is dropped entirely, so it cannot become the
            // source of the root position.
            if (sampleBlocks.isEmpty()) {
                continue;
            }

            final var sampleCenter = computeSampleCenter(sampleBlocks);
            // The anchor falls back to the sample center when the plot has no chunks (null) or the
            // computed anchor is not finite.
            final var plotAnchor = sanitizeAnchor(computePlotAnchorFromTag(plotTag, sourceMinBuildHeight), sampleCenter);
            // readVector returns a zero vector for a missing tag, which is finite, so the fallback
            // only fires for NaN or infinite stored values.
            final var relativePosition = sanitizeAnchor(readVector(subLevelTag.getCompound(RELATIVE_POSITION_TAG)), sampleCenter);
            final var relativeRotationOffset = sanitizeAnchor(readVector(subLevelTag.getCompound(RELATIVE_ROTATION_OFFSET_TAG)), sampleCenter);

            // The first kept sublevel seeds the root position, and a later one whose id equals the
            // root id overwrites it; if the root sublevel was dropped for lacking samples, the
            // first kept one stays.
            if (rootRelativePosition == null || rootSubLevelId != null && subLevelTag.hasUUID(SUBLEVEL_ID_TAG) && rootSubLevelId.equals(subLevelTag.getUUID(SUBLEVEL_ID_TAG))) {
                rootRelativePosition = new Vector3d(relativePosition);
            }

            subLevels.add(new PreviewSubLevel(
                    relativePosition,
                    relativeRotationOffset,
                    readQuaternion(subLevelTag.getCompound(RELATIVE_ORIENTATION_TAG)),
                    plotAnchor,
                    sampleBlocks
            ));
        }

        // Only a stored root offset with a NaN or infinite component is replaced, using the first
        // kept sublevel's offset.
        if (isUnreasonable(rootRotationOffset) && !subLevels.isEmpty()) {
            rootRotationOffset = new Vector3d(subLevels.getFirst().relativeRotationOffset());
        }

        // The loop sets this on the first kept sublevel, so it is still null only when no sublevel
        // was kept, giving the zero vector.
        if (rootRelativePosition == null) {
            rootRelativePosition = subLevels.isEmpty() ? new Vector3d() : new Vector3d(subLevels.getFirst().relativePosition());
        }

        return new PreviewBlueprintData(
                rootOrientation,
                rootRotationOffset,
                rootRelativePosition,
                subLevels
        );
    }

    /**
     * Chunk keys are packed chunk positions written as decimal longs, and section keys are integer
     * offsets from the source's lowest section; each non-air block becomes a point at its block
     * center.
     */
    private static List<Vector3d> extractSampleBlocks(final CompoundTag plotTag, final int sourceMinBuildHeight) {
        final List<Vector3d> blocks = new ArrayList<>();
        final var chunksTag = plotTag.getCompound(CHUNKS_TAG);
        final var sourceMinSection = SectionPos.blockToSectionCoord(sourceMinBuildHeight);

        for (final var chunkKey : chunksTag.getAllKeys()) {
            final var chunkTag = chunksTag.getCompound(chunkKey);
            final var sectionsTag = chunkTag.getCompound("sections");
            // A non-numeric key throws NumberFormatException, which leaves parse without being
            // wrapped as an IOException.
            final var chunkPos = Long.parseLong(chunkKey);
            // Converts the chunk coordinate to the block coordinate of its low edge; chunk x 3
            // gives block x 48.
            final var baseChunkX = ChunkPos.getX(chunkPos) << 4;
            final var baseChunkZ = ChunkPos.getZ(chunkPos) << 4;

            for (final var sectionKey : sectionsTag.getAllKeys()) {
                final var sectionTag = sectionsTag.getCompound(sectionKey);
                final var blockStatesTag = sectionTag.getCompound("block_states");
                final var paletteTag = blockStatesTag.getList("palette", Tag.TAG_COMPOUND);
                // A section without a palette contributes no points.
                if (paletteTag.isEmpty()) {
                    continue;
                }

                final var paletteSolid = new int[paletteTag.size()];
                for (var paletteIndex = 0; paletteIndex < paletteTag.size(); paletteIndex++) {
                    paletteSolid[paletteIndex] = isRenderablePaletteEntry(paletteTag.getCompound(paletteIndex)) ? 1 : 0;
                }

                // Palette indices are packed into longs without spanning across long boundaries.
                final var dataLongs = blockStatesTag.getLongArray("data");
                // The index width is the number of bits needed for size - 1, but at least 4: a
                // palette of 1 entry gives 4 bits, 17 entries give 5 bits and 300 entries give 9
                // bits.
                final var bitsPerValue = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, paletteTag.size() - 1)));
                // With 5 bits, 12 indices fit in each long and the top 4 bits stay unused.
                final var valuesPerLong = Math.max(1, 64 / bitsPerValue);
                final var mask = (1L << bitsPerValue) - 1L;
                // With a minimum section of -4, key "0" is section -4, whose blocks start at y
                // -64.
                final var sectionY = sourceMinSection + Integer.parseInt(sectionKey);

                // Each section holds 16 by 16 by 16, or 4096, blocks.
                for (var blockIndex = 0; blockIndex < 4096; blockIndex++) {
                    final var arrayIndex = blockIndex / valuesPerLong;
                    // With no data array, every block reads as index 0, so a one-entry palette of
                    // a solid block fills the whole section.
                    final var paletteValue = dataLongs.length == 0 || arrayIndex >= dataLongs.length
                            ? 0
                            : (int) ((dataLongs[arrayIndex] >>> ((blockIndex % valuesPerLong) * bitsPerValue)) & mask);
                    // Indices outside the palette are skipped, as are entries flagged as air.
                    if (paletteValue < 0 || paletteValue >= paletteSolid.length || paletteSolid[paletteValue] == 0) {
                        continue;
                    }

                    // The index order is x fastest, then z, then y; index 273 (256 + 16 + 1) gives
                    // x 1, z 1, y 1.
                    final var localX = blockIndex & 15;
                    final var localZ = (blockIndex >> 4) & 15;
                    final var localY = (blockIndex >> 8) & 15;
                    blocks.add(new Vector3d(
                            baseChunkX + localX + 0.5D,
                            (sectionY << 4) + localY + 0.5D,
                            baseChunkZ + localZ + 0.5D
                    ));
                }
            }
        }

        return blocks;
    }

    /**
     * Rebuilds each Create contraption from its stored tag and offsets every block's local
     * position by the controller position, without applying any rotation.
     */
    private static List<Vector3d> extractRuntimeContraptionSamples(final ListTag runtimeContraptions, final Level level) {
        final var blocks = new ArrayList<Vector3d>();
        if (level == null || runtimeContraptions == null || runtimeContraptions.isEmpty()) {
            return blocks;
        }

        for (var index = 0; index < runtimeContraptions.size(); index++) {
            final var runtimeTag = runtimeContraptions.getCompound(index);
            // Entries without a controller position or without a contraption tag are skipped.
            final BlockPos controllerPos = NbtUtils.readBlockPos(runtimeTag, CONTROLLER_TAG).orElse(null);
            final var contraptionTag = runtimeTag.getCompound(CONTRAPTION_TAG);
            if (controllerPos == null || contraptionTag.isEmpty()) {
                continue;
            }

            // Any exception while loading one contraption drops only that entry; the remaining
            // entries still add points.
            try {
                final var contraption = Contraption.fromNBT(level, contraptionTag.copy(), false);
                if (contraption == null || contraption.getBlocks() == null || contraption.getBlocks().isEmpty()) {
                    continue;
                }

                for (final var localPos : contraption.getBlocks().keySet()) {
                    final var approximateWorldPos = controllerPos.offset(localPos);
                    blocks.add(new Vector3d(
                            approximateWorldPos.getX() + 0.5D,
                            approximateWorldPos.getY() + 0.5D,
                            approximateWorldPos.getZ() + 0.5D
                    ));
                }
            } catch (final Exception ignored) {
            }
        }

        return blocks;
    }

    /**
     * Returns the same list when it is within the cap; otherwise it picks maxSamples indices
     * spread evenly from first to last, both included. For example, 10 blocks with a cap of 4 give
     * indices 0, 3, 6 and 9.
     */
    private static List<Vector3d> downsampleEvenly(final List<Vector3d> blocks, final int maxSamples) {
        if (blocks.size() <= maxSamples) {
            return blocks;
        }

        final var sampled = new ArrayList<Vector3d>(maxSamples);
        final var lastIndex = blocks.size() - 1.0D;
        for (var sampleIndex = 0; sampleIndex < maxSamples; sampleIndex++) {
            // The max(1, …) keeps the divisor nonzero when maxSamples is 1, which then selects
            // only index 0.
            final var blockIndex = (int) Math.round(sampleIndex * lastIndex / Math.max(1, maxSamples - 1));
            sampled.add(blocks.get(blockIndex));
        }

        return sampled;
    }

    /**
     * A missing tag gives the zero vector, and each missing component reads as 0.0.
     */
    private static Vector3d readVector(final CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return new Vector3d();
        }

        return new Vector3d(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }

    /**
     * A finite candidate is returned as the same object; only the fallback is copied.
     */
    private static Vector3d sanitizeAnchor(final Vector3d candidate, final Vector3d fallback) {
        return candidate == null || isUnreasonable(candidate) ? new Vector3d(fallback) : candidate;
    }

    /**
     * True when any component is NaN or infinite; large finite values pass.
     */
    private static boolean isUnreasonable(final Vector3d vector) {
        return !Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z);
    }

    /**
     * Returns the center of the axis-aligned bounding box, not the mean, and needs a non-empty
     * list because getFirst is read; parse calls it only after its emptiness check.
     */
    private static Vector3d computeSampleCenter(final List<Vector3d> sampleBlocks) {
        final var min = new Vector3d(sampleBlocks.getFirst());
        final var max = new Vector3d(sampleBlocks.getFirst());
        for (final var block : sampleBlocks) {
            min.min(block);
            max.max(block);
        }

        return min.add(max, new Vector3d()).mul(0.5D);
    }

    /**
     * Returns the block-space midpoint of the chunk bounding box at a fixed y of 128, or null when
     * there are no chunks. For chunk x 2 to 4, (2 + 4 + 1) × 8 gives 56, the middle of blocks 32
     * to 79.
     */
    private static Vector3d computePlotAnchorFromTag(final CompoundTag plotTag, final int sourceMinBuildHeight) {
        final var chunksTag = plotTag.getCompound(CHUNKS_TAG);
        var foundChunk = false;
        var minChunkX = 0;
        var minChunkZ = 0;
        var maxChunkX = 0;
        var maxChunkZ = 0;

        for (final var key : chunksTag.getAllKeys()) {
            final var chunkPos = Long.parseLong(key);
            final var chunkX = ChunkPos.getX(chunkPos);
            final var chunkZ = ChunkPos.getZ(chunkPos);

            // The first chunk seeds both the minimum and maximum bounds.
            if (!foundChunk) {
                foundChunk = true;
                minChunkX = maxChunkX = chunkX;
                minChunkZ = maxChunkZ = chunkZ;
                continue;
            }

            minChunkX = Math.min(minChunkX, chunkX);
            minChunkZ = Math.min(minChunkZ, chunkZ);
            maxChunkX = Math.max(maxChunkX, chunkX);
            maxChunkZ = Math.max(maxChunkZ, chunkZ);
        }

        if (!foundChunk) {
            return null;
        }

        return new Vector3d(
                ((minChunkX + maxChunkX + 1.0D) * 8.0D),
                128.0D,
                ((minChunkZ + maxChunkZ + 1.0D) * 8.0D)
        );
    }

    /**
     * Any named block other than the three air variants counts as renderable; a missing Name reads
     * as blank and is rejected.
     */
    private static boolean isRenderablePaletteEntry(final CompoundTag paletteEntry) {
        if (paletteEntry == null || paletteEntry.isEmpty()) {
            return false;
        }

        final var name = paletteEntry.getString("Name");
        return !name.isBlank()
                && !"minecraft:air".equals(name)
                && !"minecraft:cave_air".equals(name)
                && !"minecraft:void_air".equals(name);
    }

    /**
     * A missing tag gives the identity quaternion; components are read in the order x, y, z, w.
     */
    private static Quaterniond readQuaternion(final CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return new Quaterniond();
        }

        return new Quaterniond(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getDouble("w"));
    }

    /**
     * One kept sublevel; localPlotAnchor comes from the plot's chunk bounds, or from the sample
     * center when those are missing or not finite.
     */
    public record PreviewSubLevel(
            Vector3d relativePosition,
            Vector3d relativeRotationOffset,
            Quaterniond relativeOrientation,
            Vector3d localPlotAnchor,
            List<Vector3d> sampleBlocks
    ) {
    }
}
