/*
 * Forwards each impulse queued on a ragdoll to Corpses.struck before the ragdoll manager handles
 * it, keeping the entity id, direction, sever hint and attacker position.
 */
package com.brarira.cruor.compat.ragdollified.mixin;

import com.brarira.cruor.compat.ragdollified.Corpses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes every impulse on a ragdoll on to {@link Corpses#struck}. */
@Pseudo
@Mixin(targets = "com.brarira.ragdollified.client.ClientRagdollManager", remap = false)
public abstract class ClientRagdollManagerMixin {

    /**
     * This has no require = 0, so a missing signature falls under the mixin config's default
     * requirement.
     */
    @Inject(method = "enqueueImpulse(IIFFFIZDDD)V", at = @At("HEAD"))
    private static void cruor$struck(int entityId, int partIndex, float dirX, float dirY, float dirZ,
            int ragdollRev, boolean severHint, double attackerX, double attackerY, double attackerZ,
            CallbackInfo ci) {
        // The part index and ragdoll revision are dropped here, so Corpses.struck sees only the
        // whole entity.
        Corpses.struck(entityId, dirX, dirY, dirZ, severHint, attackerX, attackerY, attackerZ);
    }
}
