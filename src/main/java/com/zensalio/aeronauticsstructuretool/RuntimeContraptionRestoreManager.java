package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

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

    private static final class PendingRestore {
        private final SubLevelFileStore.LoadedSubLevel loaded;
        private final RuntimeContraptionBlueprint blueprint;
        private final List<UUID> subLevelIds;
        private int attempts;

        private PendingRestore(SubLevelFileStore.LoadedSubLevel loaded, RuntimeContraptionBlueprint blueprint, List<UUID> subLevelIds) {
            this.loaded = loaded;
            this.blueprint = blueprint;
            this.subLevelIds = subLevelIds;
        }
    }

    /**
     * Queues the blueprints of one loaded sub-level. subLevelIds are the sub-levels the restore
     * depends on; when any of them no longer exists, the blueprint is dropped. An empty blueprint
     * list queues nothing.
     */
    public void queue(ServerLevel level,
                      SubLevelFileStore.LoadedSubLevel loaded,
                      List<RuntimeContraptionBlueprint> blueprints,
                      List<UUID> subLevelIds) {
        if (blueprints == null || blueprints.isEmpty()) {
            return;
        }

        List<UUID> dependencies = subLevelIds == null ? List.of() : List.copyOf(subLevelIds);
        List<PendingRestore> queued = pending.computeIfAbsent(level, key -> new ArrayList<>());
        for (RuntimeContraptionBlueprint blueprint : blueprints) {
            if (blueprint != null) {
                queued.add(new PendingRestore(loaded, blueprint, dependencies));
            }
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The level's list is taken out while it is worked on, so anything queued meanwhile goes
        // into a fresh list and is merged back behind the survivors.
        List<PendingRestore> queued = pending.remove(level);
        if (queued == null) {
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        List<PendingRestore> remaining = new ArrayList<>();
        int restored = 0;
        for (PendingRestore entry : queued) {
            UUID missing = findMissingSubLevel(container, entry.subLevelIds);
            if (missing != null) {
                AeronauticsStructureToolMod.LOGGER.info(
                        "Dropped runtime contraption restore at controller {}: sublevel {} was removed",
                        entry.blueprint.controllerLocalPos(),
                        missing
                );
                continue;
            }

            boolean handled;
            try {
                handled = entry.blueprint.restore(level, entry.loaded);
            } catch (RuntimeException exception) {
                // A throwing restore would most likely throw again, so it is not retried.
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Runtime contraption restore failed at controller {}",
                        entry.blueprint.controllerLocalPos(),
                        exception
                );
                continue;
            }
            if (handled) {
                restored++;
                continue;
            }

            entry.attempts++;
            if (entry.attempts >= MAX_ATTEMPTS) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Gave up restoring runtime contraption '{}' at controller {} (world {}) after {} ticks: no block entity at the controller",
                        entry.blueprint.kind(),
                        entry.blueprint.controllerLocalPos(),
                        SubLevelFileStore.toLoadedGlobalBlockPos(entry.loaded, entry.blueprint.controllerLocalPos()),
                        entry.attempts
                );
                continue;
            }
            remaining.add(entry);
        }

        if (restored > 0) {
            AeronauticsStructureToolMod.LOGGER.info(
                    "Restored {} runtime contraptions in {}, {} still waiting",
                    restored,
                    level.dimension().location(),
                    remaining.size()
            );
        }

        List<PendingRestore> queuedMeanwhile = pending.remove(level);
        if (queuedMeanwhile != null) {
            remaining.addAll(queuedMeanwhile);
        }
        if (!remaining.isEmpty()) {
            pending.put(level, remaining);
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

    private static UUID findMissingSubLevel(ServerSubLevelContainer container, List<UUID> subLevelIds) {
        for (UUID id : subLevelIds) {
            if (container.getSubLevel(id) == null) {
                return id;
            }
        }
        return null;
    }
}
