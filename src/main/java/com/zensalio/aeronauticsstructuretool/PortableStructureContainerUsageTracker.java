/*
 * Records which container ids have been used, and keeps them as a set of strings in server saved
 * data so the record persists. Each static method gets the shared UsageSavedData through data(),
 * and blank ids are ignored on every path. markUsed and clearUsed call setDirty only when the set
 * actually changes.
 */
package com.zensalio.aeronauticsstructuretool;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class PortableStructureContainerUsageTracker {
    private static final String SAVE_ID = "portable_structure_container_usage";
    private static final String USED_IDS_TAG = "UsedIds";

    private PortableStructureContainerUsageTracker() {
    }

    /**
     * A blank id always reports unused, without touching saved data.
     */
    static boolean isUsed(ServerLevel level, String containerId) {
        return !containerId.isBlank() && data(level).usedIds.contains(containerId);
    }

    static void markUsed(ServerLevel level, String containerId) {
        if (containerId.isBlank()) {
            return;
        }
        UsageSavedData data = data(level);
        // add returns false for a duplicate id, so marking the same id twice does not request a
        // save.
        if (data.usedIds.add(containerId)) {
            data.setDirty();
        }
    }

    static void clearUsed(ServerLevel level, String containerId) {
        if (containerId.isBlank()) {
            return;
        }
        UsageSavedData data = data(level);
        if (data.usedIds.remove(containerId)) {
            data.setDirty();
        }
    }

    // Stored in the overworld when available so usage is shared across dimensions.
    private static UsageSavedData data(ServerLevel level) {
        ServerLevel storageLevel = level.getServer().overworld() != null ? level.getServer().overworld() : level;
        // computeIfAbsent returns the instance held under SAVE_ID, or builds one through factory:
        // an empty set when nothing is stored, otherwise load.
        return storageLevel.getDataStorage().computeIfAbsent(UsageSavedData.factory(), SAVE_ID);
    }

    private static final class UsageSavedData extends SavedData {
        /**
         * Insertion order is kept, so save writes ids in the order they were first marked.
         */
        private final Set<String> usedIds = new LinkedHashSet<>();

        static Factory<UsageSavedData> factory() {
            return new Factory<>(UsageSavedData::new, UsageSavedData::load);
        }

        static UsageSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
            UsageSavedData data = new UsageSavedData();
            // With TAG_STRING, getList yields an empty list when the key is absent, so a new tag
            // loads as no used ids.
            ListTag list = tag.getList(USED_IDS_TAG, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                data.usedIds.add(list.getString(i));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (String usedId : usedIds) {
                list.add(StringTag.valueOf(usedId));
            }
            tag.put(USED_IDS_TAG, list);
            return tag;
        }
    }
}
