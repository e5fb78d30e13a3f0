package com.brarira.cruor.mixin.client;

import com.brarira.cruor.client.fallback.VanillaHitTracker;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands each damage event the client receives for a living entity to the hit tracker. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    @Inject(method = "handleDamageEvent", at = @At("HEAD"))
    private void cruor$damageEvent(DamageSource source, CallbackInfo ci) {
        VanillaHitTracker.onDamageEvent((LivingEntity) (Object) this, source);
    }
}
