/* Stand-in for Minecraft's ItemEntityRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity;

/** Draws dropped items; Cruor only names it, as the target of a client mixin. */
public class ItemEntityRenderer {
}
