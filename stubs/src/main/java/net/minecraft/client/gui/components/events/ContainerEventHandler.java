/* Stand-in for Minecraft's ContainerEventHandler: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.components.events;

import java.util.List;

/** A listener holding other listeners, one of which may be focused. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();
}
