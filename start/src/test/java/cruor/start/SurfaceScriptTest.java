package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;

import org.junit.jupiter.api.Test;

/** Job 24: SurfaceTest splashes its grid in both styles, shoots it fresh and dry, and restores the dry time. */
class SurfaceScriptTest {
    static {
        System.setProperty("cruor.surfacetest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 900").endsWith("the game stopped\n"));
        assertTrue(Game.shot("sf_smooth_dry_all.png"));
        assertEquals(CruorClientConfig.DRY_TIME.getDefault(), CruorClientConfig.DRY_TIME.get());
    }
}
