/* Stand-in for Minecraft's ParticleOptions: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core.particles;

/** What a level is asked to spawn as a particle. */
public interface ParticleOptions {
}
