package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 19: another mod's lens takes the drops that fly at the player's eye while it covers the view. */
class LensTest {
    @Test
    void aDropAtTheEyeOfACoveredLensIsTakenOnce() throws Exception {
        Game.run("lens take");
        assertEquals("the drop hit the lens\n", Game.run("lens cover", "lens drop 0.15 0.1"));
        assertEquals("splat at 0.75 0.33, size 0.12, amount 0.85\n", Game.run("lens take"));
        assertEquals("no splats on the lens\n", Game.run("lens take"));
    }

    @Test
    void dropsFarFromTheEyeOrOnAnUncoveredLensMiss() throws Exception {
        assertEquals("the drop missed\n", Game.run("lens cover", "lens drop 0.6 0"));
        Thread.sleep(300);
        assertEquals("the drop missed\n", Game.run("lens drop"));
    }
}
