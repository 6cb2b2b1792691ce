/*
 * Custom packet payload carrying a clicked block position and a whole-number scale percentage,
 * registered under the create_aeronautics_toolgun:resize_sublevel id.
 */
package com.zensalio.aeronauticsstructuretool;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResizeSubLevelPayload(BlockPos clickedPos, int scalePercent) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ResizeSubLevelPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "resize_sublevel")
    );

    /**
     * Writes the position first and then a four-byte int, and reads them back in the same order
     * into the constructor; no range check is applied to the percentage.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResizeSubLevelPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            ResizeSubLevelPayload::clickedPos,
            ByteBufCodecs.INT,
            ResizeSubLevelPayload::scalePercent,
            ResizeSubLevelPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
