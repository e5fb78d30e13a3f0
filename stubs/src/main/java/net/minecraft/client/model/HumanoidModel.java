/* Stand-in for Minecraft's HumanoidModel: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** A body-shaped model: its parts hang from one root part. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart root;

    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        root.m_104301_(pose, out, light, overlay, red, green, blue, alpha);
    }
}
