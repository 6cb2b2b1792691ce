// Stand-in for Minecraft's NbtUtils: block positions stored as an int array [x, y, z], block states as
// {Name, Properties} compounds.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    /** Empty unless the key holds an int array of exactly three values. */
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] values = tag.getIntArray(key);
        return values.length == 3 ? Optional.of(new BlockPos(values[0], values[1], values[2])) : Optional.empty();
    }

    /** Name is the block's registry id; Properties is left out when the block has none. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        Map<String, String> names = state.propertyNames();
        if (!names.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            names.forEach(properties::putString);
            tag.put("Properties", properties);
        }
        return tag;
    }

    /**
     * The state an entry names; a missing, malformed or unregistered name gives air. Properties the
     * block does not have, or values it does not allow, keep the default value.
     */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Block block;
        try {
            block = blocks.get(ResourceLocation.parse(tag.getString("Name")));
        } catch (IllegalArgumentException invalidName) {
            block = null;
        }
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : block.getProperties()) {
            if (properties.contains(property.getName(), Tag.TAG_STRING)) {
                state = withValue(state, property, properties.getString(property.getName()));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(state);
    }
}
