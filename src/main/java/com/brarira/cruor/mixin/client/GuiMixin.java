/*
 * Sets a gear-blood flag around each vanilla hotbar slot draw. The HEAD injection turns it on
 * before the slot renders and the RETURN injection turns it off, so anything drawn for that slot
 * sees the flag set and anything drawn outside it sees it cleared.
 */
package com.brarira.cruor.mixin.client;

import com.brarira.cruor.client.ClientBlood;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the vanilla hotbar slot render so Cruor's gear blood knows while a hotbar slot is being drawn.
 */
@Mixin(Gui.class)
public abstract class GuiMixin {

    /**
     * The handler's parameters mirror the target renderSlot signature plus the CallbackInfo, so if
     * the target's parameters change, the injection no longer matches.
     */
    @Inject(method = "renderSlot", at = @At("HEAD"))
    private void cruor$startSlot(GuiGraphics graphics, int x, int y, float partialTick, Player player,
                                 ItemStack stack, int seed, CallbackInfo ci) {
        ClientBlood.GEAR.hotbarSlot(true);
    }

    @Inject(method = "renderSlot", at = @At("RETURN"))
    private void cruor$endSlot(GuiGraphics graphics, int x, int y, float partialTick, Player player,
                               ItemStack stack, int seed, CallbackInfo ci) {
        ClientBlood.GEAR.hotbarSlot(false);
    }
}
