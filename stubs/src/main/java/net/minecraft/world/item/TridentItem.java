/* Stand-in for Minecraft's TridentItem: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

/** A trident. */
public class TridentItem extends Item {
    public TridentItem(String id) {
        super(id);
    }
}
