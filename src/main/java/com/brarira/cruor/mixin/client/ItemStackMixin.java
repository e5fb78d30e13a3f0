/*
 * Gives every ItemStack a private slot for blood data through the BloodyStack interface, whose
 * getter and setter let other code attach and read it. The slot also carries over when a stack is
 * copied. It holds any Object and starts as null.
 */
package com.brarira.cruor.mixin.client;

import com.brarira.cruor.client.body.BloodyStack;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Because ItemStack now implements BloodyStack, any stack can be cast through Object to
 * BloodyStack, as the copy hook below does.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackMixin implements BloodyStack {
    @Unique
    private Object cruor$blood;

    @Override
    public Object cruor$blood() {
        return cruor$blood;
    }

    @Override
    public void cruor$setBlood(Object blood) {
        cruor$blood = blood;
    }

    // Non-empty copies keep the original stack's blood.
    @Inject(method = "copy", at = @At("RETURN"))
    private void cruor$copy(CallbackInfoReturnable<ItemStack> ci) {
        // Stacks without blood skip the hook, so the copy keeps its default null.
        if (cruor$blood == null) return;
        ItemStack copy = ci.getReturnValue();

        // The copy receives the same blood object reference, not a duplicate, so later changes to
        // that object show on both stacks.
        if (!copy.m_41619_()) ((BloodyStack) (Object) copy).cruor$setBlood(cruor$blood);
    }
}
