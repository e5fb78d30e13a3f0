/* Stand-in for Minecraft's ItemInHandRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

/** Draws the items entities hold; Cruor only names it, as the target of a client mixin. */
public class ItemInHandRenderer {
}
