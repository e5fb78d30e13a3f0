/* Stand-in for Minecraft's ContainerEventHandler: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components.events;

import java.util.List;

/** A listener holding other listeners: clicks go to the child under the mouse, keys to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();

    GuiEventListener m_7222_();

    void m_7522_(GuiEventListener focused);

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char character, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_5534_(character, modifiers);
    }
}
