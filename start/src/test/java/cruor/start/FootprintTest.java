package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/** Job 6: a mob that walks through a wet pool leaves prints behind it. */
class FootprintTest {
    @Test
    void zombieWalkingOutOfAPoolLeavesPrints() throws Exception {
        Game.reset();
        ClientBlood.SPLATTER.startPool(Game.START.clientLevel, ClientBlood.COLLIDER, 2, 64, 0, 1, 0x8A0303, 0x3A0A0A);
        Game.run("tick 20");
        int stains = ClientBlood.STAINS.count();
        assertTrue(Game.run("walk 4 0").contains(": 1 bloody feet"));
        assertTrue(ClientBlood.STAINS.count() - stains >= 4);
    }
}
