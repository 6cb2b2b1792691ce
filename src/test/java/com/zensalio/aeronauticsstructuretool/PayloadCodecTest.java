/*
 * Round-trips each network payload through its stream codec and checks three things: the decoded
 * value equals the original, the encoded size matches, and decoding consumes every byte.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    /** Encodes, checks the byte count, decodes, and checks nothing is left over. */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload, int expectedBytes) {
        // The registry provider is an empty anonymous one, so these codecs are expected to need no
        // registry lookups.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), new HolderLookup.Provider() { });
        codec.encode(buf, payload);
        assertEquals(expectedBytes, buf.readableBytes(), "bytes written for " + payload);
        T decoded = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left after decoding " + payload);
        return decoded;
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        // Negative coordinates, the overworld's lowest and highest y and a large z test the
        // position encoding at its edges.
        BlockPos pos = new BlockPos(-1234, -64, 98765);
        var effect = new CompletePortableStructurePrinterEffectPayload(pos);
        var disconnect = new DisconnectSubLevelPayload(new BlockPos(5, 319, -7));
        var toggle = new ToggleSubLevelCollisionPayload(pos);
        var resize = new ResizeSubLevelPayload(new BlockPos(0, 1, -1), 250);
        var start = new MagneticGunStartPayload(new UUID(0x0123456789ABCDEFL, -42L),
                1.5, -2.25, 3.0, 8.75, 0.0, -1.0, 0.5);
        var stop = new MagneticGunStopPayload();

        // The sizes fit 8 bytes per position, 12 for a position plus an int percent, 72 for a
        // 16-byte UUID plus seven 8-byte doubles, and 0 for the empty stop payload.
        assertEquals(effect, roundTrip(CompletePortableStructurePrinterEffectPayload.STREAM_CODEC, effect, 8));
        assertEquals(disconnect, roundTrip(DisconnectSubLevelPayload.STREAM_CODEC, disconnect, 8));
        assertEquals(toggle, roundTrip(ToggleSubLevelCollisionPayload.STREAM_CODEC, toggle, 8));
        assertEquals(resize, roundTrip(ResizeSubLevelPayload.STREAM_CODEC, resize, 12));
        assertEquals(start, roundTrip(MagneticGunStartPayload.STREAM_CODEC, start, 72));
        assertEquals(stop, roundTrip(MagneticGunStopPayload.STREAM_CODEC, stop, 0));
    }
}
