/*
 * Forwards each impulse queued on a detached ragdoll limb to Corpses.struckLimb, passing the limb
 * id, hit direction and attacker position unchanged. Because of @Pseudo and require = 0, nothing
 * fails when the target class or method is absent.
 */
package com.brarira.cruor.compat.ragdollified.mixin;

import com.brarira.cruor.compat.ragdollified.Corpses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes every impulse on a detached limb ({@code ClientDetachedLimbManager.enqueueImpulse}) on to
 * {@link Corpses#struckLimb}.
 */
@Pseudo
@Mixin(targets = "com.brarira.ragdollified.client.ClientDetachedLimbManager", remap = false)
public abstract class ClientDetachedLimbManagerMixin {

    /**
     * This hooks at HEAD without cancelling, so the original enqueue still runs after the forward.
     */
    @Inject(method = "enqueueImpulse(IFFFDDD)V", at = @At("HEAD"), require = 0)
    private static void cruor$struck(int limbId, float dirX, float dirY, float dirZ,
            double attackerX, double attackerY, double attackerZ, CallbackInfo ci) {
        Corpses.struckLimb(limbId, dirX, dirY, dirZ, attackerX, attackerY, attackerZ);
    }
}
