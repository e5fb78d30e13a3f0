/* Stand-in for Minecraft's LivingEntityRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** Draws a living entity's model with its texture, then each of its layers. */
public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    /** The layers, in the order they draw. */
    public final List<RenderLayer<T, M>> layers = new ArrayList<>();
    private final ResourceLocation texture;

    /** Host hook: a renderer drawing the model with one texture for every entity. */
    public LivingEntityRenderer(M model, ResourceLocation texture) {
        this.f_115290_ = model;
        this.texture = texture;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }

    /**
     * The packed overlay coordinates: the white flash in u (0..15) and, in v, the red tint of a
     * dead entity (3) or none (10).
     */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        int u = (int) (Math.max(0.0F, Math.min(1.0F, whiteOverlayProgress)) * 15.0F);
        int v = entity.m_21223_() <= 0.0F ? 3 : 10;
        return u | v << 16;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light) {
        pose.m_85836_();
        // The model faces the body's yaw and stands on the entity's feet: its y runs down from 24
        // pixels above them and its x runs to the entity's right.
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85837_(0.0D, -1.501D, 0.0D);
        int overlay = m_115338_(entity, 0.0F);
        if (!entity.m_20145_()) {
            RenderType type = f_115290_.m_103119_(m_5478_(entity));
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        if (!entity.m_5833_()) {
            float age = entity.f_19797_ + partialTick;
            for (RenderLayer<T, M> layer : layers) {
                layer.m_6494_(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, age, 0.0F, 0.0F);
            }
        }
        pose.m_85849_();
    }
}
