/* Stand-in for Minecraft's ArmorItem: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** A piece of armour, worn in one slot. */
public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(String id, EquipmentSlot slot) {
        super(id);
        this.slot = slot;
    }

    /** The slot it is worn in. */
    public EquipmentSlot m_40402_() {
        return slot;
    }
}
