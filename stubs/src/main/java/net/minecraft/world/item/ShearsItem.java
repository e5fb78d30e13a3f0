/* Stand-in for Minecraft's ShearsItem: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

/** Shears. */
public class ShearsItem extends Item {
    public ShearsItem(String id) {
        super(id);
    }
}
