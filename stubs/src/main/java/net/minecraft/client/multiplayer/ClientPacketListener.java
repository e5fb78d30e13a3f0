/* Stand-in for Minecraft's ClientPacketListener: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.Connection;

/** The client's handler of its connection to the server. */
public class ClientPacketListener {
    private final Connection connection;
    private final List<String> sentCommands = new ArrayList<>();
    private Consumer<String> commandHandler = command -> { };

    /** Host hook. */
    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    /** The connection (client end). */
    public Connection m_104910_() {
        return connection;
    }

    /** Sends a command (without the slash) to the server: recorded, then handed to the host's handler. */
    public void m_246623_(String command) {
        sentCommands.add(command);
        commandHandler.accept(command);
    }

    /** Host hook: receives each command sent. */
    public void setCommandHandler(Consumer<String> handler) {
        this.commandHandler = handler;
    }

    /** Host hook: the commands sent so far, in order. */
    public List<String> getSentCommands() {
        return List.copyOf(sentCommands);
    }
}
