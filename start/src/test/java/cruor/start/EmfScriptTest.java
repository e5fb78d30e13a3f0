package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 24: EmfTest shoots its two rounds, swapping the selected packs between them and back. */
class EmfScriptTest {
    static {
        System.setProperty("cruor.emftest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 500").endsWith("the game stopped\n"));
        assertTrue(Game.shot("et_override_close.png"));
        assertTrue(ClientBlood.STAINS.count() > 0);
        assertEquals(List.of("vanilla", "mod_resources"), Game.START.mc.m_91099_().m_10523_());
    }
}
