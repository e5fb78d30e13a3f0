/*
 * Swaps the skin texture of a detached limb while it is drawn. At HEAD of renderDetachedLimb, the
 * limb's source id goes into a static field, and it is reset to -1 at RETURN. In between, the two
 * ModifyArg hooks pass each texture handed to entityTranslucent or entityCutoutNoCull through
 * CorpseSkins. Any render-type call made outside a limb draw keeps its texture.
 */
package com.brarira.cruor.compat.ragdollified.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.client.body.CorpseSkins;
import com.brarira.cruor.compat.ragdollified.Limbs;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the skin of a detached limb for its wounded texture while it is drawn.
 *
 * <p>The {@code @Coerce} parameters keep the limb's classes from being loaded; where the method
 * doesn't exist, nothing here fires.
 */
@Pseudo
@Mixin(targets = "com.brarira.ragdollified.client.ClientRagdollRenderer", remap = false)
public abstract class ClientRagdollRendererLegacyMixin {

    /**
     * This holds the source id of the limb being drawn, or -1 outside renderDetachedLimb. It is
     * static, so it is shared by every draw on the render thread.
     */
    @Unique
    private static int cruor$limbOf = -1;

    @Inject(method = "renderDetachedLimb", remap = false, require = 0, at = @At("HEAD"))
    private static void cruor$limb(@Coerce Object limb, @Coerce Object transform,
            PoseStack poseStack, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // This is set before the body runs so that both ModifyArg hooks further down the same call
        // can read it.
        cruor$limbOf = Limbs.sourceOf(limb);
    }

    @Inject(method = "renderDetachedLimb", remap = false, require = 0, at = @At("RETURN"))
    private static void cruor$limbDone(CallbackInfo ci) {
        // Resetting at RETURN keeps later entityTranslucent or entityCutoutNoCull calls from
        // picking up a stale limb.
        cruor$limbOf = -1;
    }

    /**
     * Two hooks are needed because the limb may be drawn through either render type, and each one
     * routes through cruor$wounded.
     */
    @ModifyArg(method = "renderDetachedLimb", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/renderer/RenderType;entityTranslucent(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private static ResourceLocation cruor$limbSkin(ResourceLocation skin) {
        return cruor$wounded(skin);
    }

    @ModifyArg(method = "renderDetachedLimb", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/renderer/RenderType;entityCutoutNoCull(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private static ResourceLocation cruor$limbTexture(ResourceLocation texture) {
        return cruor$wounded(texture);
    }

    @Unique
    private static ResourceLocation cruor$wounded(ResourceLocation skin) {
        // Any negative id leaves the skin untouched, including the -1 set outside a limb draw.
        if (cruor$limbOf < 0) return skin;
        ResourceLocation wounded = CorpseSkins.texture(cruor$limbOf, skin);
        // For example, with cruor$limbOf 5, CorpseSkins.texture(5, skin) is used when it is
        // non-null, and otherwise the original skin is kept.
        return wounded != null ? wounded : skin;
    }
}
