package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * After a blueprint with drive-by-wire backup blocks is loaded, re-sends the level's wire network
 * DELAY_TICKS later, when the backup blocks and the immediate restore have settled. It reads the
 * network through WireNetworkManager.get(Level).getNetwork() (packed source position → channel →
 * sinks with a packed position()) and gives every source and sink block entity on a sub-level a
 * block update (flag 3), which sends its data to the clients. Several loads within the delay share
 * one sync. Without DriveByWire a warning is logged once and the queue is dropped.
 */
public final class DriveByWireFullSyncManager {
    /**
     * One second at the normal 20 ticks per second.
     */
    private static final int DELAY_TICKS = 20;

    private final Map<ServerLevel, Integer> pending = new HashMap<>();
    /**
     * Once set, nothing in this class clears it, so later loads are not queued.
     */
    private boolean driveByWireUnavailable;

    public void schedule(ServerLevel level, String blueprintName) {
        if (!driveByWireUnavailable) {
            // put restarts the countdown, so a second load within the delay pushes the one sync to
            // 20 ticks after it.
            pending.put(level, DELAY_TICKS);
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !pending.containsKey(level)) {
            return;
        }
        // Counts down from 20, so the sync runs on the 20th post-tick after scheduling.
        int ticksLeft = pending.get(level) - 1;
        if (ticksLeft > 0) {
            pending.put(level, ticksLeft);
            return;
        }
        // Removed before the reflective calls, so a failure does not repeat for this level every
        // tick.
        pending.remove(level);
        try {
            Class<?> managerClass = Class.forName("edn.stratodonut.drivebywire.wire.WireNetworkManager");
            Object manager = managerClass.getMethod("get", Level.class).invoke(null, level);
            Map<?, ?> network = (Map<?, ?>) managerClass.getMethod("getNetwork").invoke(manager);
            for (Map.Entry<?, ?> source : network.entrySet()) {
                // Network keys are positions packed into a long, which BlockPos.of unpacks.
                refresh(level, BlockPos.of((Long) source.getKey()));
                for (Object sinks : ((Map<?, ?>) source.getValue()).values()) {
                    for (Object sink : (Collection<?>) sinks) {
                        refresh(level, BlockPos.of((Long) sink.getClass().getMethod("position").invoke(sink)));
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Class.forName and getMethod failures are reflective exceptions; LinkageError covers
            // DriveByWire classes that cannot be linked.
            driveByWireUnavailable = true;
            pending.clear();
            AeronauticsStructureToolMod.LOGGER.warn("DriveByWire networks cannot be re-sent; dropping the queue", exception);
        }
    }

    /**
     * Work queued for an unloading level can never run, so it is dropped with the level.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        pending.remove(event.getLevel());
    }

    /**
     * Only positions on a sub-level are touched, so the sync never loads world chunks.
     */
    private static void refresh(ServerLevel level, BlockPos pos) {
        // The sub-level check comes first, so getBlockEntity is never reached for a world position
        // outside a sub-level.
        BlockEntity blockEntity = Sable.HELPER.getContaining(level, pos) == null ? null : level.getBlockEntity(pos);
        if (blockEntity != null) {
            BlockState state = level.getBlockState(pos);
            // Marks the block entity so its data is saved with the chunk.
            blockEntity.setChanged();
            // Old and new state are the same, so the block state stays as it is and the update
            // sends the block entity's data.
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }
}
