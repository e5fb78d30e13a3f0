/* Stand-in for Minecraft's ServerGamePacketListenerImpl: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.network;

import net.minecraft.network.Connection;

/** The server's handler of one player's connection. */
public class ServerGamePacketListenerImpl {
    /** The player's connection (server end). */
    public Connection f_9742_;

    /** Host hook. */
    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }
}
