/* Stand-in for Minecraft's FluidTags: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** The vanilla Fluid tag keys Cruor checks (which entries are in them is up to the entries' own types). */
public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "fluid"));

    /** #minecraft:lava */
    public static final TagKey<Fluid> f_13132_ = create("lava");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", path));
    }
}
