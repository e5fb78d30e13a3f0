/* Stand-in for Minecraft's Gui: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui;

/** The in-game HUD; it draws nothing here. */
public class Gui {
}
