package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.fallback.VanillaHitTracker;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 9: on a server without Cruor, the client guesses hits from its damage events. */
class FallbackTest {
    static {
        System.setProperty("cruor.server", "vanilla");
    }

    @BeforeEach
    void reset() throws Exception {
        // A vanilla server sends no clear packet: the client wipes its own blood.
        Game.reset();
        ClientBlood.clear();
    }

    @Test
    void aHitIsGuessedAndLeavesStains() throws Exception {
        Game.run("damage 6 sword", "tick 60");
        assertTrue(ClientBlood.STAINS.count() > 0);
    }

    @Test
    void withoutAHealthDropTheGuessComesOnTheThirdTick() throws Exception {
        // A damage event whose hurt never shows in the zombie's health.
        VanillaHitTracker.onDamageEvent(Game.START.clientMob, new DamageSource(DamageTypes.PLAYER_ATTACK,
                Game.START.player, Game.START.player, null));
        Game.run("tick 2");
        assertEquals(0, ClientBlood.DROPLETS.count());
        Game.run("tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);
    }
}
