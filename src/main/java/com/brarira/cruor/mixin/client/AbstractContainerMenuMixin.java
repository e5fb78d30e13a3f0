/*
 * Hooks AbstractContainerMenu.setCarried so that, while GearBlood reports syncing, the gear-blood
 * tracker ClientBlood.GEAR learns which carried stack is being replaced and by which one. Outside
 * syncing the hook returns at once and leaves the write untouched.
 */
package com.brarira.cruor.mixin.client;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.body.GearBlood;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports cursor writes to the gear-blood tracker before the change takes effect, while
 * {@link GearBlood} is syncing.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuMixin {
    /**
     * HEAD is required because getCarried must still return the outgoing stack here; at RETURN it
     * would already be the new one.
     */
    @Inject(method = "setCarried", at = @At("HEAD"))
    private void cruor$setCarried(ItemStack carried, CallbackInfo ci) {
        if (!GearBlood.syncing()) return;
        // The cast through Object reaches the menu this mixin is merged into. replaced receives
        // the player field of the Minecraft instance, the outgoing stack and the incoming stack,
        // and the write is never cancelled.
        ClientBlood.GEAR.replaced(Minecraft.m_91087_().f_91074_, ((AbstractContainerMenu) (Object) this).getCarried(), carried);
    }
}
