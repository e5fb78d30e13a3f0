package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;

import org.junit.jupiter.api.Test;

/** Job 24: PoolTest drips pools in both styles, measures and shoots them, and puts the style back. */
class PoolScriptTest {
    static {
        System.setProperty("cruor.pooltest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 900").endsWith("the game stopped\n"));
        assertTrue(Game.shot("pt_smooth_still_nospec.png"));
        assertEquals(CruorClientConfig.STYLE.getDefault(), CruorClientConfig.STYLE.get());
    }
}
