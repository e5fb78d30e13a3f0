/* Stand-in for Minecraft's DimensionType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.dimension;

/**
 * What a dimension is like.
 *
 * @param f_223549_ has sky light
 */
public record DimensionType(boolean f_223549_) {
}
