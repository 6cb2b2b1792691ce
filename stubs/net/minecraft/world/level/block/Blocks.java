// Stand-in for Minecraft's Blocks: the air block every empty position holds.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("minecraft", "air"), new Block());

    private Blocks() {
    }
}
