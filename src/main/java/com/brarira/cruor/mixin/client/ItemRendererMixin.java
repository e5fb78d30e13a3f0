/*
 * Joins GearBlood to the item renderer. Every held item the game draws ends in renderStatic, so
 * its TAIL draws the blood coat over it. While GearBlood replays a draw to capture its coat, the
 * model reaching render, or a model drawn straight through renderModelLists, is handed over and
 * the vanilla draw of it is cancelled.
 */
package com.brarira.cruor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.client.ClientBlood;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws and captures the blood coat of items ({@link com.brarira.cruor.client.body.GearBlood}). */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    /** Item frames and other holderless draws pass no entity; only a holder's items carry blood. */
    @Inject(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V",
            at = @At("TAIL"))
    private void cruor$afterStatic(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                                   PoseStack poseStack, MultiBufferSource buffers, Level level, int light, int overlay,
                                   int seed, CallbackInfo ci) {
        if (holder != null) ClientBlood.GEAR.render(holder, stack, context, leftHand, poseStack, buffers, level, light, overlay, seed);
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void cruor$render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                              MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
        if (ClientBlood.GEAR.coatRender(stack, context, model, poseStack)) ci.cancel();
    }

    @Inject(method = "renderModelLists", at = @At("HEAD"), cancellable = true)
    private void cruor$renderModel(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poseStack,
                                   VertexConsumer out, CallbackInfo ci) {
        if (ClientBlood.GEAR.coatModel(model, poseStack)) ci.cancel();
    }
}
