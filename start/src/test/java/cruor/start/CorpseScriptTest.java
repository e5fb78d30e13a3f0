package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.compat.ragdollified.Drags;

import org.junit.jupiter.api.Test;

/** Job 24: CorpseTest wounds its zombie, kills it, drags the ragdoll through two pools and stops the game. */
class CorpseScriptTest {
    static {
        System.setProperty("cruor.corpsetest", "true");
        System.setProperty("cruor.mods", "ragdollified");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 700").endsWith("the game stopped\n"));
        assertTrue(Game.shot("ct_body_coat.png"));
        assertTrue(Drags.laid > 0 && Drags.coats > 0);
        // The living body drips inside its box; the ragdoll's boxes turn the drops aside, and none stay in it.
        assertTrue(Game.log().matches("(?s).*drips inside the body at most [1-9].*"
                + "drops inside the ragdoll at most 0 at once, 0 drop-ticks; [1-9]\\d* run off it.*"), Game.log());
    }
}
