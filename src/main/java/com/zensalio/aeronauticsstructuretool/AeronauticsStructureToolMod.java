package com.zensalio.aeronauticsstructuretool;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point, constructed by NeoForge with the mod event bus.
 */
@Mod("create_aeronautics_toolgun")
public final class AeronauticsStructureToolMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("create_aeronautics_toolgun");

    public AeronauticsStructureToolMod(IEventBus modBus, ModContainer container) {
        ModItems.register(modBus);
        modBus.addListener(ModPayloads::register);
        LOGGER.info("Constructed {}", container.getModId());
    }
}
