package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.fml.LogicalSide;

import org.junit.jupiter.api.Test;

/** Job 2: /cruor clear wipes the blood of the players whose client has Cruor, and counts them. */
class ClearCommandTest {
    @Test
    void clearCountsOnlyPlayersWithTheChannel() throws Exception {
        Game.reset();
        // A second player whose client lacks Cruor: its connection never gets the channel.
        ServerPlayer vanilla = new ServerPlayer(Game.START.serverLevel, "Vanilla");
        vanilla.f_8906_ = new ServerGamePacketListenerImpl(new Connection(LogicalSide.SERVER));
        Game.START.server.m_6846_().add(vanilla);
        try {
            Game.run("damage 6 sword", "tick 60");
            assertTrue(ClientBlood.STAINS.count() > 0);

            assertEquals("Cleared blood for 1 player\n", Game.run("/cruor clear"));
            assertEquals(0, ClientBlood.STAINS.count());
            assertEquals("Cleared blood for 0 players\n", Game.run("/cruor clear Vanilla"));
        } finally {
            Game.START.server.m_6846_().remove(vanilla);
        }
    }
}
