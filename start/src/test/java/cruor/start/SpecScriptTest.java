package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;

import org.junit.jupiter.api.Test;

/** Job 24: SpecTest lays pools and splatters, shoots them with specular on and off, and turns it back on. */
class SpecScriptTest {
    static {
        System.setProperty("cruor.spectest", "true");
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 300").endsWith("the game stopped\n"));
        assertTrue(Game.shot("sp_pack_off.png"));
        assertTrue(CruorClientConfig.SPECULAR.get());
        assertTrue(ClientBlood.STAINS.count() > 0);
    }
}
