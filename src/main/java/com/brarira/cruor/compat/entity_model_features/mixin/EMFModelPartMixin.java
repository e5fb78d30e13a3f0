/*
 * Adds three hooks to Entity Model Features parts. Every renderLikeVanilla call is bracketed by
 * PartPivot.drawing, fed the three coordinates of the part's pose, and PartPivot.done, so code
 * reached during the draw can read them. During the wound pass, renderWithTextureOverride is
 * cancelled and the part draws through cruor$drawForWounds instead. That method asks WoundPass for
 * a consumer for the part's texture, then renders the part into it with PartTexture set to that
 * texture.
 */
package com.brarira.cruor.compat.entity_model_features.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.client.body.PartPivot;
import com.brarira.cruor.client.body.PartTexture;
import com.brarira.cruor.client.body.WoundPass;
import com.brarira.cruor.compat.entity_model_features.EmfParts;
import com.brarira.cruor.compat.entity_model_features.EmfWoundPart;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each part's rest pivot while it draws, and during the wound pass
 * draws the part with its own texture into the wound consumer.
 */
@Pseudo
@Mixin(targets = "traben.entity_model_features.models.parts.EMFModelPart", remap = false)
public abstract class EMFModelPartMixin implements EmfWoundPart {

    /**
     * Shadowed so cruor$drawForWounds can call the plain draw directly, without going back through
     * the texture override hooked below.
     */
    @Shadow(remap = false)
    abstract void renderLikeVanilla(PoseStack pose, VertexConsumer out, int light, int overlay,
                                    float red, float green, float blue, float alpha);

    @Inject(method = "renderWithTextureOverride", remap = false, require = 0,
            at = @At("HEAD"), cancellable = true)
    private void cruor$asHanded(PoseStack pose, VertexConsumer original, int light, int overlay,
                               float red, float green, float blue, float alpha, CallbackInfo ci) {
        if (!WoundPass.active()) return;
        ci.cancel();
        cruor$drawForWounds(pose, original, light, overlay, red, green, blue, alpha);
    }

    @Inject(method = "renderLikeVanilla", remap = false, require = 0, at = @At("HEAD"))
    private void cruor$part(CallbackInfo ci) {
        PartPose rest = ((ModelPart) (Object) this).m_233566_();
        PartPivot.drawing(rest.f_171405_, rest.f_171406_, rest.f_171407_);
    }

    @Inject(method = "renderLikeVanilla", remap = false, require = 0, at = @At("RETURN"))
    private void cruor$partDone(CallbackInfo ci) {
        PartPivot.done();
    }

    @Override
    public void cruor$drawForWounds(PoseStack pose, VertexConsumer original, int light, int overlay,
                                    float red, float green, float blue, float alpha) {
        // key may be null. WoundPass still decides on a consumer, but PartTexture is then left
        // untouched.
        ResourceLocation key = EmfParts.texture(this);
        var out = WoundPass.forPart(key, original);
        // Since the override was already cancelled, a null consumer means the part draws nothing
        // at all in this pass.
        if (out == null) return;
        PartPose rest = ((ModelPart) (Object) this).m_233566_();
        // The hooks on renderLikeVanilla add a second drawing/done pair inside this one, so the
        // calls stay paired.
        PartPivot.drawing(rest.f_171405_, rest.f_171406_, rest.f_171407_);
        // done later receives whatever drawing returned here, so the outer texture state is handed
        // back when this part finishes.
        var previous = key != null ? PartTexture.drawing(key) : null;
        try {
            renderLikeVanilla(pose, out, light, overlay, red, green, blue, alpha);
        } finally {
            PartPivot.done();
            if (key != null) PartTexture.done(previous);
        }
    }
}
