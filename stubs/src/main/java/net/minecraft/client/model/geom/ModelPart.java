/* Stand-in for Minecraft's ModelPart: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

/** A part of a model with its rest pose and child parts; it has no geometry of its own here. */
public class ModelPart {
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    /** Host hook. */
    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    public PartPose m_233566_() {
        return initialPose;
    }

    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    /** Draws the part's children; the part itself draws nothing. */
    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay,
                          float red, float green, float blue, float alpha) {
        for (ModelPart child : children.values()) {
            child.m_104301_(pose, out, light, overlay, red, green, blue, alpha);
        }
    }
}
