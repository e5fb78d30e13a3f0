/* Stand-in for Minecraft's ContainerObjectSelectionList: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * A scrolling list of rows between y0 and y1, each row holding its own widgets. Rows sit
 * centred, {@link #m_5759_ the row width} wide and itemHeight apart, starting 4 below y0.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    /** The list's width. */
    protected int f_93388_;
    private final int y0;
    private final int y1;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scroll;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93388_ = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
    }

    protected int m_7085_(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    @Override
    public List<E> m_6702_() {
        return entries;
    }

    public double m_93517_() {
        return scroll;
    }

    public void m_93410_(double amount) {
        scroll = Math.max(0.0, Math.min(amount, m_93518_()));
    }

    /** How far the list scrolls: its rows' height less the room between y0 and y1. */
    public int m_93518_() {
        return Math.max(0, entries.size() * itemHeight - (y1 - y0 - 4));
    }

    private int rowLeft() {
        return f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    private int rowTop(int index) {
        return y0 + 4 - (int) scroll + index * itemHeight;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = rowLeft();
        int width = m_5759_() - 4;
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight < y0 || top > y1) {
                continue;
            }
            boolean hovering = mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + itemHeight
                    && mouseY >= y0 && mouseY < y1;
            entries.get(i).m_6311_(graphics, i, top, left, width, itemHeight - 4, mouseX, mouseY, hovering,
                    partialTick);
        }
    }

    /** A row: it draws itself and hands input to its own widgets. */
    public abstract static class Entry<E extends Entry<E>> extends AbstractContainerEventHandler {
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract List<? extends NarratableEntry> m_142437_();
    }
}
