/* Stand-in for Minecraft's EntityRenderDispatcher: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The renderer of each entity type, as the host registers them. A living entity of a type
 * with none gets a {@link LivingEntityRenderer} (with a model that draws nothing) made once
 * for its type, so layers can be added to it; players use the "default" player renderer.
 */
public class EntityRenderDispatcher {
    /** Host hook: renderers by entity type. */
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    /** Host hook: player renderers by skin model name ("default", "slim"). */
    public final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof Player) {
            EntityRenderer<? extends Player> player = playerRenderers.get("default");
            if (player != null) {
                return (EntityRenderer<? super T>) player;
            }
        }
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        if (renderer == null) {
            renderer = entity instanceof LivingEntity ? new LivingEntityRenderer<>(new Blank(), missing(entity))
                    : new Plain();
            if (entity instanceof LivingEntity) {
                renderers.put(entity.m_6095_(), renderer);
            }
        }
        return (EntityRenderer<? super T>) renderer;
    }

    private static ResourceLocation missing(Entity entity) {
        ResourceLocation type = EntityType.m_20613_(entity.m_6095_());
        return type == null ? new ResourceLocation("minecraft", "missingno")
                : new ResourceLocation(type.m_135827_(), "textures/entity/" + type.m_135815_() + ".png");
    }

    /** A model without geometry. */
    private static final class Blank extends EntityModel<LivingEntity> {
        @Override
        public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                            float red, float green, float blue, float alpha) {
        }
    }

    /** Draws nothing, for entities that are not living. */
    private static final class Plain extends EntityRenderer<Entity> {
        @Override
        public ResourceLocation m_5478_(Entity entity) {
            return new ResourceLocation("minecraft", "missingno");
        }
    }
}
