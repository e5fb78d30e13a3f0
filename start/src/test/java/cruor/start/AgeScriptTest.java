package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;

import org.junit.jupiter.api.Test;

/** Job 24: AgeTest rains drops in both styles, logging each pool's age, and puts the settings back. */
class AgeScriptTest {
    static {
        System.setProperty("cruor.agetest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 1900").endsWith("the game stopped\n"));
        assertTrue(Game.shot("at_smooth_860.png"));
        assertEquals(CruorClientConfig.DRY_TIME.getDefault(), CruorClientConfig.DRY_TIME.get());
    }
}
