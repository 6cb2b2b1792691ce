/*
 * Network payload that carries only the clicked block position, under the disconnect_sublevel id
 * in the create_aeronautics_toolgun namespace.
 */
package com.zensalio.aeronauticsstructuretool;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DisconnectSubLevelPayload(BlockPos clickedPos) implements CustomPacketPayload {
    public static final Type<DisconnectSubLevelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "disconnect_sublevel"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second; both go through
     * BlockPos.STREAM_CODEC, so the wire form is exactly one encoded position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DisconnectSubLevelPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> BlockPos.STREAM_CODEC.encode(buffer, payload.clickedPos()),
            buffer -> new DisconnectSubLevelPayload(BlockPos.STREAM_CODEC.decode(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
