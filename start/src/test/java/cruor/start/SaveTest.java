/*
 * Checks that a world's stains go to a file on leaving and return on joining, comparing the stain
 * count before and after. The second test clears the client's level field instead of leaving, runs
 * a tick to save, then puts the level back and ticks again to load.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 7: stains are saved per world on leaving and come back on joining. */
class SaveTest {
    /**
     * One file per world and dimension, under the game's directory.
     */
    private static final Path FILE = Game.START.dir.resolve("cruor/stains/world_world/minecraft_overworld.dat");

    @Test
    void leavingSavesTheStainsAndJoiningLoadsThem() throws Exception {
        Game.reset();
        Game.run("damage 6 sword", "tick 60");
        int stains = ClientBlood.STAINS.count();
        assertTrue(Game.run("leave").contains("saved cruor"));
        assertEquals(0, ClientBlood.STAINS.count());
        assertEquals("joined the world: " + stains + " stains\n", Game.run("join"));
    }

    @Test
    void aLevelChangeAloneSavesToo() throws Exception {
        Game.reset();
        Game.run("damage 6 sword", "tick 60");
        // Clearing the level and ticking saves the stains with no leave command.
        Game.START.mc.f_91073_ = null;
        Game.run("tick");
        assertTrue(Files.isRegularFile(FILE));
        Game.START.mc.f_91073_ = Game.START.clientLevel;
        Game.run("tick");
        assertTrue(ClientBlood.STAINS.count() > 0);
    }
}
