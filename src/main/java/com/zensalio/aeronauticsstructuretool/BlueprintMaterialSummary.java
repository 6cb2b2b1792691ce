package com.zensalio.aeronauticsstructuretool;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * How many blocks of each id a blueprint holds, counted from the block palettes of every sub-level's
 * plot. Air (minecraft:air, cave_air, void_air) is left out, and so are runtime contraptions, which
 * are not part of the plot. counts is sorted by id and cannot be modified.
 */
public record BlueprintMaterialSummary(Map<String, Integer> counts) {
    private static final String ROOT_KEY = "AST_MaterialSummary";
    private static final String BLOCKS_TAG = "blocks";
    /**
     * 16 × 16 × 16 blocks per section.
     */
    private static final int SECTION_BLOCKS = 4096;

    public BlueprintMaterialSummary {
        // Copying into a TreeMap orders the counts by id, and later changes to the caller's map do
        // not show here.
        counts = Collections.unmodifiableMap(new TreeMap<>(counts));
    }

    /**
     * Counts every non-air block of every sub-level's plot (entry "plot" of each element of
     * sublevelsTag), reading the section palettes as the plot was saved: chunks → sections →
     * block_states with palette and packed data. Every section holds 4096 blocks wherever it sits,
     * so the count does not depend on the saving level's minBuildHeight.
     */
    public static BlueprintMaterialSummary captureFromSublevels(ListTag sublevelsTag, int minBuildHeight) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int index = 0; index < sublevelsTag.size(); index++) {
            // A missing "plot", "chunks" or "sections" reads as an empty compound, so that
            // sub-level adds nothing.
            CompoundTag chunks = sublevelsTag.getCompound(index).getCompound("plot").getCompound("chunks");
            for (String chunkKey : chunks.getAllKeys()) {
                CompoundTag sections = chunks.getCompound(chunkKey).getCompound("sections");
                for (String sectionKey : sections.getAllKeys()) {
                    countSection(sections.getCompound(sectionKey).getCompound("block_states"), counts);
                }
            }
        }
        return new BlueprintMaterialSummary(counts);
    }

    /**
     * Reads the summary stored under AST_MaterialSummary in a whole blueprint root. A blueprint
     * without that key, for example one saved before summaries existed, gives an empty summary.
     */
    public static BlueprintMaterialSummary readFromRoot(CompoundTag root) {
        Map<String, Integer> counts = new TreeMap<>();
        // A root without the key reads as an empty compound, which gives the empty summary.
        CompoundTag blocks = root.getCompound(ROOT_KEY).getCompound(BLOCKS_TAG);
        for (String id : blocks.getAllKeys()) {
            counts.put(id, blocks.getInt(id));
        }
        return new BlueprintMaterialSummary(counts);
    }

    /**
     * {blocks: {"namespace:path": count, ...}}, the form readFromRoot reads back.
     */
    public CompoundTag toTag() {
        CompoundTag blocks = new CompoundTag();
        counts.forEach(blocks::putInt);
        CompoundTag tag = new CompoundTag();
        tag.put(BLOCKS_TAG, blocks);
        return tag;
    }

    /**
     * Same unpacking as PreviewBlueprintData: entries of max(4, bits for the largest palette index)
     * bits, whole entries per long; an empty data array reads as palette entry 0.
     */
    private static void countSection(CompoundTag blockStates, Map<String, Integer> counts) {
        ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
        // A section without a palette adds nothing, not even air.
        if (palette.isEmpty()) {
            return;
        }
        long[] data = blockStates.getLongArray("data");
        // Bits for the largest index, at least 4: a palette of 1 to 16 entries uses 4 bits, and 17
        // entries (largest index 16) use 5.
        int bitsPerEntry = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // Entries never straddle two longs: at 5 bits a long holds 12 entries and 4 bits stay
        // unused, so 4096 blocks take 342 longs.
        int valuesPerLong = 64 / bitsPerEntry;
        long mask = (1L << bitsPerEntry) - 1L;
        for (int blockIndex = 0; blockIndex < SECTION_BLOCKS; blockIndex++) {
            int dataIndex = blockIndex / valuesPerLong;
            // An index past the end of data reads as entry 0, so an empty array fills the section
            // with palette entry 0.
            int paletteIndex = dataIndex >= data.length
                    ? 0
                    : (int) ((data[dataIndex] >>> ((blockIndex % valuesPerLong) * bitsPerEntry)) & mask);
            String id = palette.getCompound(paletteIndex).getString("Name");
            // Only these three ids count as air; every other id is counted.
            if (!id.equals("minecraft:air") && !id.equals("minecraft:cave_air") && !id.equals("minecraft:void_air")) {
                counts.merge(id, 1, Integer::sum);
            }
        }
    }
}
