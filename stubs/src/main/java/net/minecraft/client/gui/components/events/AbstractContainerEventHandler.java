/* Stand-in for Minecraft's AbstractContainerEventHandler: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components.events;

/** Keeps which child is focused. */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;

    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        focused = listener;
    }

    /** A container keeps no focus of its own. */
    @Override
    public void m_93692_(boolean focused) {
    }
}
