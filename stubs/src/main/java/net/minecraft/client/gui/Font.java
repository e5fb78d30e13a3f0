/* Stand-in for Minecraft's Font: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text as if every character were six pixels wide; draws nothing. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in the width. */
    public Component m_92854_(Component text, int width) {
        String string = text.getString();
        int fits = Math.max(0, width) / CHAR_WIDTH;
        return string.length() <= fits ? text : Component.m_237113_(string.substring(0, fits));
    }

    /** The text broken into lines no wider than the width, at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        int fits = Math.max(1, width / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        while (rest.length() > fits) {
            int cut = rest.lastIndexOf(' ', fits);
            if (cut <= 0) {
                cut = fits;
            }
            lines.add(new Line(rest.substring(0, cut)));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(new Line(rest));
        return lines;
    }

    /** One wrapped line. */
    private record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
