// Stand-in for Minecraft's ClientLevel: the level as a client sees it. Particles and local sounds
// are not rendered or heard; each request is recorded in order so it can be inspected.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<ShownParticle> shownParticles = new ArrayList<>();
    private final List<PlayedSound> playedSounds = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        shownParticles.add(new ShownParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // distanceDelay is dropped here, while Minecraft delays a far sound by its distance.
        playedSounds.add(new PlayedSound(sound, source, x, y, z, volume, pitch));
    }

    /** Every particle added so far, oldest first; a copy. */
    public List<ShownParticle> getShownParticles() {
        return List.copyOf(shownParticles);
    }

    /** Every local sound played so far, oldest first; a copy. */
    public List<PlayedSound> getPlayedSounds() {
        return List.copyOf(playedSounds);
    }

    public record ShownParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public record PlayedSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }
}
