/*
 * Custom packet payload carrying only a clicked block position, registered under the
 * create_aeronautics_toolgun:toggle_sublevel_collision id.
 */
package com.zensalio.aeronauticsstructuretool;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ToggleSubLevelCollisionPayload(BlockPos clickedPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ToggleSubLevelCollisionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "toggle_sublevel_collision")
    );

    /**
     * A hand-written codec that writes and reads nothing but the position, through the block
     * position codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleSubLevelCollisionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> BlockPos.STREAM_CODEC.encode(buffer, payload.clickedPos()),
            buffer -> new ToggleSubLevelCollisionPayload(BlockPos.STREAM_CODEC.decode(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
