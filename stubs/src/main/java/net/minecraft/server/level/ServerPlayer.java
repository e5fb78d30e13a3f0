/* Stand-in for Minecraft's ServerPlayer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player as the server sees it, with its connection. */
public class ServerPlayer extends Player {
    /** The packet listener (set by the host when the player connects). */
    public ServerGamePacketListenerImpl f_8906_;

    /** Host hook. */
    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }
}
