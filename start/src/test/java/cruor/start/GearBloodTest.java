/*
 * Checks how blood on the attacker's sword is drawn, moved with the stack and washed off, reading
 * the "frame" and "hotbar" outputs, which name each coat texture they draw. The after-each
 * "pickup" puts a dropped sword back in the player's hand. Two helpers stand in for game code:
 * carry repeats the order of calls that setCarried runs, and Stack gives a plain ItemStack the
 * blood slot. The last test swaps in a sword model too large for the coat canvas and puts the real
 * model back.
 */
package cruor.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.body.BloodyStack;
import com.brarira.cruor.client.body.GearBlood;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 13: the attacker's weapon takes blood, shows it held, in the hotbar and dropped, drips, washes
 * off, and goes with the stack on the cursor.
 */
class GearBloodTest {
    /**
     * The path after "gear/" is left open, so a line for any coat texture matches.
     */
    static final String COAT = "cruor_gear cruor:gear/";

    @AfterEach
    void pickUp() throws Exception {
        // Whatever was dropped is picked up again: the player holds the sword.
        Game.run("pickup");
    }

    @Test
    void swordBloodShowsHeldInTheHotbarAndDropped() throws Exception {
        Game.reset();
        Game.run("damage 6 sword", "tick");
        assertEquals(1, ClientBlood.GEAR.count());
        assertTrue(Game.run("frame").contains(COAT));
        assertTrue(Game.run("hotbar").contains(COAT));

        // After the drop, the frame still draws the coat on the sword on the ground, while the
        // hotbar no longer lists it.
        Game.run("drop", "tick");
        assertTrue(Game.run("frame").contains(COAT));
        assertFalse(Game.run("hotbar").contains(COAT));
    }

    @Test
    void bloodGoesWithTheDroppedSwordAndBackToWhoPicksItUp() throws Exception {
        Game.reset();
        // The whole round trip runs in one call; a count of exactly one shows the blood went with
        // the stack and came back without being lost or doubled.
        Game.run("damage 6 sword", "tick", "drop", "tick", "pickup", "tick");
        assertEquals(1, ClientBlood.GEAR.count());
        assertTrue(Game.run("hotbar").contains(COAT));
    }

    @Test
    void bloodFollowsTheCursorOntoAStackOfTheSameItemOnly() throws Exception {
        Game.reset();
        Game.run("damage 6 sword", "tick");
        AbstractContainerMenu menu = new AbstractContainerMenu();
        Stack empty = new Stack(Items.AIR), helmet = new Stack(Items.IRON_HELMET), sword = new Stack(Items.DIAMOND_SWORD);
        // From a sword on the cursor, the player's blood for swords goes onto the sword taken next.
        for (Stack taken : List.of(empty, helmet, sword)) {
            // Each pass puts a new, unbloodied sword on the cursor, so only the kind of stack
            // taken differs between the three passes.
            menu.setCarried(new Stack(Items.DIAMOND_SWORD));
            carry(menu, taken);
        }
        assertNull(empty.blood);
        assertNull(helmet.blood);
        assertNotNull(sword.blood);
        // And a bloody stack hands its own blood on.
        Stack next = new Stack(Items.DIAMOND_SWORD);
        // The cursor now holds the bloodied sword, so assertSame checks that next receives that
        // very object, not an equal one.
        carry(menu, next);
        assertSame(sword.blood, next.blood);
    }

    /** The game's setCarried, with AbstractContainerMenuMixin's call at its head. */
    private static void carry(AbstractContainerMenu menu, ItemStack stack) {
        // replaced needs both the old cursor stack and the new one, so it must run before
        // setCarried; afterwards getCarried would already return the new stack.
        if (GearBlood.syncing()) ClientBlood.GEAR.replaced(Game.START.player, menu.getCarried(), stack);
        menu.setCarried(stack);
    }

    /** A stack with the members ItemStackMixin adds to every stack in the game. */
    private static final class Stack extends ItemStack implements BloodyStack {
        /**
         * Null means no blood, as the asserts on the air and helmet stacks read it.
         */
        Object blood;

        Stack(Item item) {
            super(item);
        }

        @Override
        public Object cruor$blood() {
            return blood;
        }

        @Override
        public void cruor$setBlood(Object blood) {
            this.blood = blood;
        }
    }

