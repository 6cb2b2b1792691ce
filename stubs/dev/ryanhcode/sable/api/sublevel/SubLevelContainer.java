// Stand-in for Sable's SubLevelContainer: getContainer gives each ServerLevel its own container, restored from saved data on first use.
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        ServerSubLevelContainer container;
        synchronized (CONTAINERS) {
            container = CONTAINERS.get(level);
            if (container != null) {
                return container;
            }
            container = new ServerSubLevelContainer(level);
            CONTAINERS.put(level, container);
        }
        container.restoreSaved();
        return container;
    }

    /** The container of a server level; other levels have none here, so null. */
    public static SubLevelContainer getContainer(Level level) {
        return level instanceof ServerLevel serverLevel ? getContainer(serverLevel) : null;
    }

    public abstract Level getLevel();

    /** The sub-level with this id, or null. */
    public abstract SubLevel getSubLevel(UUID id);

    public abstract List<? extends SubLevel> getAllSubLevels();
}
