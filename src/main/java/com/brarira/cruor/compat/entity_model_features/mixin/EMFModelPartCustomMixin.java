/*
 * Hooks the head of renderWithTextureOverride on Entity Model Features custom parts. Outside the
 * wound pass it returns at once and the normal rendering runs. Inside the pass it cancels the call
 * and passes the same arguments to cruor$drawForWounds.
 */
package com.brarira.cruor.compat.entity_model_features.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.client.body.WoundPass;
import com.brarira.cruor.compat.entity_model_features.EmfWoundPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the wound pass is active, custom parts skip their texture override
 * and draw through {@link EmfWoundPart} instead.
 */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.parts.EMFModelPartCustom", remap = false)
public abstract class EMFModelPartCustomMixin {

    /**
     * With require = 0, a missing target method only drops this injection instead of failing the
     * mixin.
     */
    @Inject(method = "renderWithTextureOverride", remap = false, require = 0,
            at = @At("HEAD"), cancellable = true)
    private void cruor$asHanded(PoseStack pose, VertexConsumer original, int light, int overlay,
                               float red, float green, float blue, float alpha, CallbackInfo ci) {
        if (!WoundPass.active()) return;
        ci.cancel();
        ((EmfWoundPart) this).cruor$drawForWounds(pose, original, light, overlay, red, green, blue, alpha);
    }
}
