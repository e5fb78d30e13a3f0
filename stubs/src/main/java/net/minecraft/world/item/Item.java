/* Stand-in for Minecraft's Item: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

/** A kind of item. */
public class Item {
    private final String id;

    /** Host hook: an item named {@code minecraft:id}. */
    public Item(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
