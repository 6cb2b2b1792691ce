// Stand-in for Minecraft's SimpleParticleType: a particle kind with no extra options, so the
// type is its own options. Compared by identity.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
