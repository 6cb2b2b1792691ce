// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf over the buffer it wraps, sharing its
// bytes (netty's DuplicatedByteBuf) and keeping read and write indices of its own.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * Keeps read and write indices of its own; Minecraft's shares the source buffer's indices.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
