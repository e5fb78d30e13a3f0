/* Stand-in for Minecraft's RenderLayerParent: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** What a render layer draws on: a model and the entity's texture. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    M m_7200_();

    ResourceLocation m_5478_(T entity);
}
