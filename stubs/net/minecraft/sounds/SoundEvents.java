// Stand-in for Minecraft's SoundEvents: only the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent PLAYER_LEVELUP =
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "entity.player.levelup"));

    private SoundEvents() {
    }
}
