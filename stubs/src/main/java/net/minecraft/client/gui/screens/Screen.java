/* Stand-in for Minecraft's Screen: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A full-window GUI: a title and the widgets it adds when opened or rebuilt. */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private List<FormattedCharSequence> tooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Opens the screen at a size: keeps the client and builds the widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** Adds the screen's widgets. */
    protected void m_7856_() {
    }

    /** Drops every widget and adds them again. */
    protected void m_232761_() {
        children.clear();
        renderables.clear();
        m_7522_(null);
        m_7856_();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Draws the dimmed background; nothing to draw here. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** Sets the tooltip drawn over the next frame. */
    public void m_257959_(List<FormattedCharSequence> lines) {
        this.tooltip = lines;
    }

    public void m_86600_() {
    }

    /** Whether the game pauses while this screen is open. */
    public boolean m_7043_() {
        return true;
    }

    /** Called when another screen replaces this one. */
    public void m_7861_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }
}
