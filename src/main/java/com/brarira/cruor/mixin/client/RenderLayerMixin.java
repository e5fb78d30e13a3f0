/*
 * Hooks the shared static helper that render layers use to draw a tinted cutout model. After each
 * call it hands the model, texture, pose, buffers, entity and light to LayerWounds, so wounds
 * follow whatever any such layer drew.
 */
package com.brarira.cruor.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.client.body.LayerWounds;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders Cruor's wound overlay after a layer draws a model through
 * {@link RenderLayer#renderColoredCutoutModel}. See {@link LayerWounds}.
 */
@Mixin(RenderLayer.class)
public abstract class RenderLayerMixin {

    /**
     * The injector is static because the target method is static, and its parameters must match
     * the target's in order.
     */
    @Inject(method = "renderColoredCutoutModel", at = @At("TAIL"))
    private static void cruor$afterLayer(EntityModel<?> model, ResourceLocation texture, PoseStack poseStack,
                                         MultiBufferSource buffers, int light, LivingEntity entity,
                                         float red, float green, float blue, CallbackInfo ci) {
        // The red, green and blue tint is not forwarded, and this hook always passes false as the
        // final argument.
        LayerWounds.render(model, texture, poseStack, buffers, entity, light, false);
    }
}
