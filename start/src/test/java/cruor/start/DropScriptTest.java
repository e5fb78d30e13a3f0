package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Job 24: DropTest builds its scene, sprays, shoots by day and night and stops the game. */
class DropScriptTest {
    static {
        System.setProperty("cruor.droptest", "true");
        // A comma locale: the script still writes its commands with decimal points.
        Locale.setDefault(Locale.GERMANY);
    }

    @Test
    void runsToItsEnd() throws Exception {
        assertTrue(Game.run("tick 400").endsWith("the game stopped\n"));
        assertTrue(Game.shot("dt_vanilla_day.png"));
        assertTrue(ClientBlood.STAINS.count() > 0);
    }
}
