package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/**
 * Jobs 3, 4 and 14: a bleed packet sprays droplets on the client, and they land as stains on the
 * floor; a mob whose blood type bleeds nothing sprays nothing.
 */
class ClientBleedTest {
    @Test
    void sprayedDropletsLandAsStains() throws Exception {
        Game.reset();
        Game.run("damage 6 sword", "tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);

        Game.run("tick 60");
        assertTrue(ClientBlood.STAINS.count() > 0);
        assertTrue(Game.run("stats").contains(ClientBlood.STAINS.count() + " stains"));
    }

    @Test
    void aSkeletonBleedsNothingAndAZombieDoes() throws Exception {
        Game.reset();
        // Skeletons are in blood_types/none.json by their tag.
        Game.run("/summon skeleton 3 64 2", "/damage @e[type=minecraft:skeleton] 6 minecraft:arrow", "tick");
        assertEquals(0, ClientBlood.DROPLETS.count());
        Game.run("/damage @e[type=minecraft:zombie] 6 minecraft:arrow", "tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);
    }
}
