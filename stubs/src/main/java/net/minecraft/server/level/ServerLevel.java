/* Stand-in for Minecraft's ServerLevel: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockStore;
import net.minecraft.world.level.Level;

/** The server's copy of a world. */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    /** Host hook: a server level of the server over the given (possibly shared) block store. */
    public ServerLevel(MinecraftServer server, BlockStore blocks) {
        super(blocks);
        this.server = server;
    }

    /** The server. */
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) out.add(player);
        }
        return out;
    }
}
