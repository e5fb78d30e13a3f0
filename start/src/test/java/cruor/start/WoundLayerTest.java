package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Job 11: a hit paints wound texels into the body's wound skin, which the wound layer draws over the mob. */
class WoundLayerTest {
    static final ResourceLocation WOUND = new ResourceLocation("cruor", "wound/0");

    @Test
    void swordHitPaintsTexelsThatTheLayerDraws() throws Exception {
        Game.reset();
        String out = Game.run("damage 6 sword", "tick", "frame", "tick 20", "frame");
        assertTrue(out.contains("cruor_wound cruor:wound/0: "), out);
        assertTrue(Game.START.texels(WOUND) > 0);
    }

    @Test
    void woundLandsOnThePartThatWasStruck() throws Exception {
        // A level blow from the player's eye height lands on the head (skin rows 0-15). A fall is traced
        // down onto the feet from a little above them and lands on the first face that trace
        // meets, the body's underside (rows 16-31).
        Game.reset();
        Game.START.serverPlayer.m_146926_(0);
        try {
            Game.run("damage 6 sword", "tick", "frame", "tick 20", "frame");
        } finally {
            Game.START.serverPlayer.m_146926_(15);
        }
        List<int[]> head = painted();
        assertTrue(!head.isEmpty() && head.stream().allMatch(t -> t[1] < 16));

        Game.reset();
        Game.run("damage 6 fall", "tick", "frame", "tick 20", "frame");
        List<int[]> feet = painted();
        assertTrue(!feet.isEmpty() && feet.stream().allMatch(t -> t[1] >= 16 && t[1] < 32));
    }

    /** The painted texels of the wound skin as u, v within one 64 by 64 copy of the skin. */
    static List<int[]> painted() {
        NativeImage image = ((DynamicTexture) Game.START.mc.m_91097_().m_118506_(WOUND)).m_117991_();
        List<int[]> texels = new ArrayList<>();
        for (int y = 0; y < image.m_85084_(); y++)
            for (int x = 0; x < image.m_84982_(); x++)
                if (image.m_84985_(x, y) >>> 24 != 0) texels.add(new int[] {x, y % 64});
        return texels;
    }
}
