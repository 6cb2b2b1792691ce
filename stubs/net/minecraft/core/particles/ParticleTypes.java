// Stand-in for Minecraft's ParticleTypes: only the particle kinds the mod shows.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType();

    private ParticleTypes() {
    }
}
