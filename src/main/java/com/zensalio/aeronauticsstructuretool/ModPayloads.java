package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModPayloads {

    private ModPayloads() {
    }

    /**
     * Registers each payload with the handler that runs it on the receiving side.
     */
    static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(DisconnectSubLevelPayload.TYPE, DisconnectSubLevelPayload.STREAM_CODEC, ModPayloads::handleDisconnect);
        registrar.playToClient(ConstraintVisualsPayload.TYPE, ConstraintVisualsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientStructureToolHandler.setConstraintVisuals(payload.snapshots())));
    }

    /**
     * Sends the level's constraint visuals to every player in it.
     */
    public static void syncConstraintVisuals(ServerLevel serverLevel) {
        PacketDistributor.sendToPlayersInDimension(serverLevel, new ConstraintVisualsPayload(ToolgunConstraintTracker.getConstraintVisualSnapshots(serverLevel)));
    }

    public static void syncConstraintVisualsTo(ServerPlayer player, ServerLevel serverLevel) {
        PacketDistributor.sendToPlayer(player, new ConstraintVisualsPayload(ToolgunConstraintTracker.getConstraintVisualSnapshots(serverLevel)));
    }

    /**
     * Removes the toolgun constraints of the sub-level holding the clicked block; elsewhere nothing
     * happens.
     */
    private static void handleDisconnect(DisconnectSubLevelPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && Sable.HELPER.getContaining(player.serverLevel(), payload.clickedPos()) instanceof ServerSubLevel subLevel) {
                ToolgunConstraintTracker.removeConstraintsForSubLevel(player.serverLevel(), subLevel.getUniqueId());
            }
        });
    }
}
