package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/** Job 24: StreamTest hits the husk it summons in every pass, shoots the streams and restores the settings. */
class StreamScriptTest {
    static {
        System.setProperty("cruor.streamtest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        // Three ticks after the first pass's hit its stream pours; as long after smooth_off's, none does.
        Game.run("tick 72");
        assertEquals(1, ClientBlood.DROPLETS.pours());
        Game.run("tick 1000");
        assertTrue(ClientBlood.DROPLETS.pours() == 0 && ClientBlood.DROPLETS.count() > 0);
        assertTrue(Game.run("tick 900").endsWith("the game stopped\n"));
        assertTrue(Game.shot("st_pixel_slash_120.png"));
        assertTrue(CruorClientConfig.STREAM.get());
        assertTrue(ClientBlood.STAINS.count() > 0);
    }
}
