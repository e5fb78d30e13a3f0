/*
 * Injects at the head of RagdollifiedMC's client CorpseHands.bladeCut, so each blade cut first
 * hands its corpse id, origin and direction to Corpses.bladeCut before the original method body
 * runs.
 */
package com.brarira.cruor.compat.ragdollifiedmc.mixin;

import com.brarira.cruor.compat.ragdollified.Corpses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards RagdollifiedMC's corpse blade cuts (corpse id, origin and direction) to
 * {@link Corpses#bladeCut}.
 */
@Pseudo
@Mixin(targets = "com.brarira.ragdollifiedmc.client.CorpseHands", remap = false)
public abstract class CorpseHandsMixin {

    @Inject(method = "bladeCut", at = @At("HEAD"))
    private static void cruor$cut(int id, double ox, double oy, double oz, double dx, double dy, double dz, CallbackInfo ci) {
        // The seven arguments pass through in their original order, and the callback is never
        // cancelled, so the original cut still proceeds.
        Corpses.bladeCut(id, ox, oy, oz, dx, dy, dz);
    }
}
