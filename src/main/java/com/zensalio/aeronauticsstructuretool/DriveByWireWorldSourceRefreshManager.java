package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Refreshes the block entities that act as sources of drive-by-wire "world" channel connections
 * after a blueprint load, so the restored wiring is saved and sent to clients. At the end of each
 * tick of their level, a source whose block entity stands there is marked changed and gets a block
 * update (flag 3), then is dropped; one whose owner sub-level is gone is dropped at once, and one
 * still without a block entity after MAX_ATTEMPTS ticks is dropped with a warning. Watching a
 * source twice keeps it once.
 */
public final class DriveByWireWorldSourceRefreshManager {
    /**
     * Five seconds at 20 ticks per second.
     */
    private static final int MAX_ATTEMPTS = 100;

    private final Map<ServerLevel, Map<DriveByWireWorldSource, Integer>> pending = new HashMap<>();

    /**
     * A source of a world-channel connection: the runtime id of the sub-level it sits on, and its
     * position as the load left it in the connection's "Source" entry.
     */
    public record DriveByWireWorldSource(UUID ownerSubLevelId, BlockPos localSourcePos) {
    }

    public void watchSources(ServerLevel level, List<DriveByWireWorldSource> sources) {
        for (DriveByWireWorldSource source : sources) {
            // Record equality merges the same owner and position into one entry; a repeat watch
            // resets its attempt count to 0. LinkedHashMap keeps the watch order.
            pending.computeIfAbsent(level, key -> new LinkedHashMap<>()).put(source, 0);
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !pending.containsKey(level)) {
            return;
        }
        Map<DriveByWireWorldSource, Integer> watched = pending.get(level);
        // Entries for which the lambda returns true leave the map.
        watched.entrySet().removeIf(entry -> {
            DriveByWireWorldSource source = entry.getKey();
            // A null or non-server sub-level fails the instanceof test, so the source is dropped
            // at once.
            if (!(SubLevelContainer.getContainer(level).getSubLevel(source.ownerSubLevelId()) instanceof ServerSubLevel owner)) {
                return true;
            }
            // The transform is captured again on every tick from the owner's current state.
            BlockPos worldPos = resolveWorldPos(owner, source.localSourcePos());
            BlockEntity blockEntity = level.getBlockEntity(worldPos);
            if (blockEntity != null) {
                BlockState state = level.getBlockState(worldPos);
                blockEntity.setChanged();
                level.sendBlockUpdated(worldPos, state, state, 3);
                return true;
            }
            // Counts ticks without a block entity; the source is dropped on the 100th.
            entry.setValue(entry.getValue() + 1);
            if (entry.getValue() >= MAX_ATTEMPTS) {
                AeronauticsStructureToolMod.LOGGER.warn("Gave up refreshing DriveByWire world source {} on sublevel {}: no block entity",
                        worldPos, source.ownerSubLevelId());
                return true;
            }
            return false;
        });
        if (watched.isEmpty()) {
            // No empty map is left behind, so the containsKey check stays the fast way out.
            pending.remove(level);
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
     * A source inside the owner's plot square is a level position already; anything else is local
     * to the owner's plot (the form the blueprint stores) and is moved into the plot.
     */
    private static BlockPos resolveWorldPos(ServerSubLevel owner, BlockPos sourcePos) {
        SubLevelFileStore.PlotBlockTransform transform = SubLevelFileStore.PlotBlockTransform.capture(owner);
        // Positions inside the plot square are kept as they are; all others are treated as
        // plot-local.
        return transform.containsPlotAbsolute(sourcePos) ? sourcePos : transform.toGlobalBlockPos(sourcePos);
    }
}
