// Stand-in for Sable's ServerLevelPlot: a far-out square of chunks holding a sub-level's blocks, with chunk-section NBT save/load.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Plot n covers chunks [ORIGIN_CHUNK + (n % GRID_WIDTH) * SIZE_CHUNKS, + SIZE_CHUNKS - 1] on x and
 * [ORIGIN_CHUNK + (n / GRID_WIDTH) * SIZE_CHUNKS, + SIZE_CHUNKS - 1] on z, so every plot block lies more
 * than 320000 blocks out on both axes.
 */
public class ServerLevelPlot {
    public static final int ORIGIN_CHUNK = 20000;
    public static final int SIZE_CHUNKS = 64;
    public static final int GRID_WIDTH = 256;
    public static final int MAX_PLOTS = GRID_WIDTH * GRID_WIDTH;

    private final ServerLevel level;
    private final int index;
    private final ChunkPos chunkMin;
    private final ChunkPos chunkMax;

    public ServerLevelPlot(ServerLevel level, int index) {
        if (index < 0 || index >= MAX_PLOTS) {
            throw new IllegalArgumentException("Plot index out of range: " + index);
        }
        this.level = level;
        this.index = index;
        int minX = ORIGIN_CHUNK + (index % GRID_WIDTH) * SIZE_CHUNKS;
        int minZ = ORIGIN_CHUNK + (index / GRID_WIDTH) * SIZE_CHUNKS;
        this.chunkMin = new ChunkPos(minX, minZ);
        this.chunkMax = new ChunkPos(minX + SIZE_CHUNKS - 1, minZ + SIZE_CHUNKS - 1);
    }

    /** The index of the plot whose square holds this chunk, or -1 when no plot does. */
    public static int indexAt(int chunkX, int chunkZ) {
        int gridX = Math.floorDiv(chunkX - ORIGIN_CHUNK, SIZE_CHUNKS);
        int gridZ = Math.floorDiv(chunkZ - ORIGIN_CHUNK, SIZE_CHUNKS);
        if (gridX < 0 || gridZ < 0 || gridX >= GRID_WIDTH || gridZ >= GRID_WIDTH) {
            return -1;
        }
        return gridZ * GRID_WIDTH + gridX;
    }

    public int getIndex() {
        return index;
    }

    public ChunkPos getChunkMin() {
        return chunkMin;
    }

