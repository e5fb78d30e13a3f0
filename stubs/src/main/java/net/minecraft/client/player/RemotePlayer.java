/* Stand-in for Minecraft's RemotePlayer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** Another player, as this client sees it (host hook: the start adds other players as these). */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
