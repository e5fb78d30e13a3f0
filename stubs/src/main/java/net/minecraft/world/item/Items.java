/* Stand-in for Minecraft's Items: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** The items. {@code f_42713_} (the trident) is named by Cruor; the plain names are host hooks. */
public final class Items {
    public static final Item AIR = new Item("air");
    /** Trident. */
    public static final Item f_42713_ = new TridentItem("trident");
    public static final Item DIAMOND_SWORD = new SwordItem("diamond_sword");
    public static final Item IRON_HELMET = new ArmorItem("iron_helmet", EquipmentSlot.HEAD);
    public static final Item IRON_CHESTPLATE = new ArmorItem("iron_chestplate", EquipmentSlot.CHEST);
    public static final Item IRON_LEGGINGS = new ArmorItem("iron_leggings", EquipmentSlot.LEGS);
    public static final Item IRON_BOOTS = new ArmorItem("iron_boots", EquipmentSlot.FEET);

    private Items() {
    }
}
