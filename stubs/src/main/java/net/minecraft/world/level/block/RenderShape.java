/* Stand-in for Minecraft's RenderShape: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block;

/** How a block is drawn: not at all, by its block entity renderer, or from its baked model. */
public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
