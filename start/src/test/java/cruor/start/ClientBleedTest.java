package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: a bleed packet sprays droplets on the client, and they land as stains on the floor. */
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
}
