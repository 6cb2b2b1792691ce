package com.zensalio.aeronauticsstructuretool;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModPayloads {

    private ModPayloads() {
    }

    /**
     * Registers each payload with the handler that runs it on the receiving side.
     */
    static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
    }

    /**
     * Has an empty body, so calling it sends nothing.
     */
    public static void syncConstraintVisuals(ServerLevel serverLevel) {
    }

    public static void syncConstraintVisualsTo(ServerPlayer player, ServerLevel serverLevel) {
    }
}
