/*
 * Hooks the ragdoll renderer so that RagdollWounds sees every vertex buffer it requests. It also
 * marks when each body finishes and when a detached limb draw starts and ends. RagdollWounds can
 * use those signals to tell limb buffers from body buffers. Every hook uses require = 0, so any
 * method missing from the target is simply skipped.
 */
package com.brarira.cruor.compat.ragdollified.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.client.body.RagdollWounds;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes every buffer the ragdoll renderer asks for through {@link RagdollWounds}, and tells it
 * when a body is done and when a detached limb is being drawn.
 */
@Pseudo
@Mixin(targets = "com.brarira.ragdollified.client.ClientRagdollRenderer", remap = false)
public abstract class ClientRagdollRendererMixin {

    /**
     * The wildcard method matches getBuffer calls in every method of the renderer, limb and body
     * alike.
     */
    @Redirect(method = "*", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private static VertexConsumer cruor$catch(MultiBufferSource buffers, RenderType type) {
        return RagdollWounds.buffer(buffers, type);
    }

    /**
     * finish runs at RETURN of each of the three body methods, closing that body's wounds.
     */
    @Inject(method = {"renderMobRagdoll", "renderPlayerBody", "renderSkeletonBody"},
            remap = false, require = 0, at = @At("RETURN"))
    private static void cruor$bodyDone(CallbackInfo ci) {
        RagdollWounds.finish();
    }

    /**
     * limb(true) at HEAD and limb(false) at RETURN bracket the whole limb draw, so getBuffer calls
     * inside it are flagged.
     */
    @Inject(method = "renderDetachedLimb", remap = false, require = 0, at = @At("HEAD"))
    private static void cruor$limb(CallbackInfo ci) {
        RagdollWounds.limb(true);
    }

    @Inject(method = "renderDetachedLimb", remap = false, require = 0, at = @At("RETURN"))
    private static void cruor$limbDone(CallbackInfo ci) {
        RagdollWounds.limb(false);
    }
}
