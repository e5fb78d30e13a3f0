/* Stand-in for Minecraft's PlayerList: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Host hook. */
    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The players, in joining order. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** Host hook: a player joins. */
    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Host hook: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
