/* Stand-in for Minecraft's SimpleParticleType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle type with no options of its own; it is its own options. */
public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