    public ChunkPos getChunkMax() {
        return chunkMax;
    }

    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= chunkMin.x && chunkX <= chunkMax.x && chunkZ >= chunkMin.z && chunkZ <= chunkMax.z;
    }

    /** Whether the block column lies in this plot's square (any height). */
    public boolean contains(BlockPos pos) {
        return containsChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Level chunk to chunk relative to the plot's min chunk. */
    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - chunkMin.x, global.z - chunkMin.z);
    }

    /** Chunk relative to the plot's min chunk to level chunk. */
    public ChunkPos toGlobal(ChunkPos local) {
        return new ChunkPos(local.x + chunkMin.x, local.z + chunkMin.z);
    }

    /** Middle of the square, at the middle of the level's build height. */
    public BlockPos getCenterBlock() {
        int centerY = level.getMinBuildHeight() + level.getSectionsCount() * 8;
        return new BlockPos(chunkMin.getMinBlockX() + SIZE_CHUNKS * 8, centerY, chunkMin.getMinBlockZ() + SIZE_CHUNKS * 8);
    }

    /** The plot's chunks that hold blocks or block entities, by x then z. */
    public List<PlotChunkHolder> getLoadedChunks() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (LevelChunk chunk : level.getLoadedChunks()) {
            if (containsChunk(chunk.getPos().x, chunk.getPos().z)
                    && (!chunk.getBlockStates().isEmpty() || !chunk.getBlockEntities().isEmpty())) {
                chunks.add(chunk);
            }
        }
        chunks.sort(Comparator.comparingInt((LevelChunk chunk) -> chunk.getPos().x).thenComparingInt(chunk -> chunk.getPos().z));
        List<PlotChunkHolder> holders = new ArrayList<>();
        for (LevelChunk chunk : chunks) {
            holders.add(new PlotChunkHolder(chunk));
        }
        return holders;
    }

    /** The non-air blocks of the plot by position. */
    public Map<BlockPos, BlockState> getBlocks() {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (PlotChunkHolder holder : getLoadedChunks()) {
            blocks.putAll(holder.getChunk().getBlockStates());
        }
        return blocks;
    }

    /** Box of the non-air blocks, or null when the plot has none. */
    public BoundingBox3i getBlockBounds() {
        BoundingBox3i bounds = null;
        for (BlockPos pos : getBlocks().keySet()) {
            bounds = bounds == null
                    ? new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
                    : bounds.expandTo(pos.getX(), pos.getY(), pos.getZ());
        }
        return bounds;
    }

    /** Box of the non-air blocks; an empty plot gives its whole square over the build height. */
    public BoundingBox3ic getBoundingBox() {
        BoundingBox3i blocks = getBlockBounds();
        if (blocks != null) {
            return blocks;
        }
        int minY = level.getMinBuildHeight();
        return new BoundingBox3i(chunkMin.getMinBlockX(), minY, chunkMin.getMinBlockZ(),
                chunkMax.getMinBlockX() + 15, minY + level.getSectionsCount() * 16 - 1, chunkMax.getMinBlockZ() + 15);
    }

    /** Removes every block and block entity of the plot. */
    public void clear() {
        for (PlotChunkHolder holder : getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            for (BlockPos pos : new ArrayList<>(chunk.getBlockStates().keySet())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            for (BlockPos pos : new ArrayList<>(chunk.getBlockEntities().keySet())) {
                level.removeBlockEntity(pos);
            }
        }
    }

    /**
     * {chunks: {"<plot-local ChunkPos long>": {sections: {"<index from the level's lowest section>":
     * {block_states: {palette: [...], data: [...]}}}, block_entities: [full-metadata tags, level positions]}}}.
     * Sections are 16x16x16 blocks in index order y*256 + z*16 + x; data packs palette indices with
     * max(4, bits for the largest index) bits, whole entries per long; a one-entry palette has no data.
     */
    public CompoundTag save() {
        int minSection = level.getMinBuildHeight() >> 4;
        CompoundTag chunks = new CompoundTag();
        for (PlotChunkHolder holder : getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            Map<Integer, BlockState[]> sectionStates = new TreeMap<>();
            chunk.getBlockStates().forEach((pos, state) -> {
                if (!state.isAir()) {
                    BlockState[] states = sectionStates.computeIfAbsent((pos.getY() >> 4) - minSection, key -> new BlockState[4096]);
                    states[((pos.getY() & 15) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15)] = state;
                }
            });
            CompoundTag sections = new CompoundTag();
            sectionStates.forEach((sectionIndex, states) -> sections.put(String.valueOf(sectionIndex), writeSection(states)));
            ListTag blockEntities = new ListTag();
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
            }
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.put("sections", sections);
            chunkTag.put("block_entities", blockEntities);
            ChunkPos local = toLocal(chunk.getPos());
            chunks.put(Long.toString(ChunkPos.asLong(local.x, local.z)), chunkTag);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("chunks", chunks);
        return tag;
    }

    /**
     * Replaces the plot's contents with a tag in the save() form: chunk keys are plot-local, blocks are
     * placed in this plot's chunks, and block entities are recreated at their in-chunk position (x and z
     * taken modulo 16, y as stored) in the chunk their entry belongs to. Unknown block names read as air;
     * a block entity is only recreated on a non-air block. Chunks outside the plot's square and other
     * keys are ignored.
     */
    public void load(CompoundTag tag) {
        clear();
        int minSection = level.getMinBuildHeight() >> 4;
        CompoundTag chunks = tag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            long packed;
            try {
                packed = Long.parseLong(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            ChunkPos global = toGlobal(new ChunkPos(packed));
            if (!containsChunk(global.x, global.z)) {
                continue;
            }
            CompoundTag chunkTag = chunks.getCompound(key);
            CompoundTag sections = chunkTag.getCompound("sections");
            for (String sectionKey : sections.getAllKeys()) {
                int sectionIndex;
                try {
                    sectionIndex = Integer.parseInt(sectionKey);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                readSection(sections.getCompound(sectionKey).getCompound("block_states"), global, (minSection + sectionIndex) << 4);
            }
            ListTag blockEntities = chunkTag.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag blockEntityTag = blockEntities.getCompound(i);
                BlockPos pos = new BlockPos(global.getMinBlockX() + Math.floorMod(blockEntityTag.getInt("x"), 16),
                        blockEntityTag.getInt("y"), global.getMinBlockZ() + Math.floorMod(blockEntityTag.getInt("z"), 16));
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, blockEntityTag, level.registryAccess());
                if (blockEntity != null) {
                    level.setBlockEntity(blockEntity);
                }
            }
        }
    }

    private static CompoundTag writeSection(BlockState[] states) {
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        int[] indices = new int[4096];
        for (int i = 0; i < 4096; i++) {
            BlockState state = states[i] == null ? Blocks.AIR.defaultBlockState() : states[i];
            indices[i] = palette.computeIfAbsent(state, key -> palette.size());
        }
        ListTag paletteTag = new ListTag();
        palette.keySet().forEach(state -> paletteTag.add(NbtUtils.writeBlockState(state)));
        CompoundTag blockStates = new CompoundTag();
        blockStates.put("palette", paletteTag);
        if (palette.size() > 1) {
            int bits = bitsFor(palette.size());
            int perLong = 64 / bits;
            long[] data = new long[(4096 + perLong - 1) / perLong];
            for (int i = 0; i < 4096; i++) {
                data[i / perLong] |= (long) indices[i] << ((i % perLong) * bits);
            }
            blockStates.put("data", new LongArrayTag(data));
        }
        CompoundTag section = new CompoundTag();
        section.put("block_states", blockStates);
        return section;
    }

    private void readSection(CompoundTag blockStates, ChunkPos chunk, int baseY) {
        ListTag paletteTag = blockStates.getList("palette", Tag.TAG_COMPOUND);
        if (paletteTag.isEmpty()) {
            return;
        }
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
        }
        long[] data = blockStates.getLongArray("data");
        int bits = bitsFor(palette.length);
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1L;
        for (int i = 0; i < 4096; i++) {
            int slot = i / perLong;
            int paletteIndex = data.length == 0 || slot >= data.length ? 0 : (int) ((data[slot] >>> ((i % perLong) * bits)) & mask);
            BlockState state = paletteIndex < palette.length ? palette[paletteIndex] : null;
            if (state != null && !state.isAir()) {
                level.setBlock(new BlockPos(chunk.getMinBlockX() + (i & 15), baseY + ((i >> 8) & 15), chunk.getMinBlockZ() + ((i >> 4) & 15)), state, 3);
            }
        }
    }

    /** At least 4 bits, else enough for the largest palette index. */
    private static int bitsFor(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    @Override
    public String toString() {
        return "ServerLevelPlot{" + index + ", chunks " + chunkMin + " .. " + chunkMax + "}";
    }
}
