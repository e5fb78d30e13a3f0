/* Stand-in for Minecraft's LocalPlayer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The player this client plays, with its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    /** The connection (set by the host). */
    public ClientPacketListener f_108617_;

    /** Host hook. */
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
