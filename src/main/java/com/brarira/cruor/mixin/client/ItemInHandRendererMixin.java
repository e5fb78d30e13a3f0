/*
 * Brackets the held-item draw so GearBlood knows whether its coat was drawn inside it (through
 * ItemRendererMixin); if another mod drew the item some other way, heldEnd draws the coat then.
 */
package com.brarira.cruor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.client.ClientBlood;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Held items, first and third person: the start and end of each draw. */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void cruor$heldStart(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                                 PoseStack poseStack, MultiBufferSource buffers, int light, CallbackInfo ci) {
        ClientBlood.GEAR.heldStart();
    }

    @Inject(method = "renderItem", at = @At("TAIL"))
    private void cruor$heldEnd(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                               PoseStack poseStack, MultiBufferSource buffers, int light, CallbackInfo ci) {
        ClientBlood.GEAR.heldEnd(holder, stack, context, leftHand, poseStack, buffers, light);
    }
}
