package com.brarira.cruor.compat.ragdollified.mixin;

import com.brarira.cruor.client.body.CorpseSkins;
import com.brarira.cruor.client.body.RagdollWounds;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lays the wounds over whatever texture the pack picked for a corpse, and keeps the wounded skins
 * following the pack's keys as they are moved and evicted.
 */
@Pseudo
@Mixin(targets = "com.brarira.ragdollified.client.compat.VisualHealthCompat", remap = false)
public abstract class VisualHealthCompatMixin {

    @Inject(method = "texture", at = @At("RETURN"), cancellable = true)
    private static void cruor$wounds(Object renderData, ResourceLocation base,
            CallbackInfoReturnable<ResourceLocation> cir) {
        // Runs after the pack has picked its texture, so the wounds are laid over that choice and
        // not over the requested base.
        ResourceLocation wounded = CorpseSkins.texture(renderData, cir.getReturnValue());
        // Replaces the return value only when a wounded skin exists; otherwise the pack's texture
        // is kept.
        if (wounded != null) cir.setReturnValue(wounded);
        // The requested base and the texture that will actually be drawn.
        RagdollWounds.drawing(renderData, base, cir.getReturnValue());
    }

    @Inject(method = "transferTo", at = @At("HEAD"))
    private static void cruor$transfer(Object oldKey, Object newKey, CallbackInfo ci) {
        // Done at HEAD, before the pack moves its own entry, so the wounded skin follows the new
        // key.
        CorpseSkins.transfer(oldKey, newKey);
    }

    @Inject(method = "evict", at = @At("HEAD"))
    private static void cruor$evict(Object renderData, CallbackInfo ci) {
        // Dropped at HEAD, while renderData is still the key the pack used.
        CorpseSkins.forget(renderData);
    }
}
