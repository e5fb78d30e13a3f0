/* Stand-in for Minecraft's EquipmentSlot: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

/** Where an entity holds or wears an item. */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
