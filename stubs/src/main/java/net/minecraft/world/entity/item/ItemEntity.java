/* Stand-in for Minecraft's ItemEntity: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item lying in the world; its age counts the ticks since it was dropped. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Host hook: an item dropped at a point. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        setItem(item);
    }

    public void setItem(ItemStack item) {
        this.item = item == null ? ItemStack.EMPTY : item;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        age++;
    }

    /** The item. */
    public ItemStack m_32055_() {
        return item;
    }

    /** Age in ticks. */
    public int m_32059_() {
        return age;
    }
}
