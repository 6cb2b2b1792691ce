// Stand-in for Minecraft's SoundEvent: a sound, told apart by identity.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private SoundEvent() {
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        // The location is dropped, so two events from one location are unequal; Minecraft's
        // compare by value.
        return new SoundEvent();
    }
}
