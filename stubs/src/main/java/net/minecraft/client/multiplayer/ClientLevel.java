/* Stand-in for Minecraft's ClientLevel: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockStore;
import net.minecraft.world.level.Level;

/** The client's copy of a world. */
public class ClientLevel extends Level {
    /** Host hook: a client level over the given (possibly shared) block store. */
    public ClientLevel(BlockStore blocks) {
        super(blocks);
    }

    /** The entities to draw: every entity in the level. */
    public Iterable<Entity> m_104735_() {
        return entities();
    }

    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof AbstractClientPlayer player) out.add(player);
        }
        return out;
    }
}
