// Stand-in for Minecraft's Block: a block kind with its state properties and an optional block entity.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final List<Property<?>> properties;
    private final BlockState defaultState;
    private BlockEntityType<?> blockEntityType;

    public Block(Property<?>... properties) {
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.defaultState = new BlockState(this, values);
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Gives this block a block entity, created whenever the block is placed. */
    public Block withBlockEntity(BlockEntityType<?> type) {
        this.blockEntityType = type;
        return this;
    }

    public BlockEntityType<?> getBlockEntityType() {
        return blockEntityType;
    }
}
