/* Stand-in for Minecraft's GuiEventListener: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input and can be focused. */
public interface GuiEventListener {
    void m_93692_(boolean focused);
}
