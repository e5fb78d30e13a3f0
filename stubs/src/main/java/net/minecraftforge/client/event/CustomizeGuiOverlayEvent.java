/* Stand-in for Forge's CustomizeGuiOverlayEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus while GUI overlays are drawn. */
public abstract class CustomizeGuiOverlayEvent extends Event {
    /** The debug screen's text: listeners may change both lists before they are drawn. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final List<String> left;
        private final List<String> right;

        /** The lists must be mutable. */
        public DebugText(List<String> left, List<String> right) {
            this.left = left;
            this.right = right;
        }

        public List<String> getLeft() {
            return left;
        }

        public List<String> getRight() {
            return right;
        }
    }
}
