/* Stand-in for Minecraft's HumanoidModel: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

/** A body-shaped model: its parts hang from one root part. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart root;

    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Host hook: the parts of a body in model pixels (y down, feet at 24): head with its hat
     * layer, body, arms and legs, each box grown by {@code grow}, on a texture of the given size.
     */
    public static ModelPart mesh(float grow, int textureWidth, int textureHeight) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, -4, -8, -4, 8, 8, 8, grow, false, 0, 0, 0, textureWidth, textureHeight));
        parts.put("hat", part(32, 0, -4, -8, -4, 8, 8, 8, grow + 0.5F, false, 0, 0, 0, textureWidth, textureHeight));
        parts.put("body", part(16, 16, -4, 0, -2, 8, 12, 4, grow, false, 0, 0, 0, textureWidth, textureHeight));
        parts.put("right_arm", part(40, 16, -3, -2, -2, 4, 12, 4, grow, false, -5, 2, 0, textureWidth, textureHeight));
        parts.put("left_arm", part(40, 16, -1, -2, -2, 4, 12, 4, grow, true, 5, 2, 0, textureWidth, textureHeight));
        parts.put("right_leg", part(0, 16, -2, 0, -2, 4, 12, 4, grow, false, -1.9F, 12, 0, textureWidth, textureHeight));
        parts.put("left_leg", part(0, 16, -2, 0, -2, 4, 12, 4, grow, true, 1.9F, 12, 0, textureWidth, textureHeight));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(int u, int v, float x, float y, float z, int width, int height, int depth,
                                  float grow, boolean mirror, float px, float py, float pz, int tw, int th) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(u, v, x, y, z, width, height, depth, grow,
                mirror, tw, th)), Map.of());
        part.m_233560_(PartPose.m_171423_(px, py, pz, 0, 0, 0));
        return part;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        root.m_104301_(pose, out, light, overlay, red, green, blue, alpha);
    }
}
