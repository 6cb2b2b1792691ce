package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Which sub-levels have their structure collision switched off. The state is kept by sub-level id
 * for the running server only; a blueprint carries it across saves (the AstDisableStructureCollision
 * flag), and a load re-applies it through applyDisabledCollisionState. Every change is passed on to
 * the level's physics pipeline, which does the actual collision.
 */
public final class SubLevelCollisionToggleManager {
    // Static because isCollisionDisabled is asked without an instance, during blueprint capture.
    private static final Set<UUID> DISABLED_SUBLEVELS = ConcurrentHashMap.newKeySet();

    /**
     * A sub-level whose id was never added, such as any newly created one, reports collision as
     * enabled.
     */
    public static boolean isCollisionDisabled(ServerSubLevel subLevel) {
        return DISABLED_SUBLEVELS.contains(subLevel.getUniqueId());
    }

    /**
     * Marks the sub-level as having no collision and switches its collision off in the physics
     * pipeline. Used when a loaded blueprint says the sub-level was saved with collision disabled.
     */
    public void applyDisabledCollisionState(ServerLevel level, ServerSubLevel subLevel) {
        setCollisionDisabled(level, subLevel, true);
    }

    /**
     * Flips the sub-level's collision and returns the new state: true when collision is now
     * disabled.
     */
    public boolean toggle(ServerLevel level, ServerSubLevel subLevel) {
        // The new state comes only from the set, so every change must go through
        // setCollisionDisabled or the two will disagree.
        boolean disabled = !isCollisionDisabled(subLevel);
        setCollisionDisabled(level, subLevel, disabled);
        AeronauticsStructureToolMod.LOGGER.info(
                "Structure collision {} for sublevel {}",
                disabled ? "disabled" : "enabled",
                subLevel.getUniqueId()
        );
        return disabled;
    }

    /**
     * The state belongs to the running server, so it goes with the sub-levels of an unloading level.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        SubLevelContainer container = SubLevelContainer.getContainer(event.getLevel());
        // getContainer can return null for a level, and then nothing is removed.
        if (container != null) {
            container.getAllSubLevels().forEach(subLevel -> DISABLED_SUBLEVELS.remove(subLevel.getUniqueId()));
        }
    }

    private static void setCollisionDisabled(ServerLevel level, ServerSubLevel subLevel, boolean disabled) {
        if (disabled) {
            // Adding an id that is already present changes nothing, so applying the disabled state
            // twice is harmless.
            DISABLED_SUBLEVELS.add(subLevel.getUniqueId());
        } else {
            DISABLED_SUBLEVELS.remove(subLevel.getUniqueId());
        }
        // The set is updated before the pipeline call, so if the call throws, the set already
        // holds the new state.
        SubLevelContainer.getContainer(level).physicsSystem().getPipeline().setCollisionEnabled(subLevel, !disabled);
    }
}
