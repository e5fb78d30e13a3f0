/* Stand-in for traben.entity_texture_features' ETFApi: a plain replacement with only what Cruor calls; not that mod's code. */
package traben.entity_texture_features;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Variant skins picked per entity. */
public final class ETFApi {
    /** Host hook: the variant each entity id wears in place of its base skin. */
    public static final Map<Integer, ResourceLocation> VARIANTS = new HashMap<>();

    private ETFApi() {
    }

    /** The variant the entity is drawn with, or the base skin when it has none. */
    public static ResourceLocation getCurrentETFVariantTextureOfEntity(Entity entity, ResourceLocation base) {
        return VARIANTS.getOrDefault(entity.m_19879_(), base);
    }
}
