/*
 * Checks the client's /cruor sound and /cruor sounds commands by their exact text output,
 * including the errors for an unknown sound thing and an empty sound list.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 16: the client's /cruor sound and /cruor sounds, and their errors. */
class SoundCommandTest {
    @Test
    void soundPlaysTheNamedEvent() throws Exception {
        assertEquals("played cruor:hit_2 (volume 0.25, pitch 1.0)\n", Game.run("/cruor sound cruor:hit_2"));
    }

    @Test
    void soundsPlaysOneOfTheThingsListAndNamesIt() throws Exception {
        // The backreference \1 makes the played line name the same event as the first line, either
        // cruor:drip_1 or cruor:drip_2.
        assertTrue(Game.run("/cruor sounds drip").matches("(cruor:drip_[12])\nplayed \\1 .*\n"));
    }

    @Test
    void errorsAreShown() throws Exception {
        assertEquals("Unknown sound thing: bogus\n", Game.run("/cruor sounds bogus"));
        // The drip list is kept, emptied for the error, and put back in the finally so later tests
        // have their sounds.
        List<? extends String> drips = CruorClientConfig.DRIP_SOUNDS.get();
        CruorClientConfig.DRIP_SOUNDS.set(List.of());
        try {
            assertEquals("No sounds are set for drip\n", Game.run("/cruor sounds drip"));
        } finally {
            CruorClientConfig.DRIP_SOUNDS.set(drips);
        }
    }
}
