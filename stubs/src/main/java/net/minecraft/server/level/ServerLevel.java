/* Stand-in for Minecraft's ServerLevel: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockStore;
import net.minecraft.world.level.Level;

/** The server's copy of a world. */
public class ServerLevel extends Level {
    /** Host hook: a server level over the given (possibly shared) block store. */
    public ServerLevel(BlockStore blocks) {
        super(blocks);
    }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) out.add(player);
        }
        return out;
    }
}
