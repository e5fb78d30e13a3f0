package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Job 12: a hit on a drowned paints blood into its outer layer's wound skin, drawn over that layer. */
class LayerWoundsTest {
    @Test
    void outerLayerTakesBlood() throws Exception {
        Game.reset();
        String out = Game.run("/summon drowned 3 64 0", "damage 6 sword drowned", "tick", "frame", "tick 20", "frame");
        assertTrue(out.contains("cruor_layer_wound cruor:wound/armour_0: "), out);
        assertTrue(Game.START.texels(new ResourceLocation("cruor", "wound/armour_0")) > 0);
    }
}
