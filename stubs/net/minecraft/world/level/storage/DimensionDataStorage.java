// Stand-in for Minecraft's DimensionDataStorage: SavedData kept as gzip NBT files in a level's data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Unlike Minecraft's, this stub neither records nor upgrades a data version, and read or write
 * errors throw UncheckedIOException instead of being logged.
 */
public final class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The data under this id: from the cache, else read from its file, else newly created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        SavedData cached = cache.get(id);
        if (cached != null) {
            return (T) cached;
        }
        T data;
        Path file = dataFolder.resolve(id + ".dat");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                data = factory.deserializer().apply(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
            } catch (IOException exception) {
                // Minecraft logs a failed read and creates fresh data, while here the exception
                // ends the lookup.
                throw new UncheckedIOException("Could not read saved data " + file, exception);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(id, data);
        return data;
    }

    /** Writes every dirty entry to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                try (OutputStream out = Files.newOutputStream(dataFolder.resolve(entry.getKey() + ".dat"))) {
                    NbtIo.writeCompressed(root, out);
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not write saved data " + entry.getKey(), exception);
            }
            data.setDirty(false);
        }
    }
}
