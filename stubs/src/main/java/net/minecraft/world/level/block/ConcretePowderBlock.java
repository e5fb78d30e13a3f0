/* Stand-in for Minecraft's ConcretePowderBlock: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block;

/** Concrete powder: a loose solid block. */
public class ConcretePowderBlock extends Block {
    public ConcretePowderBlock(String id, Properties properties) {
        super(id, properties);
    }
}
