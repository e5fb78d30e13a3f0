/* Stand-in for Minecraft's EditBox: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text box; typing goes to the end of the text, and every change is reported. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            changed(value.substring(0, maxLength));
        }
    }

    public void m_94144_(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** Host hook: the colour the text is drawn in. */
    public int textColor() {
        return textColor;
    }

    /** Blinks the cursor; nothing to do here. */
    public void m_94120_() {
    }

    /** Adds text at the end, as far as the maximum length allows. */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room > 0) {
            changed(value + (text.length() > room ? text.substring(0, room) : text));
        }
    }

    private void changed(String next) {
        value = next;
        if (responder != null) {
            responder.accept(next);
        }
    }

    public boolean m_5534_(char character, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_() || Character.isISOControl(character)) {
            return false;
        }
        m_94164_(String.valueOf(character));
        return true;
    }

    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Backspace takes the last character.
        if (f_93623_ && f_93624_ && m_93696_() && key == 259 && !value.isEmpty()) {
            changed(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280488_(null, value, m_252754_() + 4, m_252907_() + 6, textColor);
    }
}
