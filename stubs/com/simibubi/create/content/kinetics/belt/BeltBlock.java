// Stand-in for Create's BeltBlock: a horizontal belt segment block; straight runs of segments facing the same way form one belt.
package com.simibubi.create.content.kinetics.belt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Chain rule: a belt is a straight run of belt blocks (each with a BeltBlockEntity) sharing one
 * HORIZONTAL_FACING, where each segment lies one block further along that facing than the one before.
 * The segment with no such predecessor is the start (the controller).
 */
public class BeltBlock extends Block {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BeltBlock INSTANCE = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("create", "belt"), new BeltBlock());

    public BeltBlock() {
        super(HORIZONTAL_FACING);
        withBlockEntity(BeltBlockEntity.TYPE);
    }

    /**
     * Re-links the whole belt that the segment at pos belongs to: every segment gets the start as
     * controller, its index from the start and the chain length, and is sent an update. Does nothing
     * on a client level or when pos is not a belt segment.
     */
    public static void initBelt(Level level, BlockPos pos) {
        if (level.isClientSide) {
            return;
        }
        List<BlockPos> chain = getBeltChain(level, pos);
        if (chain.isEmpty()) {
            return;
        }
        BlockPos controller = chain.getFirst();
        for (int i = 0; i < chain.size(); i++) {
            if (level.getBlockEntity(chain.get(i)) instanceof BeltBlockEntity segment) {
                segment.setChainPosition(controller, i, chain.size());
                segment.notifyUpdate();
            }
        }
    }

    /** All segments of the belt through pos, start first; empty when pos is not a belt segment. */
    public static List<BlockPos> getBeltChain(Level level, BlockPos pos) {
        List<BlockPos> chain = new ArrayList<>();
        BlockState state = level.getBlockState(pos);
        if (!isSegment(level, pos, state)) {
            return chain;
        }
        // Only flat runs along one facing are followed here, unlike Create, whose belts also chain
        // through sloped and vertical segments.
        Direction facing = state.getValue(HORIZONTAL_FACING);
        BlockPos start = pos;
        while (isSegment(level, start.relative(facing, -1), facing)) {
            start = start.relative(facing, -1);
        }
        for (BlockPos current = start; isSegment(level, current, facing); current = current.relative(facing)) {
            chain.add(current);
        }
        return chain;
    }

    private static boolean isSegment(Level level, BlockPos pos, BlockState state) {
        return state != null
                && state.getBlock() instanceof BeltBlock
                && state.hasProperty(HORIZONTAL_FACING)
                && level.getBlockEntity(pos) instanceof BeltBlockEntity;
    }

    private static boolean isSegment(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return isSegment(level, pos, state) && state.getValue(HORIZONTAL_FACING) == facing;
    }
}
