/* Stand-in for Minecraft's BuiltInRegistries: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** The built-in registries; EntityType's constants register themselves into ENTITY_TYPE. */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>(
            Registries.f_256939_, new ResourceLocation("minecraft", "pig"), "net.minecraft.world.entity.EntityType");

    private BuiltInRegistries() {
    }
}
