/*
 * Draws the blood coat over an item drawn in the GUI, right after the item renderer draws it and
 * while the slot's pose is still pushed. GearBlood draws it only inside a hotbar slot (GuiMixin).
 */
package com.brarira.cruor.mixin.client;

import com.brarira.cruor.client.ClientBlood;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Items in hotbar slots ({@link com.brarira.cruor.client.body.GearBlood#renderSlot}). */
@Mixin(GuiGraphics.class)
public abstract class GuiGraphicsMixin {

    @Inject(method = "renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;IIII)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
                    shift = At.Shift.AFTER))
    private void cruor$afterItem(LivingEntity holder, Level level, ItemStack stack, int x, int y, int seed,
                                 int guiOffset, CallbackInfo ci) {
        GuiGraphics self = (GuiGraphics) (Object) this;
        ClientBlood.GEAR.renderSlot(holder, level, stack, seed, self.m_280168_(), self.m_280091_());
    }
}
