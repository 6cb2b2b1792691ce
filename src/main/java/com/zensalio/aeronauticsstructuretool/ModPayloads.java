package com.zensalio.aeronauticsstructuretool;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ModPayloads {

    private ModPayloads() {
    }

    /**
     * Has an empty body, so calling it sends nothing.
     */
    public static void syncConstraintVisuals(ServerLevel serverLevel) {
    }

    public static void syncConstraintVisualsTo(ServerPlayer player, ServerLevel serverLevel) {
    }
}
