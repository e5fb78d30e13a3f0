/* Stand-in for Minecraft's RenderLayer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Something drawn over an entity after its model: armour, wounds, held items. */
public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> renderer;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.renderer = renderer;
    }

    /** The parent renderer's model. */
    public M m_117386_() {
        return renderer.m_7200_();
    }

    /** The entity's texture in the parent renderer. */
    protected ResourceLocation m_117347_(T entity) {
        return renderer.m_5478_(entity);
    }

    /** Draws a model, tinted, into the cutout entity buffer of a texture: what layers such as outer clothing use. */
    protected static <T extends LivingEntity> void renderColoredCutoutModel(EntityModel<T> model, ResourceLocation texture,
                                                                             PoseStack pose, MultiBufferSource buffers,
                                                                             int light, T entity, float red, float green,
                                                                             float blue) {
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(texture)), light,
                LivingEntityRenderer.m_115338_(entity, 0.0F), red, green, blue, 1.0F);
    }

    public abstract void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                                 float limbSwing, float limbSwingAmount, float partialTick,
                                 float ageInTicks, float netHeadYaw, float headPitch);
}
