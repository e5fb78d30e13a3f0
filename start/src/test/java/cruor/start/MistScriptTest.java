package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Job 24: MistTest fires arrows at the zombie it summons, strikes its ragdoll, shoots each and stops the game. */
class MistScriptTest {
    static {
        System.setProperty("cruor.misttest", "true");
        // A comma locale: the script still writes its commands with decimal points.
        Locale.setDefault(Locale.GERMANY);
        System.setProperty("cruor.mods", "ragdollified");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 400").endsWith("the game stopped\n"));
        assertTrue(Game.shot("mt_ragdoll_10.png"));
        assertTrue(ClientBlood.STAINS.count() > 0 && ClientBlood.DROPLETS.count() > 20);
    }
}
