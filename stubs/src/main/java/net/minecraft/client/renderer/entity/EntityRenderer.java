/* Stand-in for Minecraft's EntityRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; this base draws nothing. */
public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer() {
    }

    /** The texture the entity is drawn with. */
    public abstract ResourceLocation m_5478_(T entity);

    /** Draws the entity at the pose's origin. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light) {
    }
}
