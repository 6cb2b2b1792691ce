// Stand-in for NeoForge's PacketDistributor: encodes each payload with its registered codec, decodes it on
// the other side and calls the registered handler, as a network connection would.
package net.neoforged.neoforge.network;

import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Each send runs the handler before returning, on the sender's thread; NeoForge instead sends over
 * the network and handles the packet later.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Sent by the client's player to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            throw new IllegalStateException("No client player is connected");
        }
        deliver(PayloadRegistrar.TO_SERVER, payload, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(PayloadRegistrar.TO_CLIENT, payload, player);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Map<ResourceLocation, PayloadRegistrar.Registration<?>> registry, CustomPacketPayload payload, Player player) {
        PayloadRegistrar.Registration registration = registry.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        try {
            registration.codec().encode(buf, payload);
            CustomPacketPayload received = (CustomPacketPayload) registration.codec().decode(buf);
            // Client-bound handlers get the ServerPlayer as their context player, not a
            // client-side player as in NeoForge.
            registration.handler().handle(received, () -> player);
        } finally {
            buf.release();
        }
    }
}
