/*
 * Tells the server to end the sender's magnetic-gun grab; it carries no data.
 */
package com.zensalio.aeronauticsstructuretool;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MagneticGunStopPayload() implements CustomPacketPayload {
    public static final Type<MagneticGunStopPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "magnetic_gun_stop"));

    /**
     * The unit codec writes no bytes and decodes to this single shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MagneticGunStopPayload> STREAM_CODEC = StreamCodec.unit(new MagneticGunStopPayload());

    @Override
    public Type<MagneticGunStopPayload> type() {
        return TYPE;
    }
}
