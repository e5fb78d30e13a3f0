/* Stand-in for Minecraft's Renderable: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Something drawn on a screen. */
public interface Renderable {
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
