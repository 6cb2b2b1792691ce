/*
 * Declares the mod's network payloads and the actions they trigger. register binds five
 * client-to-server payloads and two server-to-client ones under version "1". Each handler defers
 * its work to the main thread through enqueueWork and checks that the sender is a server player.
 * For sub-level actions it first finds the sub-level containing the clicked block. The two sync
 * methods build constraint-visual snapshots from ToolgunConstraintTracker and send them to a whole
 * dimension or to one player.
 */
package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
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
        // Peers that register a different version string for this registrar count as incompatible,
        // so a change to any codec's layout belongs with a new version.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(DisconnectSubLevelPayload.TYPE, DisconnectSubLevelPayload.STREAM_CODEC, ModPayloads::handleDisconnect);
        // The handler itself runs on the network thread, so game state is touched only inside
        // enqueueWork. Packets whose sender is not a server player are dropped.
        registrar.playToServer(MagneticGunStartPayload.TYPE, MagneticGunStartPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MagneticGunServerController.start(player, payload);
            }
        }));
        registrar.playToServer(MagneticGunStopPayload.TYPE, MagneticGunStopPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MagneticGunServerController.stop(player);
            }
        }));
        registrar.playToServer(ResizeSubLevelPayload.TYPE, ResizeSubLevelPayload.STREAM_CODEC, ModPayloads::handleResize);
        registrar.playToServer(ToggleSubLevelCollisionPayload.TYPE, ToggleSubLevelCollisionPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && Sable.HELPER.getContaining(player.serverLevel(), payload.clickedPos()) instanceof ServerSubLevel subLevel) {
                AeronauticsStructureToolMod.SUBLEVEL_COLLISION_TOGGLE_MANAGER.toggle(player.serverLevel(), subLevel);
            }
        }));
        // Client-bound handlers call ClientStructureToolHandler only inside enqueueWork, on the
        // client's main thread.
        registrar.playToClient(ConstraintVisualsPayload.TYPE, ConstraintVisualsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientStructureToolHandler.setConstraintVisuals(payload.snapshots())));
        registrar.playToClient(CompletePortableStructurePrinterEffectPayload.TYPE, CompletePortableStructurePrinterEffectPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientStructureToolHandler.playPrinterCompletionEffect(payload.printerPos())));
    }

    /**
     * Sends the level's constraint visuals to every player in it.
     */
    public static void syncConstraintVisuals(ServerLevel serverLevel) {
        PacketDistributor.sendToPlayersInDimension(serverLevel, new ConstraintVisualsPayload(ToolgunConstraintTracker.getConstraintVisualSnapshots(serverLevel)));
    }

    public static void syncConstraintVisualsTo(ServerPlayer player, ServerLevel serverLevel) {
        // The snapshots come from the level passed in, which need not be the player's own level.
        PacketDistributor.sendToPlayer(player, new ConstraintVisualsPayload(ToolgunConstraintTracker.getConstraintVisualSnapshots(serverLevel)));
    }

    /**
     * Scales the sub-level holding the clicked block to the percentage, with the same floor of 0.25
     * that printing uses; elsewhere nothing happens.
     */
    private static void handleResize(ResizeSubLevelPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && Sable.HELPER.getContaining(player.serverLevel(), payload.clickedPos()) instanceof ServerSubLevel subLevel) {
                // E.g. 150 gives 1.5 and 50 gives 0.5; 10 would give 0.1 but is raised to 0.25.
                // The same factor is set on all three axes.
                double scale = Math.max(0.25D, payload.scalePercent() / 100.0D);
                subLevel.logicalPose().scale().set(scale, scale, scale);
                // Position and orientation are unchanged; teleporting to them hands the physics
                // pipeline the pose that now carries the new scale.
                SubLevelContainer.getContainer(player.serverLevel()).physicsSystem().getPipeline()
                        .teleport(subLevel, subLevel.logicalPose().position(), subLevel.logicalPose().orientation());
            }
        });
    }

    /**
     * Removes the toolgun constraints of the sub-level holding the clicked block; elsewhere nothing
     * happens.
     */
    private static void handleDisconnect(DisconnectSubLevelPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && Sable.HELPER.getContaining(player.serverLevel(), payload.clickedPos()) instanceof ServerSubLevel subLevel) {
                // Constraints are found by the sub-level's unique id, not by the clicked position.
                ToolgunConstraintTracker.removeConstraintsForSubLevel(player.serverLevel(), subLevel.getUniqueId());
            }
        });
    }
}
