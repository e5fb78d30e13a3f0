/* Stand-in for Forge's ClientPlayerNetworkEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus as the client player leaves a world or server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Before the connection closes, while the level is still there. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
