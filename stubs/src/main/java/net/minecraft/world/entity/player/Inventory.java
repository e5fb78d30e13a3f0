/* Stand-in for Minecraft's Inventory: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** A player's items: what the player holds and wears. */
public class Inventory {
    private final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** Holds a non-empty stack of the same item (held or worn). */
    public boolean m_36063_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = player.m_6844_(slot);
            if (!item.m_41619_() && item.m_150930_(stack.m_41720_())) return true;
        }
        return false;
    }
}
