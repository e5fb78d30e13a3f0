/*
 * Runs a scripted stain test on each client tick. On tick 20 it saves the style and dry time,
 * records the player's block, clears a stone-floored arena and switches to spectator. From tick 50
 * it runs two 400-tick passes, pixel and then smooth. Each pass places a four-by-five grid of
 * surface blocks, drops one splash and eight drips on every spot, and shoots each row and the
 * whole grid while fresh. It then shortens the dry time and shoots again once the stains have
 * dried. spotX and spotZ map grid cells to world blocks for both block placement and camera moves.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.decal.StainSprites;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drops splashes and drips onto a grid of varied surface blocks, once per sprite style, shooting
 * each row and the whole grid while the stains are fresh and again after they have dried. Every
 * spot gets the same splash and drips, so any difference across a row comes from the surface.
 *
 * <p>Driven by {@code -Dcruor.surfacetest}. Style and dry time are restored when both passes are
 * done.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class SurfaceTest {
    /**
     * Read once at class load; when the property is absent every tick returns at once.
     */
    private static final boolean ENABLED = System.getProperty("cruor.surfacetest") != null;

    /**
     * Each row is laid along x at one z, and the row index also picks the camera stop in view.
     */
    private static final String[][] BLOCKS = {
        {"snow[layers=1]", "snow[layers=2]", "snow[layers=4]", "snow[layers=7]", "snow_block"},
        {"sand", "red_sand", "gravel", "powder_snow", "soul_sand"},
        {"smooth_stone_slab[type=bottom]", "oak_slab[type=top]", "oak_stairs[facing=north]",
            "white_carpet", "moss_carpet"},
        {"dirt_path", "farmland", "mud", "white_concrete", "packed_ice"},
    };

    /**
     * The last scheduled action, the dry shot of row 3 at t 322, fits inside this length.
     */
    private static final int PASS = 400;
    private static int ticks;
    private static BlockPos at;
    private static StainSprites.Style original;
    private static int originalDry;

    /**
     * One source shared by splash and drip, drawn in tick order and then grid order.
     */
    private static final RandomSource random = RandomSource.m_216335_(11);

    private SurfaceTest() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        // Counts only ticks that pass both guards, so timing pauses while either guard fails.
        ticks++;

        if (ticks == 20) {
            original = CruorClientConfig.STYLE.get();
            originalDry = CruorClientConfig.DRY_TIME.get();
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            command(mc, "time set noon");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "tp @e[type=!minecraft:player] ~ -300 ~");
            // The arena spans x-7..x+7 and z-6..z+13, which holds the grid at x-4..x+4, z+2..z+11
            // and the overview camera at z-1.5.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                x - 7, y, z - 6, x + 7, y + 8, z + 13));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                x - 7, y - 1, z - 6, x + 7, y - 1, z + 13));
            command(mc, "gamemode spectator");
        }

        // Passes start thirty ticks after setup.
        if (at == null || ticks < 50) {
            return;
        }
        // Example: ticks 600 gives pass 1 (smooth) and t 150.
        int pass = (ticks - 50) / PASS;
        int t = (ticks - 50) % PASS;

        if (pass >= 2) {
            if (t == 0) {
                CruorClientConfig.STYLE.set(original);
                CruorClientConfig.DRY_TIME.set(originalDry);
                Cruor.LOGGER.info("Cruor surface test done: {}", ClientBlood.stats());
                mc.m_91395_();
            }
            return;
        }

        String style = pass == 0 ? "pixel" : "smooth";
        int y = at.m_123342_();
        if (t == 0) {
            CruorClientConfig.STYLE.set(pass == 0 ? StainSprites.Style.PIXEL : StainSprites.Style.SMOOTH);
            // Putting back the saved dry time at each pass start undoes the value of 5 left by the
            // previous pass.
            CruorClientConfig.DRY_TIME.set(originalDry);
            ClientBlood.clear();
            mc.f_91066_.f_92062_ = true;
            for (int row = 0; row < BLOCKS.length; row++) {
                for (int col = 0; col < BLOCKS[row].length; col++) {
                    // Grid blocks sit at the player's level, directly on the stone floor.
                    command(mc, String.format("setblock %d %d %d minecraft:%s",
                        spotX(col), y, spotZ(row), BLOCKS[row][col]));
                }
            }
        }

        // The same splash over every spot.
        if (t == 10) {
            for (int row = 0; row < BLOCKS.length; row++) {
                for (int col = 0; col < BLOCKS[row].length; col++) {
                    // Splashes start 2.2 blocks above the floor of each spot, over the block
                    // centre.
                    splash(spotX(col) + 0.5, y + 2.2, spotZ(row) + 0.5);
                }
            }
        }

        // Steady drips onto every spot.
        if (t >= 12 && t < 92 && (t - 12) % 10 == 0) {
            // Runs at t 12, 22 and so on up to 82: eight drips per spot.
            for (int row = 0; row < BLOCKS.length; row++) {
                for (int col = 0; col < BLOCKS[row].length; col++) {
                    drip(spotX(col) + 0.5, y + 2.0, spotZ(row) + 0.5);
                }
            }
        }

        // One shot per row, fresh and again once dried.
        for (int row = 0; row < BLOCKS.length; row++) {
            // Row r is framed at 120 + 6r and shot four ticks later, so fresh shots fall at 124,
            // 130, 136 and 142; dry shots use the same spacing from 300.
            if (t == 120 + row * 6) {
                view(mc, row);
            }
            if (t == 124 + row * 6) {
                shoot(mc, "sf_" + style + "_fresh_row" + row + ".png");
            }
            if (t == 300 + row * 6) {
                view(mc, row);
            }
            if (t == 304 + row * 6) {
                shoot(mc, "sf_" + style + "_dry_row" + row + ".png");
            }
        }
        if (t == 160) {
            // Overview of the whole grid from above and in front.
            command(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 0 62",
                at.m_123341_() + 0.5, y + 9.5, spotZ(0) - 3.5));
        }
        if (t == 164) {
            shoot(mc, "sf_" + style + "_fresh_all.png");
        }

        // Shorten the dry time so the stains have dried before the later shots.
        if (t == 170) {
            CruorClientConfig.DRY_TIME.set(5);
        }
        // Same overview pose as at t 160, now over the dried grid.
        if (t == 330) {
            command(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 0 62",
                at.m_123341_() + 0.5, y + 9.5, spotZ(0) - 3.5));
        }
        if (t == 334) {
            shoot(mc, "sf_" + style + "_dry_all.png");
        }
    }

    private static void view(Minecraft mc, int row) {
        // Looks down at 45 degrees onto one row from just in front of it.
        command(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 0 45",
            at.m_123341_() + 0.5, at.m_123342_() + 3.2, spotZ(row) - 2.6));
    }

    /**
     * Columns 0 to 4 map to x-4, x-2, x, x+2 and x+4, two blocks apart and centred on the setup
     * block.
     */
    private static int spotX(int col) {
        return at.m_123341_() + (col - 2) * 2;
    }

    /**
     * Rows 0 to 3 map to z+2, z+5, z+8 and z+11, three blocks apart.
     */
    private static int spotZ(int row) {
        return at.m_123343_() + 2 + row * 3;
    }

    /**
     * Twenty-two droplets per call, each sent sideways at a random angle over a full turn with
     * speed 0.03 to 0.12, plus a small downward speed.
     */
    private static void splash(double x, double y, double z) {
        for (int i = 0; i < 22; i++) {
            float angle = random.m_188501_() * 6.2832f;
            float speed = 0.03f + random.m_188501_() * 0.09f;
            ClientBlood.DROPLETS.spawn(x, y, z,
                (float) Math.cos(angle) * speed, -0.05f, (float) Math.sin(angle) * speed,
                0.02f + random.m_188501_() * 0.03f, 0x8A0303, 0x3A0A06, 1,
                0.85f + random.m_188501_() * 0.2f, 120);
        }
    }

    /**
     * A single droplet, shifted by up to 0.03 block on x and z, falling slowly straight down.
     */
    private static void drip(double x, double y, double z) {
        ClientBlood.DROPLETS.spawn(x + (random.m_188501_() - 0.5f) * 0.06, y,
            z + (random.m_188501_() - 0.5f) * 0.06,
            0f, -0.02f, 0f, 0.032f + random.m_188501_() * 0.028f,
            0x8A0303, 0x3A0A06, 3, 0.85f + random.m_188501_() * 0.2f, 120);
    }

    /**
     * Command strings are passed without a leading slash.
     */
    private static void command(Minecraft mc, String command) {
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    /**
     * Saves a screenshot under the given file name and ignores the result message.
     */
    private static void shoot(Minecraft mc, String name) {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(), message -> {});
    }
}
