/* Stand-in for Minecraft's GuiGraphics: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing: it records each blit and each text so a host can see what a GUI drew. */
public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    /** Blits a region of a texture, stretched over the given screen rectangle. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add("blit " + texture + " at " + x + "," + y + " size " + width + "x" + height);
    }

    /** Draws text centred on x. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawn.add("text " + text.getString());
    }

    /** Draws text from x; returns where it ends. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add("text " + text);
        return x + (font == null ? text.length() * 6 : font.m_92895_(text));
    }

    /** Host hook: what was drawn, in order. */
    public List<String> drawn() {
        return new ArrayList<>(drawn);
    }
}
