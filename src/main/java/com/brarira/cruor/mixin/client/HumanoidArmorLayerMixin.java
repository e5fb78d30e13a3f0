/*
 * Adds Cruor's wound overlay to each armour piece after vanilla finishes drawing it. It passes the
 * layer itself and every argument of the piece's render to ArmourWounds, so the overlay uses the
 * same pose, buffers, light and model.
 */
package com.brarira.cruor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.client.body.ArmourWounds;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders Cruor's wound overlay on worn armour pieces ({@link ArmourWounds}). */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {

    /**
     * TAIL runs after the piece is drawn, so the overlay lands on top of the armour rather than
     * under it.
     */
    @Inject(method = "renderArmorPiece", at = @At("TAIL"))
    private void cruor$afterArmorPiece(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity,
                                       EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a HumanoidArmorLayer at
        // compile time, though at runtime this is that layer.
        ArmourWounds.render((HumanoidArmorLayer<?, ?, ?>) (Object) this, poseStack, buffers, entity, slot, light, model);
    }
}
