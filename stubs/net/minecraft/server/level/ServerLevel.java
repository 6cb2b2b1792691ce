// Stand-in for Minecraft's ServerLevel: a level of the stand-in server, with its players and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path levelFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(levelFolder.resolve("data"), registryAccess());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        // Builds a new list on each call; Minecraft's ServerLevel returns its own live player
        // list.
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
