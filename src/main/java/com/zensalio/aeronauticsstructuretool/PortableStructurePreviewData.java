/*
 * Turns blueprint bytes into a render-ready preview: a list of blocks placed around the origin,
 * plus size figures. The root tag picks one of two readers. The native reader decodes
 * chunk-section palettes from each sublevel's plot and, when a Level is given, adds blocks from
 * stored contraptions through reflection. The other reader takes palette-and-blocks lists from the
 * root and from each sub_levels entry. Both readers gather blocks into per-sublevel groups, turn
 * each block about its group's anchor, place the group, track one bounding box and then shift
 * every block so the box's midpoint becomes the origin. The reflection handles are static, shared
 * by all calls, and looked up at most once.
 */
package com.zensalio.aeronauticsstructuretool;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Holds the finished preview; only the static parse methods build it, and the fields never change
 * after construction.
 */
final class PortableStructurePreviewData {
    private static final String FORMAT_TAG = "format";
    private static final String ROOT_SUBLEVEL_TAG = "root_sublevel";
    private static final String SUBLEVELS_TAG = "sublevels";
    private static final String SOURCE_MIN_BUILD_HEIGHT_TAG = "source_min_build_height";
    private static final String SUBLEVEL_ID_TAG = "sublevel_id";
    private static final String PLOT_TAG = "plot";
    private static final String ROOT_ORIENTATION_TAG = "root_orientation";
    private static final String RELATIVE_POSITION_TAG = "relative_position";
    private static final String RELATIVE_ORIENTATION_TAG = "relative_orientation";
    private static final String RUNTIME_CONTRAPTIONS_TAG = "runtime_contraptions";
    private static final String CHUNKS_TAG = "chunks";
    private static final String CONTROLLER_TAG = "controller";
    private static final String CONTRAPTION_TAG = "contraption";
    private static final String KIND_TAG = "kind";
    private static final String ENTITY_CLASS_TAG = "entity_class";
    private static final String INITIAL_ORIENTATION_TAG = "initial_orientation";
    private static final String KIND_CREATE_CONTROLLED = "create_controlled";
    private static final String KIND_CBC_PITCH = "cbc_pitch";
    /**
     * Used when the blueprint does not record its own minimum build height; section keys are
     * counted up from this height, so -64 puts section key 0 at section -4.
     */
    private static final int VANILLA_MIN_BUILD_HEIGHT = -64;
    /**
     * The two reflective handles below stay null when the lookup failed; the flag records that a
     * lookup has already been tried.
     */
    private static Method contraptionFromNbtMethod;
    private static Method contraptionGetBlocksMethod;
    private static boolean contraptionReflectionAttempted;

    private final String name;
    private final int substructureCount;
    private final int blockCount;
    private final int width;
    private final int height;
    private final int depth;
    /**
     * Largest of width, height and depth, kept as a double.
     */
    private final double maxSpan;
    /**
     * Y of the lowest block centre, in coordinates taken before the blocks are recentred.
     */
    private final double bottomY;
    /**
     * Midpoint of the blocks' bounding box before recentring; it was subtracted from every block
     * position.
     */
    private final Vector3d previewCenterOffset;
    private final List<PreviewBlock> previewBlocks;

    private PortableStructurePreviewData(String name, int substructureCount, int blockCount, int width, int height, int depth, double maxSpan, double bottomY, Vector3d previewCenterOffset, List<PreviewBlock> previewBlocks) {
        this.name = name;
        this.substructureCount = substructureCount;
        this.blockCount = blockCount;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.maxSpan = maxSpan;
        this.bottomY = bottomY;
        this.previewCenterOffset = previewCenterOffset;
        this.previewBlocks = previewBlocks;
    }

    public String name() {
        return name;
    }

    public int substructureCount() {
        return substructureCount;
    }

