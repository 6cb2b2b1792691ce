// Stand-in for Sable's PlotChunkHolder: holds one chunk of a plot that has blocks in it.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

public final class PlotChunkHolder {
    private final LevelChunk chunk;

    public PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlotChunkHolder holder && holder.chunk == chunk;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(chunk);
    }
}
