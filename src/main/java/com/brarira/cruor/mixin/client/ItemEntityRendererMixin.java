/*
 * Draws the blood coat over a dropped item right after the item renderer draws each copy of it,
 * with the pose of that copy and the model the renderer resolved (the third local).
 */
package com.brarira.cruor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.client.ClientBlood;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/** Dropped items ({@link com.brarira.cruor.client.body.GearBlood#renderDropped}). */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemEntityRendererMixin {

    @Inject(method = "render(Lnet/minecraft/world/entity/item/ItemEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
                    shift = At.Shift.AFTER),
            locals = LocalCapture.CAPTURE_FAILSOFT)
    private void cruor$afterItem(ItemEntity entity, float yaw, float partialTick, PoseStack poseStack,
                                 MultiBufferSource buffers, int light, CallbackInfo ci, ItemStack stack, int seed,
                                 BakedModel model) {
        ClientBlood.GEAR.renderDropped(entity, model, poseStack, buffers, light);
    }
}
