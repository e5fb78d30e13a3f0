/* Stand-in for Minecraft's MinecraftServer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/** The game server: its player list and its world folder. It runs nothing itself. */
public class MinecraftServer {
    private final PlayerList players = new PlayerList(this);
    private Path worldPath = Path.of("saves", "world");

    /** Host hook. */
    public MinecraftServer() {
    }

    /** The player list. */
    public PlayerList m_6846_() {
        return players;
    }

    /** A path inside the world folder. */
    public Path m_129843_(LevelResource resource) {
        return worldPath.resolve(resource.m_78187_());
    }

    /** Host hook: where the world is saved. */
    public void setWorldPath(Path path) {
        worldPath = path;
    }
}
