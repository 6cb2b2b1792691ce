package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Rebuilds the moving contraptions of a loaded blueprint once their controllers are in place.
 * Queued blueprints are tried at the end of each tick of their level, starting with the tick after
 * the load. A blueprint is dropped once restore reports it handled (it returns false only while the
 * controller's block entity is missing), once any of its sub-levels is gone, or after MAX_ATTEMPTS
 * ticks without a block entity.
 */
public final class RuntimeContraptionRestoreManager {
    private static final int MAX_ATTEMPTS = 100;

    private final Map<ServerLevel, List<PendingRestore>> pending = new HashMap<>();

    private record PendingRestore(SubLevelFileStore.LoadedSubLevel loaded, RuntimeContraptionBlueprint blueprint, List<UUID> subLevelIds, int attempts) {
    }

    public void queue(ServerLevel level, SubLevelFileStore.LoadedSubLevel loaded, List<RuntimeContraptionBlueprint> blueprints, List<UUID> subLevelIds) {
        for (RuntimeContraptionBlueprint blueprint : blueprints) {
            // Each blueprint becomes its own entry, starting at 0 attempts; all entries share one
            // sub-level id list.
            pending.computeIfAbsent(level, key -> new ArrayList<>()).add(new PendingRestore(loaded, blueprint, subLevelIds, 0));
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !pending.containsKey(level)) {
            return;
        }
        List<PendingRestore> remaining = new ArrayList<>();
        // The level's list is taken out, and only unfinished entries are put back.
        for (PendingRestore entry : pending.remove(level)) {
            // The sub-level check runs first, and || stops there, so restore is never called once
            // a sub-level is gone.
            if (entry.subLevelIds().stream().anyMatch(id -> SubLevelContainer.getContainer(level).getSubLevel(id) == null)
                    || entry.blueprint().restore(level, entry.loaded())) {
                continue;
            }
            // The first try has 0 attempts, so the 100th failed try has 99, and 99 + 1 >= 100
            // gives up.
            if (entry.attempts() + 1 >= MAX_ATTEMPTS) {
                AeronauticsStructureToolMod.LOGGER.warn("Gave up restoring runtime contraption at controller {}: no block entity after {} ticks",
                        SubLevelFileStore.toLoadedGlobalBlockPos(entry.loaded(), entry.blueprint().controllerLocalPos()), MAX_ATTEMPTS);
                continue;
            }
            remaining.add(new PendingRestore(entry.loaded(), entry.blueprint(), entry.subLevelIds(), entry.attempts() + 1));
        }
        // No empty list is left behind, so the containsKey check stays the fast way out.
        if (!remaining.isEmpty()) {
            pending.put(level, remaining);
        }
    }

    /**
     * Work queued for an unloading level can never run, so it is dropped with the level.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        pending.remove(event.getLevel());
    }
}
