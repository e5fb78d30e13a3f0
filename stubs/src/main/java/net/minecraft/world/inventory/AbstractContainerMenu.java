/* Stand-in for Minecraft's AbstractContainerMenu: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** An open container screen's contents: here only the stack on the cursor. */
public class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    /** The stack on the cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    /** Puts a stack on the cursor. */
    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }
}
