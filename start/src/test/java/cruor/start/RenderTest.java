/*
 * Checks, through the text the frame command prints, at which render stages blood is drawn:
 * droplets after particles, stains after cutout blocks, and plant marks and clouds at their own
 * stages. It also checks that dried stains are rebuilt once their fade begins, and that the
 * vignette appears only after the player is hurt. Each test resets the game first, and settings or
 * blocks a test changes are put back in a finally.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.sim.Droplets;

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
    void driedStainsAreRebuiltWhenTheirFadeBegins() throws Exception {
        Game.reset();
        // A short lifetime and dry time bring the fade within reach: 300 and 800 ticks put the
        // second frame at tick 1100, past the fade's start at 1020.
        CruorClientConfig.STAIN_LIFETIME.set(60);
        CruorClientConfig.DRY_TIME.set(5);
        try {
            // Built once dry, then again only once the fade has begun (from tick 1020 of 1200).
            Game.run("damage 6 sword", "tick 300", "frame");
            assertTrue(Game.run("tick 800", "frame", "tick 20", "stats").matches("(?s).* [1-9]\\d* rebuilds/s.*"));
        } finally {
            CruorClientConfig.STAIN_LIFETIME.set(CruorClientConfig.STAIN_LIFETIME.getDefault());
            CruorClientConfig.DRY_TIME.set(CruorClientConfig.DRY_TIME.getDefault());
        }
    }

    @Test
    void vignetteOnlyAfterThePlayerIsHurt() throws Exception {
        Game.reset();
        // One hundred ticks with no harm to the player must draw no vignette at all.
        assertFalse(Game.run("tick 100", "frame").contains("vignette"));
        assertTrue(Game.run("damage 8 fall me", "tick", "frame").contains("vignette_"));
    }

    @Test
    void plantMarksAndCloudsDrawAtTheirStages() throws Exception {
        Game.reset();
        // Grass stands at 1 64 1 and water at 3 63 1 on stone; the finally sets these blocks back
        // to air, stone and air.
        Game.run("block 1 64 1 grass", "block 3 63 1 water", "block 3 62 1 stone");
        try {
            // Drops flying through the grass, and one falling into the water.
            for (int i = 0; i < 5; i++) spray(0.8, 64.3 + i * 0.1, 0.2f, 0);
            // One drop starts over the water at x 3.5 and falls at 0.2 per tick.
            spray(3.5, 64.5, 0, -0.2f);
            String out = Game.run("tick 3", "frame");
            assertTrue(ClientBlood.DROPLETS.plants().count() > 0 && ClientBlood.CLOUDS.count() > 0);
            assertTrue(out.contains("AFTER_CUTOUT_BLOCKS 1 draws") && out.contains("AFTER_TRANSLUCENT_BLOCKS 1 draws"));
        } finally {
            Game.run("block 1 64 1 air", "block 3 63 1 stone", "block 3 62 1 air");
        }
    }

    private static void spray(double x, double y, float vx, float vy) {
        // Every drop starts at z 1.4, with size 0.05 and the STAIN kind.
        ClientBlood.DROPLETS.spawn(x, y, 1.4, vx, vy, 0, 0.05f, 0x8A0303, 0x3A0A0A, Droplets.STAIN);
    }
}
