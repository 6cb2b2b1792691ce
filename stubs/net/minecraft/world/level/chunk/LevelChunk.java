// Stand-in for Minecraft's LevelChunk: the block states and block entities of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** The non-air block states of this chunk by position. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return blockStates;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blockStates.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Sets a state and returns the previous one; air is not stored. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Returns the old state even when it is unchanged; Minecraft's setBlockState returns null
        // then.
        BlockState previous = state.isAir() ? blockStates.remove(pos) : blockStates.put(pos, state);
        return previous == null ? Blocks.AIR.defaultBlockState() : previous;
    }
}
