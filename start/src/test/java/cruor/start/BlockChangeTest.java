/*
 * Lays a stone floor at y 61 and a pool above 6,64,6 before each test, then takes away the block
 * under the stain and checks, tick by tick, when its blood begins to fall. After each test the
 * block at y 63 is put back and the floor at y 61 is removed, so every test starts from the same
 * ground.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 8: a block taken from under a stain drops it, once the break has settled. */
class BlockChangeTest {
    @BeforeEach
    void pool() throws Exception {
        Game.reset();
        // The stone sits two blocks under the stain's block, where a fallen stain can land.
        Game.run("block 6 61 6 stone");
        ClientBlood.SPLATTER.startPool(Game.START.clientLevel, ClientBlood.COLLIDER, 6.5, 64, 6.5, 0.3f, 0x8A0303, 0x3A0A0A);
        Game.run("tick 20");
    }

    @AfterEach
    void floor() throws Exception {
        Game.run("block 6 63 6 stone", "block 6 61 6 air");
    }

    @Test
    void stainFallsOntoTheFloorBelowAfterTheGrace() throws Exception {
        int stains = ClientBlood.STAINS.count();
        Game.run("block 6 63 6 air");
        // No droplets after nine ticks and some on the tenth pins the grace at ten ticks; changing
        // it breaks one of the two asserts.
        Game.run("tick 9");
        assertEquals(0, ClientBlood.DROPLETS.count());
        Game.run("tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);
        Game.run("tick 20");
        // The fallen copy landed on the floor below.
        assertTrue(ClientBlood.STAINS.count() > stains);
    }

    @Test
    void blockPutBackWithinTheGraceDropsNothing() throws Exception {
        // The block returns five ticks into the grace, and ten more ticks run past the point where
        // the drop would have begun, yet nothing falls.
        Game.run("block 6 63 6 air", "tick 5", "block 6 63 6 stone", "tick 10");
        assertEquals(0, ClientBlood.DROPLETS.count());
    }
}
