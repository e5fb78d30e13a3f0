/* Stand-in for Minecraft's ServerData: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.multiplayer;

/** A remote server the client is playing on. */
public class ServerData {
    /** The address it was joined by. */
    public String f_105363_;
}
