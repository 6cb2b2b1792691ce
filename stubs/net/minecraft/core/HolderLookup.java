// Stand-in for Minecraft's HolderLookup: only the nested Provider type is used, as an opaque
// registry-access handle passed through to host methods.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
