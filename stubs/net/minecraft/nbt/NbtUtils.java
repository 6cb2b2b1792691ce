// Stand-in for Minecraft's NbtUtils: block positions stored as an int array [x, y, z].
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.BlockPos;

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
}
