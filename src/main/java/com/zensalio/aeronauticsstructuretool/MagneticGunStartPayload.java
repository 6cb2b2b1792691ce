/*
 * Carries the start of a magnetic-gun grab from client to server: the target sub-level's id, the
 * hit point, the starting distance and the struck face's normal. ModPayloads registers it for
 * server-bound play and passes it, on the main thread, to MagneticGunServerController.start.
 */
package com.zensalio.aeronauticsstructuretool;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MagneticGunStartPayload(
        UUID subLevelId,
        double hitX,
        double hitY,
        double hitZ,
        double initialDistance,
        double faceNormalX,
        double faceNormalY,
        double faceNormalZ
) implements CustomPacketPayload {

    /**
     * Incoming payloads are matched to this codec and handler by this id, so both sides must
     * register the same one.
     */
    public static final Type<MagneticGunStartPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "magnetic_gun_start"));

    /**
     * The write and read order must match field for field: UUID as two longs, most significant
     * first, then hit x, y, z, the distance and the normal x, y, z, 72 bytes in all.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MagneticGunStartPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeLong(payload.subLevelId().getMostSignificantBits());
                buf.writeLong(payload.subLevelId().getLeastSignificantBits());
                buf.writeDouble(payload.hitX());
                buf.writeDouble(payload.hitY());
                buf.writeDouble(payload.hitZ());
                buf.writeDouble(payload.initialDistance());
                // ByteBufCodecs.DOUBLE writes eight bytes just as writeDouble does, so mixing the
                // two styles keeps one layout.
                ByteBufCodecs.DOUBLE.encode(buf, payload.faceNormalX());
                ByteBufCodecs.DOUBLE.encode(buf, payload.faceNormalY());
                ByteBufCodecs.DOUBLE.encode(buf, payload.faceNormalZ());
            },
            (buf) -> new MagneticGunStartPayload(
                    new UUID(buf.readLong(), buf.readLong()),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf))
    );

    @Override
    public Type<MagneticGunStartPayload> type() {
        return TYPE;
    }
}
