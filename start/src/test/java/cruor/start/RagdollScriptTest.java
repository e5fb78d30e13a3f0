package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Job 24: RagdollTest builds its yard, hurts and kills its zombie, severs the ragdoll's arm, shoots it all in the rain and stops the game. */
class RagdollScriptTest {
    static {
        System.setProperty("cruor.ragdolltest", "true");
        // A comma locale: the script still writes its commands with decimal points.
        Locale.setDefault(Locale.GERMANY);
        System.setProperty("cruor.mods", "ragdollified");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 1600").endsWith("the game stopped\n"));
        assertTrue(Game.shot("rt_rain_wall.png"));
        // It severed a limb, and the corpse's pools were filling when it shot them.
        assertTrue(Game.log().matches("(?s).*ragdoll test: severed limb .*ragdoll test pools: .* [1-9]\\d* pools filling.*"),
                Game.log());
    }
}
