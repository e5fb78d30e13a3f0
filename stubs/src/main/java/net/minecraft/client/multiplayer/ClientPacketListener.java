/* Stand-in for Minecraft's ClientPacketListener: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.Connection;

/** The client's handler of its connection to the server. */
public class ClientPacketListener {
    private final Connection connection;
    private Consumer<String> commandHandler = command -> { };

    /** Host hook. */
    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    /** The connection (client end). */
    public Connection m_104910_() {
        return connection;
    }

    /** Sends a command (without the slash) to the server: handed to the host's handler. */
    public void m_246623_(String command) {
        commandHandler.accept(command);
    }

    /** Host hook: receives each command sent. */
    public void setCommandHandler(Consumer<String> handler) {
        this.commandHandler = handler;
    }
}
