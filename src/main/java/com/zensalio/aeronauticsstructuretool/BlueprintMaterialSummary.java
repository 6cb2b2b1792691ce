package com.zensalio.aeronauticsstructuretool;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.SectionPos;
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
    private static final String PLOT_TAG = "plot";
    private static final String CHUNKS_TAG = "chunks";
    private static final int SECTION_BLOCKS = 4096;
    // The lowest and highest block Y any dimension may have (vanilla DimensionType.MIN_Y/MAX_Y).
    private static final long LOWEST_WORLD_Y = -2032L;
    private static final long HIGHEST_WORLD_Y = 2031L;

    public BlueprintMaterialSummary {
        counts = Collections.unmodifiableMap(new TreeMap<>(counts));
    }

    /**
     * Counts every non-air block of every sub-level's plot (entry "plot" of each element of
     * sublevelsTag), reading the section palettes exactly as the plot was saved: chunks → sections
     * → block_states with palette and packed data.
     *
     * Section keys are section indices counted from the lowest section of the saving level, whose
     * floor is minBuildHeight. The count itself does not depend on height; minBuildHeight only
     * decides which sections are real: a key that is not a number (the plot loader skips those too)
     * or an index that puts the section below that level's floor or outside the range any dimension
     * can have is treated as corrupt and not counted. Chunk keys that are not numbers are skipped
     * for the same reason.
     */
    public static BlueprintMaterialSummary captureFromSublevels(ListTag sublevelsTag, int minBuildHeight) {
        Map<String, Long> totals = new TreeMap<>();
        if (sublevelsTag != null) {
            long minSection = SectionPos.blockToSectionCoord(minBuildHeight);
            for (int index = 0; index < sublevelsTag.size(); index++) {
                CompoundTag plotTag = sublevelsTag.getCompound(index).getCompound(PLOT_TAG);
                countPlot(plotTag, minSection, totals);
            }
        }

        Map<String, Integer> counts = new TreeMap<>();
        // Counts beyond the int range are capped rather than wrapped.
        totals.forEach((id, count) -> counts.put(id, (int) Math.min(Integer.MAX_VALUE, count)));
        return new BlueprintMaterialSummary(counts);
    }

    /**
     * Reads the summary stored under AST_MaterialSummary in a whole blueprint root. A blueprint
     * without that key, for example one saved before summaries existed, gives an empty summary.
     * Entries that are not numbers or are not positive are ignored.
     */
    public static BlueprintMaterialSummary readFromRoot(CompoundTag root) {
        Map<String, Integer> counts = new TreeMap<>();
        if (root == null || !root.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return new BlueprintMaterialSummary(counts);
        }

        CompoundTag blocks = root.getCompound(ROOT_KEY).getCompound(BLOCKS_TAG);
        for (String id : blocks.getAllKeys()) {
            if (id.isBlank() || !blocks.contains(id, Tag.TAG_ANY_NUMERIC)) {
                continue;
            }
            int count = blocks.getInt(id);
            if (count > 0) {
                counts.put(id, count);
            }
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
     * The number of blocks over all ids, capped at Integer.MAX_VALUE.
     */
    public int totalBlocks() {
        long total = 0L;
        for (int count : counts.values()) {
            total += count;
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private static void countPlot(CompoundTag plotTag, long minSection, Map<String, Long> totals) {
        CompoundTag chunks = plotTag.getCompound(CHUNKS_TAG);
        for (String chunkKey : chunks.getAllKeys()) {
            if (!isLong(chunkKey)) {
                continue;
            }

            CompoundTag sections = chunks.getCompound(chunkKey).getCompound("sections");
            for (String sectionKey : sections.getAllKeys()) {
                if (!isRealSection(sectionKey, minSection)) {
                    continue;
                }
                countSection(sections.getCompound(sectionKey).getCompound("block_states"), totals);
            }
        }
    }

    /**
     * The section's key must be a non-negative index, and all 16 block rows of the section it names
     * (minSection + index) must lie inside the range any dimension can have.
     */
    private static boolean isRealSection(String sectionKey, long minSection) {
        int sectionIndex;
        try {
            sectionIndex = Integer.parseInt(sectionKey);
        } catch (NumberFormatException exception) {
            return false;
        }
        if (sectionIndex < 0) {
            return false;
        }

        long sectionBaseY = (minSection + sectionIndex) * 16L;
        return sectionBaseY >= LOWEST_WORLD_Y && sectionBaseY + 15L <= HIGHEST_WORLD_Y;
    }

    /**
     * Same unpacking as PreviewBlueprintData: entries of max(4, bits for the largest palette index)
     * bits, whole entries per long with the spare high bits unused; an empty or short data array
     * reads as palette entry 0, and indices outside the palette are skipped. Every one of the 4096
     * positions is counted once, so the index order (x fastest, then z, then y) does not matter here.
     */
    private static void countSection(CompoundTag blockStates, Map<String, Long> totals) {
        ListTag palette = blockStates.getList("palette", Tag.TAG_COMPOUND);
        if (palette.isEmpty()) {
            return;
        }

        long[] perEntry = new long[palette.size()];
        long[] data = blockStates.getLongArray("data");
        int bitsPerEntry = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(0, palette.size() - 1)));
        int valuesPerLong = Math.max(1, 64 / bitsPerEntry);
        long mask = (1L << bitsPerEntry) - 1L;
        for (int blockIndex = 0; blockIndex < SECTION_BLOCKS; blockIndex++) {
            int dataIndex = blockIndex / valuesPerLong;
            int paletteIndex = dataIndex >= data.length
                    ? 0
                    : (int) ((data[dataIndex] >>> ((blockIndex % valuesPerLong) * bitsPerEntry)) & mask);
            if (paletteIndex < perEntry.length) {
                perEntry[paletteIndex]++;
            }
        }

        for (int paletteIndex = 0; paletteIndex < perEntry.length; paletteIndex++) {
            if (perEntry[paletteIndex] == 0) {
                continue;
            }
            String id = palette.getCompound(paletteIndex).getString("Name");
            if (isCountedBlock(id)) {
                totals.merge(id, perEntry[paletteIndex], Long::sum);
            }
        }
    }

    private static boolean isCountedBlock(String id) {
        return !id.isBlank()
                && !"minecraft:air".equals(id)
                && !"minecraft:cave_air".equals(id)
                && !"minecraft:void_air".equals(id);
    }

    private static boolean isLong(String text) {
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }
}
