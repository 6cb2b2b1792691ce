/*
 * Sets the mod up when NeoForge constructs it with the mod event bus. Items and network payload
 * registration are hooked onto that bus. The magnetic gun's server controller and five managers of
 * queued per-level work go on the game bus.
 */
package com.zensalio.aeronauticsstructuretool;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point, constructed by NeoForge with the mod event bus.
 */
@Mod("create_aeronautics_toolgun")
public final class AeronauticsStructureToolMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("create_aeronautics_toolgun");

    /**
     * Each field holds the one instance that is registered on the game bus below. Work that other
     * code queues through these fields is therefore the work that instance's tick handlers
     * process.
     */
    public static final RuntimeContraptionRestoreManager RESTORE_MANAGER = new RuntimeContraptionRestoreManager();
    public static final DriveByWireWorldSourceRefreshManager DRIVEBYWIRE_WORLD_SOURCE_REFRESH_MANAGER = new DriveByWireWorldSourceRefreshManager();
    public static final DriveByWireFullSyncManager DRIVEBYWIRE_FULL_SYNC_MANAGER = new DriveByWireFullSyncManager();
    public static final SubLevelCollisionToggleManager SUBLEVEL_COLLISION_TOGGLE_MANAGER = new SubLevelCollisionToggleManager();
    public static final SynaxisControllerWireRestoreManager SYNAXIS_CONTROLLER_WIRE_RESTORE_MANAGER = new SynaxisControllerWireRestoreManager();

    public AeronauticsStructureToolMod(IEventBus modBus, ModContainer container) {
        // This must run in the constructor, before the registry events fire on the mod bus.
        ModItems.register(modBus);
        modBus.addListener(ModPayloads::register);
        // These listen with instance methods, so their instances join the game bus here.
        NeoForge.EVENT_BUS.register(new MagneticGunServerController());
        NeoForge.EVENT_BUS.register(RESTORE_MANAGER);
        NeoForge.EVENT_BUS.register(DRIVEBYWIRE_WORLD_SOURCE_REFRESH_MANAGER);
        NeoForge.EVENT_BUS.register(DRIVEBYWIRE_FULL_SYNC_MANAGER);
        NeoForge.EVENT_BUS.register(SUBLEVEL_COLLISION_TOGGLE_MANAGER);
        NeoForge.EVENT_BUS.register(SYNAXIS_CONTROLLER_WIRE_RESTORE_MANAGER);
        LOGGER.info("Constructed {}", container.getModId());
    }
}
