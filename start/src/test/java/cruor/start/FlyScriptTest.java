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
    }

    @Test
    void runsToItsEnd() throws Exception {
        Game.run("load ragdollified");
        CruorClientConfig.FLY_DELAY.set(10);
        assertTrue(Game.run("tick 1200").endsWith("the game stopped\n"));
        assertTrue(Game.shot("fl_smooth_night.png"));
        assertFalse(ClientBlood.FLIES.stats().startsWith("0 flies"), ClientBlood.FLIES.stats());
    }
}
