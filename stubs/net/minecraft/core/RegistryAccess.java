// Stand-in for Minecraft's RegistryAccess: the registries a level hands to NBT code.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {
    };
}
