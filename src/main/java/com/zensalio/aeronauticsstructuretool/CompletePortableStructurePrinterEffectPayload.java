/*
 * Network payload that carries a single block position, the printer's, and is identified by the
 * complete_portable_structure_printer_effect id in the create_aeronautics_toolgun namespace.
 */
package com.zensalio.aeronauticsstructuretool;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CompletePortableStructurePrinterEffectPayload(BlockPos printerPos) implements CustomPacketPayload {
    /**
     * The id under which this payload type is identified on both ends of the connection.
     */
    public static final Type<CompletePortableStructurePrinterEffectPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "complete_portable_structure_printer_effect"));

    /**
     * The wire format is just the encoded BlockPos, so decode and encode must stay in step; any
     * field added to one must be added to the other in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompletePortableStructurePrinterEffectPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CompletePortableStructurePrinterEffectPayload decode(RegistryFriendlyByteBuf buf) {
                    return new CompletePortableStructurePrinterEffectPayload(BlockPos.STREAM_CODEC.decode(buf));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CompletePortableStructurePrinterEffectPayload payload) {
                    BlockPos.STREAM_CODEC.encode(buf, payload.printerPos());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
