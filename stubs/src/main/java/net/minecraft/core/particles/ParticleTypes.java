/* Stand-in for Minecraft's ParticleTypes: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** The particle types Cruor spawns. */
public final class ParticleTypes {
    /** minecraft:smoke */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(new ResourceLocation("minecraft", "smoke"));

    private ParticleTypes() {
    }
}
