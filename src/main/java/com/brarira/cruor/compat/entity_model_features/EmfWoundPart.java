/*
 * Lets a model part be drawn into the wound pass's consumer; EMFModelPartMixin implements it on
 * Entity Model Features parts.
 */
package com.brarira.cruor.compat.entity_model_features;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Draws an Entity Model Features part during the wound pass.
 */
public interface EmfWoundPart {

    void cruor$drawForWounds(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green, float blue, float alpha);
}
