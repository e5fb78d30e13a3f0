package cruor.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 10: a frame draws blood at its level stages, and the vignette after the player is hurt. */
class RenderTest {
    @Test
    void frameDrawsDropletsThenStains() throws Exception {
        Game.reset();
        assertTrue(Game.run("damage 6 sword", "tick 2", "frame").contains("AFTER_PARTICLES 1 draws"));
        assertTrue(Game.run("tick 60", "frame").contains("AFTER_CUTOUT_BLOCKS"));
    }

    @Test
    void vignetteOnlyAfterThePlayerIsHurt() throws Exception {
        Game.reset();
        assertFalse(Game.run("tick 100", "frame").contains("vignette"));
        assertTrue(Game.run("damage 8 fall me", "tick", "frame").contains("vignette_"));
    }
}
