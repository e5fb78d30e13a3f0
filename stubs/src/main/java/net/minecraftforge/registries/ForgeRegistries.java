/* Stand-in for Forge's ForgeRegistries: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    /** The entity types, backed by the game's own registry. */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = wrap(BuiltInRegistries.ENTITY_TYPE);

    private ForgeRegistries() {
    }

    private static <V> IForgeRegistry<V> wrap(Registry<V> registry) {
        return new IForgeRegistry<>() {
            @Override
            public boolean containsKey(ResourceLocation key) {
                return registry.m_7804_(key);
            }

            @Override
            public V getValue(ResourceLocation key) {
                return registry.m_7745_(key);
            }
        };
    }
}
