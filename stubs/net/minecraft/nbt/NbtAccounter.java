// Stand-in for Minecraft's NbtAccounter: limits how many payload bytes and how many nesting
// levels a read may consume. Reading past a limit fails with an IOException.
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private static final int DEFAULT_MAX_DEPTH = 512;

    private final long maxBytes;
    private final int maxDepth;
    private long usedBytes;
    private int depth;

    public NbtAccounter(long maxBytes, int maxDepth) {
        this.maxBytes = maxBytes;
        this.maxDepth = maxDepth;
    }

    /** No byte limit; nesting still limited to 512 levels. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, DEFAULT_MAX_DEPTH);
    }

    /**
     * Throws a checked IOException; Minecraft's accounter throws an unchecked
     * NbtAccounterException.
     */
    void accountBytes(long bytes) throws IOException {
        if (bytes > maxBytes - usedBytes) {
            throw new IOException("NBT tag too big: more than " + maxBytes + " bytes");
        }
        usedBytes += bytes;
    }

    void pushDepth() throws IOException {
        if (depth >= maxDepth) {
            throw new IOException("NBT tag nested deeper than " + maxDepth);
        }
        depth++;
    }

    void popDepth() {
        depth--;
    }
}
