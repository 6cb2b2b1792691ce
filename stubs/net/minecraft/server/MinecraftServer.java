// Stand-in for Minecraft's dedicated server: holds the levels and players, ticks, saves and stops,
// and posts the NeoForge game events that the real server posts at those points.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private boolean running;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public Path getWorldPath() {
        return worldFolder;
    }

    /** Creates the overworld and loads it. */
    public void start() {
        running = true;
        // Only the overworld is created at start; Minecraft's server also creates the nether and
        // the end.
        createLevel(Level.OVERWORLD);
    }

    /** Adds a level, stored in its own folder, and loads it. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        Path folder = dimension.equals(Level.OVERWORLD) ? worldFolder
                : worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        ServerLevel level = new ServerLevel(this, dimension, folder);
        levels.put(dimension, level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isRunning() {
        return running;
    }

    /** One server tick: each level's game time advances, wrapped in its tick events. */
    public void tickServer() {
        // Posts no ServerTickEvent, unlike the NeoForge server, which posts Pre and Post around
        // each server tick.
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.setGameTime(level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }

    /** Writes each level's saved data to the world folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(level));
            level.getDataStorage().save();
        }
    }

    /** Logs every player out, saves, and unloads the levels. */
    public void stopServer() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            playerList.remove(player);
        }
        saveAll();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        levels.clear();
        running = false;
    }
}
