// Stand-in for Sable's ServerSubLevelContainer: a ServerLevel's sub-levels (one plot each), their physics system and persistence.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.SubLevelSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();
    private final Map<Integer, ServerSubLevel> byPlot = new TreeMap<>();
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelSavedData savedData;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.physicsSystem = new SubLevelPhysicsSystem(this);
        this.savedData = level.getDataStorage().computeIfAbsent(SubLevelSavedData.factory(), SubLevelSavedData.ID);
    }

    /** Brings back the sub-levels saved with the world (done once, by getContainer). */
    void restoreSaved() {
        savedData.attach(this);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    @Override
    public SubLevel getSubLevel(UUID id) {
        return id == null ? null : subLevels.get(id);
    }

    /** The live sub-levels in the order they were added. */
    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    /** The sub-level whose plot square holds the block column, or null. */
    public ServerSubLevel getContaining(BlockPos pos) {
        int index = ServerLevelPlot.indexAt(pos.getX() >> 4, pos.getZ() >> 4);
        return index < 0 ? null : byPlot.get(index);
    }

    /** A new empty sub-level with a fresh id, in the lowest free plot, at a copy of the pose. */
    public ServerSubLevel allocateNewSubLevel(Pose3dc pose) {
        int index = 0;
        while (byPlot.containsKey(index)) {
            index++;
        }
        return addSubLevel(UUID.randomUUID(), index, pose);
    }

    /** Adds a sub-level with a given id and plot (used when restoring saved sub-levels). */
    public ServerSubLevel addSubLevel(UUID id, int plotIndex, Pose3dc pose) {
        if (subLevels.containsKey(id) || byPlot.containsKey(plotIndex)) {
            throw new IllegalArgumentException("Sub-level " + id + " or plot " + plotIndex + " is already in use");
        }
        ServerSubLevel subLevel = new ServerSubLevel(level, id, plotIndex, pose);
        subLevels.put(id, subLevel);
        byPlot.put(plotIndex, subLevel);
        return subLevel;
    }

    /** Removes a sub-level of this container: its constraints and physics state go, and its plot is cleared of blocks and entities. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (!(subLevel instanceof ServerSubLevel serverSubLevel) || subLevels.get(subLevel.getUniqueId()) != serverSubLevel) {
            return;
        }
        subLevels.remove(serverSubLevel.getUniqueId());
        byPlot.remove(serverSubLevel.getPlot().getIndex());
        serverSubLevel.markRemoved();
        physicsSystem.getPipeline().removeBody(serverSubLevel);
        serverSubLevel.getPlot().clear();
        for (Entity entity : level.getEntities().getAll()) {
            if (serverSubLevel.getPlot().contains(BlockPos.containing(entity.getX(), entity.getY(), entity.getZ()))) {
                entity.discard();
            }
        }
    }
}
