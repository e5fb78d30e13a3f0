/*
 * Resets the shared game, puts armour on the zombie through the "armour" line, hits it, and checks
 * that the armour's wound texture is both named in a drawn frame and holds painted texels. The
 * finally block empties every equipment slot on both the server and client zombie, so later tests
 * in the same JVM meet a bare mob.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 12: a hit on an armoured mob paints blood into the armour's wound texture, drawn over the armour. */
class ArmourWoundsTest {
    @Test
    void armourTakesBlood() throws Exception {
        Game.reset();
        try {
            // The first frame comes one tick after the hit and the second twenty ticks later; out
            // joins the output of both, so the check passes if either frame drew the layer.
            String out = Game.run("armour", "damage 6 sword", "tick", "frame", "tick 20", "frame");
            assertTrue(out.contains("cruor_armour_wound cruor:wound/armour_0: "), out);
            assertTrue(Game.START.texels(new ResourceLocation("cruor", "wound/armour_0")) > 0);
        } finally {
            for (LivingEntity zombie : List.of(Game.START.mob, Game.START.clientMob))
                for (EquipmentSlot slot : EquipmentSlot.values()) zombie.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
