/* Stand-in for Minecraft's Inventory: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** A player's items: the stacks carried, plus what the player holds and wears. */
public class Inventory {
    private final Player player;
    private final List<ItemStack> items = new ArrayList<>();

    public Inventory(Player player) {
        this.player = player;
    }

    /** Host hook: puts a stack in the inventory. */
    public void add(ItemStack stack) {
        if (stack != null && !stack.m_41619_()) items.add(stack);
    }

    /** Host hook: takes a stack out. */
    public void remove(ItemStack stack) {
        items.remove(stack);
    }

    /** Holds a non-empty stack of the same item anywhere (carried, held or worn). */
    public boolean m_36063_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (ItemStack item : items) {
            if (!item.m_41619_() && item.m_150930_(stack.m_41720_())) return true;
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = player.m_6844_(slot);
            if (!item.m_41619_() && item.m_150930_(stack.m_41720_())) return true;
        }
        return false;
    }
}
