package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 24: RagdollTest builds its yard, bloodies it, shoots it in the rain and stops the game. */
class RagdollScriptTest {
    static {
        System.setProperty("cruor.ragdolltest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 1600").endsWith("the game stopped\n"));
        assertTrue(Game.shot("rt_rain_wall.png"));
    }
}
