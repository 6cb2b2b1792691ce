// Stand-in for Minecraft's BlockStateProperties: the direction properties the mod reads.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only three of Minecraft's properties are defined, with matching names and value order.
 */
public final class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final DirectionProperty VERTICAL_DIRECTION = DirectionProperty.create("vertical_direction",
            Direction.UP, Direction.DOWN);

    private BlockStateProperties() {
    }
}
