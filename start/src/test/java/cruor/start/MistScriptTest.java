package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 24: MistTest fires at the zombie it summons, shoots each shot and stops the game. */
class MistScriptTest {
    static {
        System.setProperty("cruor.misttest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 400").endsWith("the game stopped\n"));
        assertTrue(Game.shot("mt_ragdoll_10.png"));
    }
}
