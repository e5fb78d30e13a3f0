/* Stand-in for Minecraft's GuiGraphics: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing: it records each blit and each text so a host can see what a GUI drew. */
public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    /** The pose items and shapes are drawn with. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** The buffers items are drawn into. */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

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
