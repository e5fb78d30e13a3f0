package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorConfig;
import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 1: a hit on the server reaches the players in range that have the channel, and only them. */
class ServerHitTest {
    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void swordHitSendsBleedPacketToPlayerInRange() throws Exception {
        Game.run("damage 6 sword", "tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);
    }

    @Test
    void playerOutOfRangeIsNotTold() throws Exception {
        // send_range is 64 by default.
        Game.START.serverPlayer.m_6034_(100, 64, 0);
        Game.run("damage 6 sword", "tick");
        assertEquals(0, ClientBlood.DROPLETS.count());
    }

    @Test
    void hitBelowMinDamageDoesNotBleed() throws Exception {
        // min_damage is 0.5 by default.
        Game.run("damage 0.4 sword", "tick");
        assertEquals(0, ClientBlood.DROPLETS.count());
    }

    @Test
    void bloodlessDamageSendsNothing() throws Exception {
        Game.run("damage 6 fire", "tick");
        assertEquals(0, ClientBlood.DROPLETS.count());
    }

    @Test
    void withSendHitsOffNothingBleedsAndNothingIsGuessed() throws Exception {
        CruorConfig.SEND_HITS.set(false);
        try {
            // The server has Cruor's channel, so the client's damage event is not guessed either.
            Game.run("damage 6 sword", "tick 3");
            assertEquals(0, ClientBlood.DROPLETS.count());
        } finally {
            CruorConfig.SEND_HITS.set(true);
        }
    }
}
