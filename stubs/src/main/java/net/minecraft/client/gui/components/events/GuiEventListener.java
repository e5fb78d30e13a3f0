/* Stand-in for Minecraft's GuiEventListener: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and keyboard input; nothing is taken by default. */
public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7933_(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5534_(char character, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    void m_93692_(boolean focused);

    boolean m_93696_();
}
