package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * After a blueprint with drive-by-wire backup blocks is loaded, re-sends the level's whole wire
 * network a little later, when the backup blocks and the immediate restore have settled.
 *
 * DriveByWire offers no sync call that this mod knows of, so the re-send goes through the manager's
 * known entry points: WireNetworkManager.get(Level) and getNetwork(), a map from packed source
 * position to channel to sinks (each with position() as a packed long). Every source and sink
 * position that lies on a live sub-level and has a block entity is marked changed and gets a block
 * update (flag 3), which sends its data to the clients; positions outside sub-levels are left
 * alone so the sync never loads world chunks. The manager itself is marked dirty when it is saved
 * data, so the network is written with the level.
 *
 * Several loads into one level within the delay share one sync, which runs DELAY_TICKS after the
 * last of them. DriveByWire is optional: without it a warning is logged once and all scheduled
 * syncs are dropped, and later requests are ignored.
 */
public final class DriveByWireFullSyncManager {
    private static final String MANAGER_CLASS = "edn.stratodonut.drivebywire.wire.WireNetworkManager";
    private static final int DELAY_TICKS = 20;

    private final Map<ServerLevel, PendingSync> pending = new HashMap<>();
    private boolean driveByWireUnavailable;

    private static final class PendingSync {
        private final Set<String> blueprintNames = new LinkedHashSet<>();
        private int ticksLeft = DELAY_TICKS;
    }

    public void schedule(ServerLevel level, String blueprintName) {
        if (driveByWireUnavailable) {
            return;
        }
        PendingSync sync = pending.computeIfAbsent(level, key -> new PendingSync());
        sync.blueprintNames.add(blueprintName);
        sync.ticksLeft = DELAY_TICKS;
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        PendingSync sync = pending.get(level);
        if (sync == null || --sync.ticksLeft > 0) {
            return;
        }
        pending.remove(level);
        resend(level, sync);
    }

    /**
     * Work queued for an unloading level can never run, so it is dropped with the level.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            pending.remove(level);
        }
    }

    private void resend(ServerLevel level, PendingSync sync) {
        Method getManager;
        Method getNetwork;
        try {
            Class<?> managerClass = Class.forName(MANAGER_CLASS);
            getManager = managerClass.getMethod("get", Level.class);
            getNetwork = managerClass.getMethod("getNetwork");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError exception) {
            markUnavailable(exception, sync);
            return;
        }

        try {
            Object manager = getManager.invoke(null, level);
            Object rawNetwork = manager == null ? null : getNetwork.invoke(manager);
            if (!(rawNetwork instanceof Map<?, ?> network)) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "DriveByWire full sync skipped in {} for {}: getNetwork() did not return a map",
                        level.dimension().location(),
                        sync.blueprintNames
                );
                return;
            }

            Set<BlockPos> positions = collectNetworkPositions(network);
            int refreshed = 0;
            for (BlockPos pos : positions) {
                if (refreshBlockEntity(level, pos)) {
                    refreshed++;
                }
            }
            if (manager instanceof SavedData savedData) {
                savedData.setDirty();
            }
            AeronauticsStructureToolMod.LOGGER.info(
                    "DriveByWire full sync in {} for {}: sources={} positions={} refreshedBlockEntities={}",
                    new Object[]{level.dimension().location(), sync.blueprintNames, network.size(), positions.size(), refreshed}
            );
        } catch (ReflectiveOperationException | LinkageError exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "DriveByWire full sync failed in {} for {}",
                    level.dimension().location(),
                    sync.blueprintNames,
                    exception
            );
        }
    }

    /**
     * Source keys and sink positions, both packed longs. Entries of any other shape, and sinks whose
     * position() cannot be read, are skipped.
     */
    private static Set<BlockPos> collectNetworkPositions(Map<?, ?> network) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (Map.Entry<?, ?> sourceEntry : network.entrySet()) {
            if (!(sourceEntry.getKey() instanceof Long sourceLong)) {
                continue;
            }
            positions.add(BlockPos.of(sourceLong));
            if (!(sourceEntry.getValue() instanceof Map<?, ?> channels)) {
                continue;
            }
            for (Object sinks : channels.values()) {
                if (!(sinks instanceof Collection<?> sinkCollection)) {
                    continue;
                }
                for (Object sink : sinkCollection) {
                    if (sink == null) {
                        continue;
                    }
                    try {
                        Object sinkPosition = sink.getClass().getMethod("position").invoke(sink);
                        if (sinkPosition instanceof Long sinkLong) {
                            positions.add(BlockPos.of(sinkLong));
                        }
                    } catch (ReflectiveOperationException exception) {
                        // The sink's own block is still reached when it is a source elsewhere.
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Only positions on a live sub-level are touched: their plot chunks are loaded, so looking up
     * the block entity does not load or generate anything.
     */
    private static boolean refreshBlockEntity(ServerLevel level, BlockPos pos) {
        if (Sable.HELPER.getContaining(level, pos) == null) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        blockEntity.setChanged();
        level.sendBlockUpdated(pos, state, state, 3);
        return true;
    }

    private void markUnavailable(Throwable cause, PendingSync sync) {
        if (!driveByWireUnavailable) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "DriveByWire networks cannot be re-sent ({}); dropping the sync for {} and {} other scheduled levels",
                    new Object[]{cause.toString(), sync.blueprintNames, pending.size()}
            );
        }
        driveByWireUnavailable = true;
        pending.clear();
    }
}