    public int blockCount() {
        return blockCount;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public double maxSpan() {
        return maxSpan;
    }

    public double bottomY() {
        return bottomY;
    }

    public List<PreviewBlock> previewBlocks() {
        return previewBlocks;
    }

    /**
     * Hands out a copy so callers cannot move the stored offset.
     */
    public Vector3d previewCenterOffset() {
        return new Vector3d(previewCenterOffset);
    }

    /**
     * False when every sublevel turned out empty, or the native path had nothing to place.
     */
    public boolean hasPreview() {
        return !previewBlocks.isEmpty();
    }

    /**
     * Throws IOException when the bytes cannot be read as a root tag or match neither known
     * layout; with a null level, stored contraptions are skipped.
     */
    public static PortableStructurePreviewData fromBlueprintBytes(String fallbackName, byte[] blueprintBytes, @Nullable Level level) throws IOException {
        return parseBlueprint(fallbackName, blueprintBytes, level);
    }

    private static PortableStructurePreviewData parseBlueprint(String fallbackName, byte[] bytes, @Nullable Level level) throws IOException {
        CompoundTag root = CreatePhysicalSchematicSupport.readRoot(bytes);
        if (root == null) {
            throw new IOException("This blueprint format doesn't look supported yet. / 这种蓝图格式暂时还不支持。");
        }

        // The native layout is checked first, so a root carrying both a sublevels and a sub_levels
        // list goes down the native path.
        if (root.contains(FORMAT_TAG) && root.contains(SUBLEVELS_TAG, Tag.TAG_LIST)) {
            return parseNativeBlueprint(fallbackName, root, level);
        }
        if (root.contains("sub_levels", Tag.TAG_LIST)) {
            return parseCreatePhysicalBlueprint(fallbackName, root);
        }
        throw new IOException("This blueprint format doesn't look supported yet. / 这种蓝图格式暂时还不支持。");
    }

    /**
     * Reads plot-based sublevels. Each block is placed by rotating its offset from the plot anchor
     * by root orientation times sublevel orientation. The sublevel's position, measured from the
     * root sublevel's position, is rotated by the root orientation and added on.
     */
    private static PortableStructurePreviewData parseNativeBlueprint(String fallbackName, CompoundTag root, @Nullable Level level) {
        Quaterniond rootOrientation = readQuaternion(root.getCompound(ROOT_ORIENTATION_TAG));
        // The section keys in the plots are relative, so this height is needed to rebuild absolute
        // Y values.
        int sourceMinBuildHeight = root.contains(SOURCE_MIN_BUILD_HEIGHT_TAG, Tag.TAG_INT)
                ? root.getInt(SOURCE_MIN_BUILD_HEIGHT_TAG)
                : VANILLA_MIN_BUILD_HEIGHT;
        UUID rootSubLevelId = root.hasUUID(ROOT_SUBLEVEL_TAG) ? root.getUUID(ROOT_SUBLEVEL_TAG) : null;

        List<RawSublevel> rawSublevels = new ArrayList<>();
        Vector3d rootRelativePosition = null;
        int blockCount = 0;
        ListTag list = root.getList(SUBLEVELS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag sublevelTag = list.getCompound(i);
            List<PreviewBlock> sublevelBlocks = extractBlocks(sublevelTag.getCompound(PLOT_TAG), sourceMinBuildHeight);
            // The map argument is built before addAll runs, so controller states are looked up
            // only among plot blocks and never among contraption blocks.
            sublevelBlocks.addAll(extractRuntimeContraptionBlocks(sublevelTag.getList(RUNTIME_CONTRAPTIONS_TAG, Tag.TAG_COMPOUND), level, indexBlockStates(sublevelBlocks)));
            // Sublevels with no blocks are dropped and do not count toward substructureCount.
            if (sublevelBlocks.isEmpty()) {
                continue;
            }

            blockCount += sublevelBlocks.size();
            // The anchor is the middle of the plot's chunk footprint; the block bounding-box
            // centre is used only when the plot lists no chunks.
            Vector3d localAnchor = computePlotAnchorFromTag(sublevelTag.getCompound(PLOT_TAG), sourceMinBuildHeight);
            if (localAnchor == null) {
                localAnchor = computeCenter(sublevelBlocks);
            }
            Vector3d relativePosition = readVector(sublevelTag.getCompound(RELATIVE_POSITION_TAG));
            // The first kept sublevel fills the root position; a later sublevel whose id equals
            // root_sublevel replaces it. With A first and B marked as root, B's position wins.
            if (rootRelativePosition == null
                    || (rootSubLevelId != null && sublevelTag.hasUUID(SUBLEVEL_ID_TAG) && rootSubLevelId.equals(sublevelTag.getUUID(SUBLEVEL_ID_TAG)))) {
                rootRelativePosition = new Vector3d(relativePosition);
            }
            rawSublevels.add(new RawSublevel(
                    relativePosition,
                    readQuaternion(sublevelTag.getCompound(RELATIVE_ORIENTATION_TAG)),
                    localAnchor,
                    sublevelBlocks
            ));
        }

        if (rawSublevels.isEmpty()) {
            // Nothing to show: zero counts and sizes, a span of 1 and an empty block list.
            return new PortableStructurePreviewData(resolveName(root, fallbackName), 0, 0, 0, 0, 0, 1.0d, 0.0d, new Vector3d(), List.of());
        }

        if (rootRelativePosition == null) {
            rootRelativePosition = new Vector3d(rawSublevels.getFirst().relativePosition());
        }

        List<PreviewBlock> transformedBlocks = new ArrayList<>(blockCount);
        Vector3d min = null;
        Vector3d max = null;
        for (RawSublevel sublevel : rawSublevels) {
            // The position relative to the root is turned by the root orientation; transform
            // changes subAnchor in place.
            Vector3d subAnchor = new Vector3d(sublevel.relativePosition()).sub(rootRelativePosition);
            rootOrientation.transform(subAnchor);

            // The product applies the sublevel's own rotation first and then the root rotation.
            Quaterniond subOrientation = new Quaterniond(rootOrientation).mul(sublevel.relativeOrientation());
            for (PreviewBlock block : sublevel.blocks()) {
                Vector3d localOffset = new Vector3d(block.position()).sub(sublevel.localAnchor());
                subOrientation.transform(localOffset);

                // The sum goes into a new vector, because subAnchor is reused for every block in
                // this sublevel and must not build up offsets.
                Vector3d previewPosition = subAnchor.add(localOffset, new Vector3d());
                transformedBlocks.add(new PreviewBlock(
                        previewPosition,
                        block.state(),
                        new Quaterniond(subOrientation),
                        copyBlockEntityTag(block.blockEntityTag())
                ));

                // The box spans block centres, not block faces, which is why one is added to each
                // extent below.
                if (min == null) {
                    min = new Vector3d(previewPosition);
                    max = new Vector3d(previewPosition);
                } else {
                    min.min(previewPosition);
                    max.max(previewPosition);
                }
            }
        }

        if (min == null || max == null) {
            min = new Vector3d();
            max = new Vector3d();
        }

        // Centres at x 0.5 and 3.5 give round(3 + 1) = 4; rounding absorbs fractional positions
        // left by rotation, and each size is at least 1.
        int width = Math.max(1, (int) Math.round(max.x - min.x + 1));
        int height = Math.max(1, (int) Math.round(max.y - min.y + 1));
        int depth = Math.max(1, (int) Math.round(max.z - min.z + 1));
        double bottomY = min.y;
        // Midpoint of the box, with min left unchanged because the sum is written to a new vector.
        Vector3d overallCenter = min.add(max, new Vector3d()).mul(0.5d);
        List<PreviewBlock> centeredBlocks = new ArrayList<>(transformedBlocks.size());
        // Moves every block so the box midpoint sits at the origin; the block entity tag is copied
        // again, so each result block has its own tag.
        for (PreviewBlock block : transformedBlocks) {
            centeredBlocks.add(new PreviewBlock(
                    new Vector3d(block.position()).sub(overallCenter),
                    block.state(),
                    block.orientation(),
                    copyBlockEntityTag(block.blockEntityTag())
            ));
        }

        double maxSpan = Math.max(width, Math.max(height, depth));
        return new PortableStructurePreviewData(
                resolveName(root, fallbackName),
                rawSublevels.size(),
                centeredBlocks.size(),
                width,
                height,
                depth,
                maxSpan,
                bottomY,
                overallCenter,
                List.copyOf(centeredBlocks)
        );
    }

    /**
     * Reads the sub_levels layout. Blocks stored directly on the root form a group at the origin
     * with no rotation. Each non-empty sub_levels entry forms a group at its position and
     * orientation. Every group is anchored at the centre of its own bounding box.
     */
    private static PortableStructurePreviewData parseCreatePhysicalBlueprint(String fallbackName, CompoundTag root) {
        List<RawSublevel> rawSublevels = new ArrayList<>();
        List<PreviewBlock> rootBlocks = extractStructureTemplateBlocks(root);
        if (!rootBlocks.isEmpty()) {
            rawSublevels.add(new RawSublevel(
                    new Vector3d(),
                    new Quaterniond(),
                    computeCenter(rootBlocks),
                    rootBlocks
            ));
        }

        // Entries without readable blocks are skipped, so they do not count as substructures.
        ListTag subLevels = root.getList("sub_levels", Tag.TAG_COMPOUND);
        for (int i = 0; i < subLevels.size(); i++) {
            CompoundTag subLevel = subLevels.getCompound(i);
            List<PreviewBlock> sublevelBlocks = extractStructureTemplateBlocks(subLevel);
            if (sublevelBlocks.isEmpty()) {
                continue;
            }
            rawSublevels.add(new RawSublevel(
                    readVector(subLevel.getCompound("position")),
                    readQuaternion(subLevel.getCompound("orientation")),
                    computeCenter(sublevelBlocks),
                    sublevelBlocks
            ));
        }

        return finalizePreview(resolveName(root, fallbackName), rawSublevels);
    }

    /**
     * Like the native placement but with no root offset or root rotation: each group's
     * relativePosition is used directly as its place in the preview.
     */
    private static PortableStructurePreviewData finalizePreview(String name, List<RawSublevel> rawSublevels) {
        if (rawSublevels.isEmpty()) {
            return new PortableStructurePreviewData(name, 0, 0, 0, 0, 0, 1.0d, 0.0d, new Vector3d(), List.of());
        }

        // Total block count, used only to size the list up front.
        int blockCount = rawSublevels.stream().mapToInt(rawSublevel -> rawSublevel.blocks().size()).sum();
        List<PreviewBlock> transformedBlocks = new ArrayList<>(blockCount);
        Vector3d min = null;
        Vector3d max = null;

        for (RawSublevel sublevel : rawSublevels) {
            Quaterniond subOrientation = new Quaterniond(sublevel.relativeOrientation());

            for (PreviewBlock block : sublevel.blocks()) {
                Vector3d localOffset = new Vector3d(block.position()).sub(sublevel.localAnchor());
                subOrientation.transform(localOffset);

                // Anchor (2, 0.5, 2), block (3.5, 0.5, 2.5), no rotation and position (10, 0, 0)
                // give (11.5, 0, 0.5).
                Vector3d previewPosition = new Vector3d(sublevel.relativePosition()).add(localOffset);
                transformedBlocks.add(new PreviewBlock(
                        previewPosition,
                        block.state(),
                        new Quaterniond(subOrientation),
                        copyBlockEntityTag(block.blockEntityTag())
                ));

                if (min == null) {
                    min = new Vector3d(previewPosition);
                    max = new Vector3d(previewPosition);
                } else {
                    min.min(previewPosition);
                    max.max(previewPosition);
                }
            }
        }

        if (min == null || max == null) {
            min = new Vector3d();
            max = new Vector3d();
        }

        int width = Math.max(1, (int) Math.round(max.x - min.x + 1));
        int height = Math.max(1, (int) Math.round(max.y - min.y + 1));
        int depth = Math.max(1, (int) Math.round(max.z - min.z + 1));
        double bottomY = min.y;
        Vector3d overallCenter = min.add(max, new Vector3d()).mul(0.5d);
        List<PreviewBlock> centeredBlocks = new ArrayList<>(transformedBlocks.size());
        for (PreviewBlock block : transformedBlocks) {
            centeredBlocks.add(new PreviewBlock(
                    new Vector3d(block.position()).sub(overallCenter),
                    block.state(),
                    block.orientation(),
                    copyBlockEntityTag(block.blockEntityTag())
            ));
        }

        double maxSpan = Math.max(width, Math.max(height, depth));
        return new PortableStructurePreviewData(
                name,
                rawSublevels.size(),
                centeredBlocks.size(),
                width,
                height,
                depth,
                maxSpan,
                bottomY,
                overallCenter,
                List.copyOf(centeredBlocks)
        );
    }

    /**
     * Decodes a plot's chunks. Chunk keys are packed chunk positions written as decimal longs, and
     * section keys are indices counted from the source minimum section. A key that is not a number
     * throws NumberFormatException out of the parse.
     */
    private static List<PreviewBlock> extractBlocks(CompoundTag plotTag, int sourceMinBuildHeight) {
        List<PreviewBlock> blocks = new ArrayList<>();
        CompoundTag chunks = plotTag.getCompound(CHUNKS_TAG);
        // -64 gives section -4.
        int sourceMinSection = SectionPos.blockToSectionCoord(sourceMinBuildHeight);

        for (String chunkKey : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(chunkKey);
            Map<BlockPos, CompoundTag> blockEntities = extractBlockEntities(chunkTag);
            CompoundTag sections = chunkTag.getCompound("sections");
            long packed = Long.parseLong(chunkKey);
            // Chunk coordinates times 16 give the block coordinates of the chunk's corner.
            int baseX = ChunkPos.getX(packed) << 4;
            int baseZ = ChunkPos.getZ(packed) << 4;

            for (String sectionKey : sections.getAllKeys()) {
                CompoundTag sectionTag = sections.getCompound(sectionKey);
                CompoundTag blockStates = sectionTag.getCompound("block_states");
                ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
                if (palette.isEmpty()) {
                    continue;
                }

                // Slots for air or unnamed entries stay null, so those blocks are skipped during
                // the section walk.
                BlockState[] states = new BlockState[palette.size()];
                for (int i = 0; i < palette.size(); i++) {
                    CompoundTag paletteEntry = palette.getCompound(i);
                    if (isRenderablePaletteEntry(paletteEntry)) {
                        states[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteEntry);
                    }
                }

                // Palette indices are packed into longs without spanning entry boundaries.
                long[] data = blockStates.getLongArray("data");
                // Bits per index are enough to hold palette size minus one, but never fewer than
                // 4. A palette of 17 needs 5 bits, giving 12 indices per long with 4 bits unused;
                // a palette of 1 or 2 still uses 4 bits.
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, palette.size() - 1)));
                int valuesPerLong = Math.max(1, 64 / bits);
                long mask = (1L << bits) - 1L;
                // Section key "0" with a minimum section of -4 gives section -4, whose blocks
                // start at Y -64.
                int sectionY = sourceMinSection + Integer.parseInt(sectionKey);

                // A section holds 16 * 16 * 16 = 4096 blocks.
                for (int index = 0; index < 4096; index++) {
                    int paletteIndex;
                    // With no data array, every block of the section uses palette entry 0.
                    if (data.length == 0) {
                        paletteIndex = 0;
                    } else {
                        int arrayIndex = index / valuesPerLong;
                        int bitIndex = (index % valuesPerLong) * bits;
                        // Slots past the end of a short data array also read as entry 0.
                        if (arrayIndex >= data.length) {
                            paletteIndex = 0;
                        } else {
                            paletteIndex = (int) ((data[arrayIndex] >>> bitIndex) & mask);
                        }
                    }

                    if (paletteIndex < 0 || paletteIndex >= states.length || states[paletteIndex] == null) {
                        continue;
                    }

                    // The index runs x fastest, then z, then y: index 273 (binary 1 0001 0001) is
                    // x 1, z 1, y 1.
                    int localX = index & 15;
                    int localZ = (index >> 4) & 15;
                    int localY = (index >> 8) & 15;

                    // Positions are block centres, hence the 0.5 added on each axis.
                    BlockPos blockPos = new BlockPos(baseX + localX, (sectionY << 4) + localY, baseZ + localZ);
                    blocks.add(new PreviewBlock(
                            new Vector3d(blockPos.getX() + 0.5d, blockPos.getY() + 0.5d, blockPos.getZ() + 0.5d),
                            states[paletteIndex],
                            new Quaterniond(),
                            copyBlockEntityTag(blockEntities.get(blockPos))
                    ));
                }
            }
        }

        return blocks;
    }

    /**
     * Reads the palette list plus a blocks list of state index, pos and nbt, either from the root
     * or from a sub_levels entry; a missing or empty tag gives no blocks.
     */
    private static List<PreviewBlock> extractStructureTemplateBlocks(CompoundTag structureTag) {
        List<PreviewBlock> blocks = new ArrayList<>();
        if (structureTag == null || structureTag.isEmpty()) {
            return blocks;
        }

        ListTag palette = structureTag.getList("palette", Tag.TAG_COMPOUND);
        ListTag blockList = structureTag.getList("blocks", Tag.TAG_COMPOUND);
        if (palette.isEmpty() || blockList.isEmpty()) {
            return blocks;
        }

        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag paletteEntry = palette.getCompound(i);
            if (isRenderablePaletteEntry(paletteEntry)) {
                states[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteEntry);
            }
        }

        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag blockTag = blockList.getCompound(i);
            // An entry with no state field reads as 0 and takes the first palette entry.
            int stateIndex = blockTag.getInt("state");
            if (stateIndex < 0 || stateIndex >= states.length || states[stateIndex] == null) {
                continue;
            }

            // Entries with fewer than three coordinates are skipped.
            ListTag posTag = blockTag.getList("pos", Tag.TAG_INT);
            if (posTag.size() < 3) {
                continue;
            }

            BlockPos blockPos = new BlockPos(posTag.getInt(0), posTag.getInt(1), posTag.getInt(2));
            blocks.add(new PreviewBlock(
                    new Vector3d(blockPos.getX() + 0.5d, blockPos.getY() + 0.5d, blockPos.getZ() + 0.5d),
                    states[stateIndex],
                    new Quaterniond(),
                    copyBlockEntityTag(blockTag.getCompound("nbt"))
            ));
        }
        return blocks;
    }

    /**
     * Rebuilds blocks from stored contraptions. Each entry needs a controller position and a
     * non-empty contraption tag. Its blocks are offset from an anchor worked out from the
     * controller's block state in the plot. Any exception drops only that one entry.
     */
    private static List<PreviewBlock> extractRuntimeContraptionBlocks(ListTag runtimeContraptions,
                                                                      @Nullable Level level,
                                                                      Map<BlockPos, BlockState> controllerStates) {
        List<PreviewBlock> blocks = new ArrayList<>();
        if (level == null || runtimeContraptions == null || runtimeContraptions.isEmpty()) {
            return blocks;
        }

        for (int i = 0; i < runtimeContraptions.size(); i++) {
            CompoundTag runtimeTag = runtimeContraptions.getCompound(i);
            BlockPos controllerPos = NbtUtils.readBlockPos(runtimeTag, CONTROLLER_TAG).orElse(null);
            CompoundTag contraptionTag = runtimeTag.getCompound(CONTRAPTION_TAG);
            if (controllerPos == null || contraptionTag.isEmpty()) {
                continue;
            }

            // The controller state may be null when no plot block sits at that position; the
            // anchor rules then fall back.
            BlockPos anchorPos = resolveRuntimeAnchor(runtimeTag, controllerPos, controllerStates.get(controllerPos));
            try {
                Object contraption = readContraption(level, contraptionTag);
                Map<?, ?> contraptionBlocks = getContraptionBlocks(contraption);
                if (contraptionBlocks == null || contraptionBlocks.isEmpty()) {
                    continue;
                }

                for (Object value : contraptionBlocks.values()) {
                    // Values of any other type are ignored.
                    if (!(value instanceof StructureTemplate.StructureBlockInfo blockInfo)) {
                        continue;
                    }
                    if (!isRenderableBlockState(blockInfo.state())) {
                        continue;
                    }

                    // Contraption block positions are offsets from the anchor.
                    BlockPos blockPos = anchorPos.offset(blockInfo.pos());
                    blocks.add(new PreviewBlock(
                            new Vector3d(blockPos.getX() + 0.5d, blockPos.getY() + 0.5d, blockPos.getZ() + 0.5d),
                            blockInfo.state(),
                            new Quaterniond(),
                            withBlockEntityPos(blockInfo.nbt(), blockPos)
                    ));
                }
            } catch (Exception ignored) {
            }
        }
        return blocks;
    }

    /**
     * Subtracts the 0.5 centring to get back integer positions; a later block at the same position
     * overwrites an earlier one.
     */
    private static Map<BlockPos, BlockState> indexBlockStates(List<PreviewBlock> blocks) {
        Map<BlockPos, BlockState> states = new HashMap<>();
        for (PreviewBlock block : blocks) {
            BlockPos pos = BlockPos.containing(
                    block.position().x - 0.5d,
                    block.position().y - 0.5d,
                    block.position().z - 0.5d
            );
            states.put(pos, block.state());
        }
        return states;
    }

    /**
     * Only cbc_pitch has its own rule; create_controlled and any other or missing kind use the
     * controller's facing.
     */
    private static BlockPos resolveRuntimeAnchor(CompoundTag runtimeTag, BlockPos controllerPos, @Nullable BlockState controllerState) {
        String kind = runtimeTag.getString(KIND_TAG);
        if (KIND_CBC_PITCH.equals(kind)) {
            return resolveCbcPitchAnchor(runtimeTag, controllerPos, controllerState);
        }
        if (KIND_CREATE_CONTROLLED.equals(kind)) {
            return resolveControlledAnchor(controllerPos, controllerState);
        }
        return resolveControlledAnchor(controllerPos, controllerState);
    }

    /**
     * The anchor is one block in front of the controller, taking north when there is no state or
     * no FACING property.
     */
    private static BlockPos resolveControlledAnchor(BlockPos controllerPos, @Nullable BlockState controllerState) {
        Direction facing = controllerState != null && controllerState.hasProperty(BlockStateProperties.FACING)
                ? controllerState.getValue(BlockStateProperties.FACING)
                : Direction.NORTH;
        return controllerPos.relative(facing);
    }

    /**
     * Tried in order. A vertical direction puts the anchor two blocks against it, so UP gives two
     * below. A horizontal facing gives one block ahead. Failing both, the stored initial
     * orientation is used, but only when the entity class name matches. Otherwise the anchor is
     * the controller itself.
     */
    private static BlockPos resolveCbcPitchAnchor(CompoundTag runtimeTag, BlockPos controllerPos, @Nullable BlockState controllerState) {
        String entityClass = runtimeTag.getString(ENTITY_CLASS_TAG);
        if (controllerState != null && controllerState.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)) {
            Direction vertical = controllerState.getValue(BlockStateProperties.VERTICAL_DIRECTION);
            return controllerPos.relative(vertical, -2);
        }
        if (controllerState != null && controllerState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction horizontal = controllerState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return controllerPos.relative(horizontal);
        }

        Direction initial = parseDirection(runtimeTag.getString(INITIAL_ORIENTATION_TAG), Direction.NORTH);
        if (entityClass.contains("PitchOrientedContraptionEntity")) {
            return controllerPos.relative(initial);
        }
        return controllerPos;
    }

    private static Direction parseDirection(String serialized, Direction fallback) {
        if (serialized == null || serialized.isBlank()) {
            return fallback;
        }
        // Unknown names come back null and fall back as well.
        Direction parsed = Direction.byName(serialized);
        return parsed != null ? parsed : fallback;
    }

    /**
     * Block entities are keyed by their stored x, y and z; entries missing any of these are
     * dropped.
     */
    private static Map<BlockPos, CompoundTag> extractBlockEntities(CompoundTag chunkTag) {
        Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        ListTag list = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag blockEntityTag = list.getCompound(i);
            BlockPos pos = readBlockEntityPos(blockEntityTag);
            if (pos != null) {
                blockEntities.put(pos, copyBlockEntityTag(blockEntityTag));
            }
        }
        return blockEntities;
    }

    private static BlockPos readBlockEntityPos(CompoundTag blockEntityTag) {
        if (blockEntityTag == null || blockEntityTag.isEmpty()) {
            return null;
        }
        if (!blockEntityTag.contains("x", Tag.TAG_INT) || !blockEntityTag.contains("y", Tag.TAG_INT) || !blockEntityTag.contains("z", Tag.TAG_INT)) {
            return null;
        }
        return new BlockPos(blockEntityTag.getInt("x"), blockEntityTag.getInt("y"), blockEntityTag.getInt("z"));
    }

    /**
     * Copies so that no two preview blocks, and no preview block and its source tag, share one tag
     * object.
     */
    private static CompoundTag copyBlockEntityTag(CompoundTag blockEntityTag) {
        return blockEntityTag == null ? null : blockEntityTag.copy();
    }

    /**
     * Empty or missing tags become null rather than a tag holding only a position.
     */
    private static CompoundTag withBlockEntityPos(CompoundTag blockEntityTag, BlockPos pos) {
        if (blockEntityTag == null || blockEntityTag.isEmpty()) {
            return null;
        }
        CompoundTag copy = blockEntityTag.copy();
        copy.putInt("x", pos.getX());
        copy.putInt("y", pos.getY());
        copy.putInt("z", pos.getZ());
        return copy;
    }

    /**
     * The name stored in the blueprint comes first, then the caller's fallback, then "vehicle".
     */
    private static String resolveName(CompoundTag root, String fallbackName) {
        String rootName = root.getString("name");
        if (!rootName.isBlank()) {
            return rootName;
        }
        if (!fallbackName.isBlank()) {
            return fallbackName;
        }
        return "vehicle";
    }

    /**
     * Midpoint of the bounding box of the given positions; the list must not be empty, and every
     * caller checks this first.
     */
    private static Vector3d computeCenter(List<PreviewBlock> blocks) {
        Vector3d min = new Vector3d(blocks.getFirst().position());
        Vector3d max = new Vector3d(blocks.getFirst().position());
        for (PreviewBlock block : blocks) {
            min.min(block.position());
            max.max(block.position());
        }
        return min.add(max, new Vector3d()).mul(0.5d);
    }

    /**
     * Centre of the chunk range in block units, at a fixed height of 128. Chunks 0 to 1 give (0 +
     * 1 + 1) * 8 = 16, and a single chunk 0 gives 8. Null when there are no chunks.
     */
    private static Vector3d computePlotAnchorFromTag(CompoundTag plotTag, int sourceMinBuildHeight) {
        CompoundTag chunks = plotTag.getCompound(CHUNKS_TAG);
        boolean foundChunk = false;
        int minChunkX = 0;
        int minChunkZ = 0;
        int maxChunkX = 0;
        int maxChunkZ = 0;

        for (String key : chunks.getAllKeys()) {
            long packedChunkPos = Long.parseLong(key);
            int chunkX = ChunkPos.getX(packedChunkPos);
            int chunkZ = ChunkPos.getZ(packedChunkPos);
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
                ((minChunkX + maxChunkX + 1.0d) * 8.0d),
                128.0d,
                ((minChunkZ + maxChunkZ + 1.0d) * 8.0d)
        );
    }

    /**
     * A missing tag gives the zero vector; missing fields read as 0.
     */
    private static Vector3d readVector(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return new Vector3d();
        }
        return new Vector3d(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }

    /**
     * A missing tag gives the identity rotation; components are read in x, y, z, w order and used
     * without normalising.
     */
    private static Quaterniond readQuaternion(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return new Quaterniond();
        }
        return new Quaterniond(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getDouble("w"));
    }

    /**
     * Keeps any entry with a non-blank Name other than the three air blocks.
     */
    private static boolean isRenderablePaletteEntry(CompoundTag paletteEntry) {
        if (paletteEntry == null || paletteEntry.isEmpty()) {
            return false;
        }
        String blockName = paletteEntry.getString("Name");
        if (blockName.isBlank()) {
            return false;
        }
        return !"minecraft:air".equals(blockName)
                && !"minecraft:cave_air".equals(blockName)
                && !"minecraft:void_air".equals(blockName);
    }

    private static boolean isRenderableBlockState(@Nullable BlockState state) {
        return state != null && !state.isAir();
    }

    /**
     * Returns null when the reflective lookup failed. The tag is copied before the call, so the
     * caller's tag is passed on unchanged.
     */
    @Nullable
    private static Object readContraption(Level level, CompoundTag contraptionTag) throws ReflectiveOperationException {
        ensureContraptionReflection();
        if (contraptionFromNbtMethod == null) {
            return null;
        }
        return contraptionFromNbtMethod.invoke(null, level, contraptionTag.copy(), false);
    }

    /**
     * Any result that is not a Map is treated as no blocks.
     */
    @Nullable
    private static Map<?, ?> getContraptionBlocks(@Nullable Object contraption) throws ReflectiveOperationException {
        ensureContraptionReflection();
        if (contraption == null || contraptionGetBlocksMethod == null) {
            return null;
        }
        Object blocks = contraptionGetBlocksMethod.invoke(contraption);
        return blocks instanceof Map<?, ?> map ? map : null;
    }

    /**
     * The flag is set before the lookup, so a failed lookup is not retried; on failure both
     * handles stay null and contraptions are skipped.
     */
    private static void ensureContraptionReflection() {
        if (contraptionReflectionAttempted) {
            return;
        }
        contraptionReflectionAttempted = true;
        try {
            Class<?> contraptionClass = Class.forName("com.simibubi.create.content.contraptions.Contraption");
            contraptionFromNbtMethod = contraptionClass.getMethod("fromNBT", Level.class, CompoundTag.class, boolean.class);
            contraptionGetBlocksMethod = contraptionClass.getMethod("getBlocks");
        } catch (ReflectiveOperationException ignored) {
            contraptionFromNbtMethod = null;
            contraptionGetBlocksMethod = null;
        }
    }

    /**
     * One block of the preview: centre position, state, rotation from all enclosing orientations,
     * and a block entity tag that may be null.
     */
    record PreviewBlock(Vector3d position, BlockState state, Quaterniond orientation, CompoundTag blockEntityTag) {
    }

    /**
     * A group of blocks before placement: where it sits, how it is turned, and the point in its
     * own coordinates that it turns about.
     */
    private record RawSublevel(Vector3d relativePosition, Quaterniond relativeOrientation, Vector3d localAnchor, List<PreviewBlock> blocks) {
    }
}
