package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.fallback.VanillaHitTracker;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 9: without hits from the server, the client guesses them from its damage events. */
class FallbackTest {
    @AfterEach
    void sendHitsAgain() {
        CruorConfig.SEND_HITS.set(true);
    }

    @Test
    void withSendHitsOffAHitStillBleeds() throws Exception {
        Game.reset();
        CruorConfig.SEND_HITS.set(false);
        Game.run("damage 6 sword", "tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);
    }

    @Test
    void withoutAHealthDropTheGuessComesOnTheThirdTick() throws Exception {
        Game.reset();
        CruorConfig.SEND_HITS.set(false);
        // A damage event whose hurt never shows in the zombie's health.
        VanillaHitTracker.onDamageEvent(Game.START.clientMob, new DamageSource(DamageTypes.PLAYER_ATTACK, Game.START.player));
        Game.run("tick 2");
        assertEquals(0, ClientBlood.DROPLETS.count());
        Game.run("tick");
        assertTrue(ClientBlood.DROPLETS.count() > 0);
    }

    @Test
    void nothingIsGuessedWhileTheServerSendsHits() throws Exception {
        Game.reset();
        VanillaHitTracker.onDamageEvent(Game.START.clientMob, new DamageSource(DamageTypes.PLAYER_ATTACK, Game.START.player));
        Game.run("tick 3");
        assertEquals(0, ClientBlood.DROPLETS.count());
    }
}
