package cruor.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/** Job 24: FlyTest kills a husk in each pass, shoots the flies that gather over it and stops the game. */
class FlyScriptTest {
    static {
        System.setProperty("cruor.flytest", "true");
        System.setProperty("cruor.mods", "ragdollified");
    }

    @Test
    void runsToItsEnd() throws Exception {
        // Once the game has started with its configs, the flies come after 10 seconds, as the script expects.
        Game.run("tick");
        CruorClientConfig.FLY_DELAY.set(10);
        assertTrue(Game.run("tick 1200").endsWith("the game stopped\n"));
        assertTrue(Game.shot("fl_smooth_night.png"));
        assertFalse(ClientBlood.FLIES.stats().startsWith("0 flies"), ClientBlood.FLIES.stats());
    }
}
