package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Job 24: EmfTest shoots its two rounds, swapping the selected packs between them and back. */
class EmfScriptTest {
    static {
        System.setProperty("cruor.emftest", "true");
        // A comma locale: the script still writes its commands with decimal points.
        Locale.setDefault(Locale.GERMANY);
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 500").endsWith("the game stopped\n"));
        assertTrue(Game.shot("et_override_close.png"));
        // The packs were swapped for the test pack and put back, and the zombie it shot bleeds.
        assertTrue(Game.log().matches("(?s).*packs \\[vanilla, mod_resources\\] then \\[vanilla, mod_resources, "
                + "file/cruor_emf_test\\].*EMF test done: .* [1-9] bleeding bodies.*"), Game.log());
        assertEquals(List.of("vanilla", "mod_resources"), Game.START.mc.m_91099_().m_10523_());
    }
}
