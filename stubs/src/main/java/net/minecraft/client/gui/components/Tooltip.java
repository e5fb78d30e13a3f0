/* Stand-in for Minecraft's Tooltip: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown when hovering a widget. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    @Override
    public String toString() {
        return message.getString();
    }
}
