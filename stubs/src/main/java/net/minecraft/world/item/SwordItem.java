/* Stand-in for Minecraft's SwordItem: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

/** A sword. */
public class SwordItem extends Item {
    public SwordItem(String id) {
        super(id);
    }
}
