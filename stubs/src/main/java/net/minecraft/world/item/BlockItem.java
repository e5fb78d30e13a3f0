/* Stand-in for Minecraft's BlockItem: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block. */
public class BlockItem extends Item {
    private final Block block;

    /** Host hook: an item that places {@code block}. */
    public BlockItem(String id, Block block) {
        super(id);
        this.block = block;
    }

    @Override
    public String toString() {
        return super.toString() + " (places " + block.id() + ")";
    }
}
