// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer network codecs write payloads to,
// made with the registry lookup of the level it serves.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.HolderLookup;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, HolderLookup.Provider registryAccess) {
        // The registry lookup is dropped; Minecraft's keeps it for registryAccess().
        super(source);
    }
}
