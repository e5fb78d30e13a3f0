/* Stand-in for Minecraft's Registries: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** Keys naming the registries. */
public final class Registries {
    /** minecraft:entity_type */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "entity_type"));

    private Registries() {
    }
}
