/* Stand-in for Forge's CustomizeGuiOverlayEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus while GUI overlays are drawn. */
public abstract class CustomizeGuiOverlayEvent extends Event {
    /** The debug screen's left text: listeners may change the list before it is drawn. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final List<String> left;

        /** The list must be mutable. */
        public DebugText(List<String> left) {
            this.left = left;
        }

        public List<String> getLeft() {
            return left;
        }
    }
}
