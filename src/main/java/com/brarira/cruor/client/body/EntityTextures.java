package com.brarira.cruor.client.body;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * The texture an entity is actually drawn with, applying Entity Texture Features' variant when that
 * mod is present.
 */
final class EntityTextures {
    private static boolean looked;
    private static Method variant;

    private EntityTextures() {}

    /**
     * The skin an entity will actually be drawn with: {@code base} with Entity Texture Features' current
     * variant applied when the mod is on the classpath, else {@code base} itself.
     */
    static ResourceLocation drawn(Entity entity, ResourceLocation base) {
        if (base == null) return null;
        // The optional API is looked up once.
        if (!looked) {
            looked = true;
            try {
                variant = Class.forName("traben.entity_texture_features.ETFApi")
                        .getMethod("getCurrentETFVariantTextureOfEntity", Entity.class, ResourceLocation.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                variant = null;
            }
        }
        if (variant == null) return base;
        try {
            Object drawn = variant.invoke(null, entity, base);
            // Anything that is not a ResourceLocation, null included, falls back to the base skin.
            return drawn instanceof ResourceLocation location ? location : base;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return base;
        }
    }
}
