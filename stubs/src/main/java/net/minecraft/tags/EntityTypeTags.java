/* Stand-in for Minecraft's EntityTypeTags: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** The vanilla entity type tag keys Cruor checks (which entries are in them is up to the entries' own types). */
public final class EntityTypeTags {
    /** #minecraft:skeletons */
    public static final TagKey<EntityType<?>> f_13120_ = create("skeletons");

    private EntityTypeTags() {
    }

    private static TagKey<EntityType<?>> create(String path) {
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("minecraft", path));
    }
}
