/* Stand-in for Minecraft's AxeItem: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

/** An axe. */
public class AxeItem extends Item {
    public AxeItem(String id) {
        super(id);
    }
}