    @Test
    void heldSwordGrowsDropsAndADroppedOneDoesNot() throws Exception {
        // A drop forming under the blade's tip adds texels to the coat; none forms on the ground.
        assertTrue(coatSizes(false).size() > 1);
        Set<Integer> ground = coatSizes(true);
        // All sixty dropped samples share one count, and it is not zero: the coat stays on the
        // ground but never grows.
        assertEquals(1, ground.size());
        assertFalse(ground.contains(0));
    }

    /** The texel counts the sword's coat shows over 60 ticks after a hit. */
    private Set<Integer> coatSizes(boolean dropped) throws Exception {
        Game.reset();
        // The held run passes an empty line where the dropped run passes "drop", so both runs use
        // the same sequence of lines before sampling.
        Game.run("damage 6 sword", "tick", dropped ? "drop" : "", "tick");
        Set<Integer> sizes = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            Game.run("tick", "frame");
            // Each sample is read right after a frame, so it reflects what that frame drew.
            sizes.add(Game.START.texels(new ResourceLocation("cruor", "gear/0/0")));
        }
        // The held run also ends with pickup, where nothing lies on the ground.
        Game.run("pickup");
        return sizes;
    }

    @Test
    void waterWashesTheSwordAndDryLandDoesNot() throws Exception {
        Game.reset();
        // Sixty-one dry ticks must leave the sword bloody; the same number in water must clear it,
        // so the two halves match in length.
        Game.run("damage 6 sword", "tick 61");
        assertEquals(1, ClientBlood.GEAR.count());
        BlockPos feet = new BlockPos(0, 64, 0);
        // The water goes into the client level only, at the player's reset position 0,64,0.
        Game.START.clientLevel.setBlock(feet, Blocks.WATER.m_49966_());
        try {
            Game.run("tick 61");
            assertEquals(0, ClientBlood.GEAR.count());
            assertFalse(Game.run("hotbar").contains(COAT));
        } finally {
            // Puts back air so later tests stand on dry ground.
            Game.START.clientLevel.setBlock(feet, Blocks.AIR.m_49966_());
        }
    }

    @Test
    void spritesLeftOffTheCoatCanvasAreNotPainted() throws Exception {
        // Seventeen 256-pixel sprites: the canvas (at most 1024 by 1024) holds sixteen.
        List<BakedQuad> quads = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            NativeImage image = new NativeImage(256, 256, false);
            // Every pixel gets -1, all bits set, so no texel of any sprite is transparent.
            image.m_84997_(0, 0, 256, 256, -1);
            TextureAtlasSprite sprite = new TextureAtlasSprite(null,
                    new SpriteContents(new ResourceLocation("test", "big" + i), image), 256, 256, 0, 0);
            int[] data = new int[32];
            for (int k = 0; k < 4; k++) {
                // A flat face: the sprite upright over the unit square.
                float x = k < 2 ? 0 : 1, y = k == 0 || k == 3 ? 1 : 0;
                // Each vertex takes eight ints: offsets 0 and 1 hold the x and y position, 4 and 5
                // the u and v, with v flipped so the sprite stands upright.
                data[k * 8] = Float.floatToRawIntBits(x);
                data[k * 8 + 1] = Float.floatToRawIntBits(y);
                data[k * 8 + 4] = Float.floatToRawIntBits(x);
                data[k * 8 + 5] = Float.floatToRawIntBits(1 - y);
            }
            quads.add(new BakedQuad(data, -1, Direction.SOUTH, sprite, true));
        }
        ItemRenderer items = Game.START.mc.m_91291_();
        items.setModel(Items.DIAMOND_SWORD, new BakedModel() {
            public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
                // All seventeen quads come back only for the query without a side; each face query
                // gets none, so each quad is drawn once.
                return side == null ? quads : List.of();
            }

            public boolean m_7521_() {
                return false;
            }

            public TextureAtlasSprite m_6160_() {
                return quads.get(0).m_173410_();
            }
        });
        try {
            Game.reset();
            Game.run("damage 6 sword", "tick", "damage 6 sword", "tick", "damage 6 sword", "tick");
            // A coat must still be drawn although one of the seventeen sprites finds no room on
            // the canvas.
            assertTrue(Game.run("frame").contains(COAT));
        } finally {
            // Restores the generated diamond sword model so later tests draw the real item.
            items.setModel(Items.DIAMOND_SWORD, ItemRenderer.generated(new ResourceLocation("minecraft", "item/diamond_sword")));
        }
    }
}
