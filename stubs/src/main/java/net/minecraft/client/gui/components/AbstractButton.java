/* Stand-in for Minecraft's AbstractButton: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget pressed by a click, or by Enter or Space while focused. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Enter, keypad Enter and Space.
        if (f_93623_ && f_93624_ && (key == 257 || key == 335 || key == 32)) {
            m_5691_();
            return true;
        }
        return false;
    }
}
