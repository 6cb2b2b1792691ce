package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Iterator;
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
 * after a blueprint load, so the restored wiring is saved and sent to clients. Watched sources are
 * checked at the end of each tick of their level, starting with the tick after the load: once the
 * block entity stands at the source, it is marked changed and a block update (flag 3) is sent, and
 * the source is dropped. A source whose owner sub-level no longer exists is dropped at once, and
 * one without a block entity after MAX_ATTEMPTS ticks is dropped with a warning. The refresh uses
 * only Minecraft calls, so it does not need DriveByWire to be installed.
 */
public final class DriveByWireWorldSourceRefreshManager {
    private static final int MAX_ATTEMPTS = 100;

    // Per level, the watched sources in arrival order with the ticks already waited. A source
    // watched twice is kept once, and watching it again restarts its wait.
    private final Map<ServerLevel, Map<DriveByWireWorldSource, Integer>> pending = new HashMap<>();

    /**
     * A source of a world-channel connection: the runtime id of the sub-level it sits on, and its
     * position as the load left it in the connection's "Source" entry. That is either already the
     * plot position in the level or the position local to the owner's plot; see resolveWorldPos.
     */
    public record DriveByWireWorldSource(UUID ownerSubLevelId, BlockPos localSourcePos) {
    }

    public void watchSources(ServerLevel level, List<DriveByWireWorldSource> sources) {
        if (sources == null || sources.isEmpty()) {
            return;
        }
        Map<DriveByWireWorldSource, Integer> watched = pending.computeIfAbsent(level, key -> new LinkedHashMap<>());
        for (DriveByWireWorldSource source : sources) {
            if (source != null && source.ownerSubLevelId() != null && source.localSourcePos() != null) {
                watched.put(source, 0);
            }
        }
        if (watched.isEmpty()) {
            pending.remove(level);
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Taken out while worked on; anything watched meanwhile is merged back behind the survivors.
        Map<DriveByWireWorldSource, Integer> watched = pending.remove(level);
        if (watched == null) {
            return;
        }

        int refreshed = 0;
        int ownerMissing = 0;
        int gaveUp = 0;
        Iterator<Map.Entry<DriveByWireWorldSource, Integer>> iterator = watched.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DriveByWireWorldSource, Integer> entry = iterator.next();
            DriveByWireWorldSource source = entry.getKey();
            if (!(SubLevelContainer.getContainer(level).getSubLevel(source.ownerSubLevelId()) instanceof ServerSubLevel owner)) {
                ownerMissing++;
                iterator.remove();
                continue;
            }

            BlockPos worldPos = resolveWorldPos(owner, source.localSourcePos());
            BlockEntity blockEntity = level.getBlockEntity(worldPos);
            if (blockEntity != null) {
                BlockState state = level.getBlockState(worldPos);
                blockEntity.setChanged();
                level.sendBlockUpdated(worldPos, state, state, 3);
                refreshed++;
                iterator.remove();
                continue;
            }

            int attempts = entry.getValue() + 1;
            if (attempts >= MAX_ATTEMPTS) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Gave up refreshing DriveByWire world source {} on sublevel {} after {} ticks: no block entity",
                        worldPos,
                        source.ownerSubLevelId(),
                        attempts
                );
                gaveUp++;
                iterator.remove();
            } else {
                entry.setValue(attempts);
            }
        }

        if (refreshed > 0 || ownerMissing > 0 || gaveUp > 0) {
            AeronauticsStructureToolMod.LOGGER.info(
                    "DriveByWire world source refresh in {}: refreshed={} ownerMissing={} gaveUp={} waiting={}",
                    new Object[]{level.dimension().location(), refreshed, ownerMissing, gaveUp, watched.size()}
            );
        }

        Map<DriveByWireWorldSource, Integer> watchedMeanwhile = pending.remove(level);
        if (watchedMeanwhile != null) {
            watched.putAll(watchedMeanwhile);
        }
        if (!watched.isEmpty()) {
            pending.put(level, watched);
        }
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

    /**
     * Plot blocks are real level positions, so a source inside the owner's plot square is used as
     * it is. Anything else is read as local to the owner's plot (the form the blueprint stores and
     * the immediate drive-by-wire replay converts with the owner's transform) and moved into the
     * plot. Plots lie hundreds of thousands of blocks out, so the two forms cannot be mistaken.
     */
    private static BlockPos resolveWorldPos(ServerSubLevel owner, BlockPos sourcePos) {
        SubLevelFileStore.PlotBlockTransform transform = SubLevelFileStore.PlotBlockTransform.capture(owner);
        return transform.containsPlotAbsolute(sourcePos) ? sourcePos : transform.toGlobalBlockPos(sourcePos);
    }
}
