// Stand-in for Minecraft's NumericTag: a numeric NBT value readable as any primitive width.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default long getAsLong() {
        return getAsNumber().longValue();
    }

    /**
     * Truncates toward zero, so -1.5 gives -1; Minecraft's float and double tags floor it to -2.
     */
    default int getAsInt() {
        return getAsNumber().intValue();
    }

    default byte getAsByte() {
        return getAsNumber().byteValue();
    }

    default float getAsFloat() {
        return getAsNumber().floatValue();
    }

    default double getAsDouble() {
        return getAsNumber().doubleValue();
    }
}
