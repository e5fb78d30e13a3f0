package cruor.start;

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
        assertTrue(Game.run("tick 1900").endsWith("the game stopped\n"));
        assertTrue(Game.shot("st_pixel_slash_120.png"));
        assertTrue(CruorClientConfig.STREAM.get());
        assertTrue(ClientBlood.STAINS.count() > 0);
    }
}
