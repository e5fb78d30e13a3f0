package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;

import org.junit.jupiter.api.Test;

/** Job 24: WadeTest walks the player along its dripped line in all four passes and restores the settings. */
class WadeScriptTest {
    static {
        System.setProperty("cruor.wadetest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 1400").endsWith("the game stopped\n"));
        assertTrue(Game.shot("wt_smooth_shoe_78.png"));
        assertEquals(CruorClientConfig.FOOTPRINT_SHAPE.getDefault(), CruorClientConfig.FOOTPRINT_SHAPE.get());
    }
}
