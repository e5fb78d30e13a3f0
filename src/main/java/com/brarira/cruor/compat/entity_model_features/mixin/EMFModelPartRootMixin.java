package com.brarira.cruor.compat.entity_model_features.mixin;

import com.brarira.cruor.client.body.WoundPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips EMF's root animation while the wound pass is active, so the model is redrawn in the pose it was already drawn in.
 */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.parts.EMFModelPartRoot", remap = false)
public abstract class EMFModelPartRootMixin {
    /**
     * Without this, the wound redraw would re-run the animation. With require = 0, a missing
     * animate method leaves the model animating again.
     */
    @Inject(method = "animate", remap = false, require = 0, at = @At("HEAD"), cancellable = true)
    private void cruor$asDrawn(CallbackInfo ci) {
        if (WoundPass.active()) {
            ci.cancel();
        }
    }
}
