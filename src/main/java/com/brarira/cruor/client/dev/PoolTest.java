package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.decal.Stain;
import com.brarira.cruor.client.decal.StainSprites;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drips blood onto a flat floor in a fixed scene, once with the pixel style and
 * once with the smooth style, saving screenshots along the way and logging the
 * pool level at each drip spot.
 *
 * <p>Dev only, armed by {@code cruor.pooltest}.
 * Writes {@code pt_<style>_<n>drops.png} and {@code _spread.png},
 * {@code _splash<i>_<tick>.png}, and a {@code _still.png} and
 * {@code _still_nospec.png} pair, and logs each pool's measured level.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class PoolTest {
    private PoolTest() {
    }

    private static final boolean ENABLED = System.getProperty("cruor.pooltest") != null;
    /**
     * Spot i gets DROPS[i] drips, so the five spots show pools from 1 to 10 drops.
     */
    private static final int[] DROPS = {1, 2, 3, 5, 10};
    // height above the floor that a drip starts from.
    private static final double DRIP_HEIGHT = 1.2;
    private static final int FALL = 7;
    /**
     * Ticks per style pass. Pixel runs from tick 40 to 439, smooth from 440 to 839, and the run
     * stops at 840.
     */
    private static final int PASS = 400;

    private static int ticks;
    private static BlockPos at;
    /**
     * Kept so the player's style setting is restored when the test ends.
     */
    private static StainSprites.Style original;
    private static final RandomSource random = RandomSource.m_216335_(7);

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        ticks++;
        if (ticks == 20) {
            original = CruorClientConfig.STYLE.get();
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            command(mc, "time set noon");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "kill @e[type=!minecraft:player]");
            // a cleared space over a flat smooth stone floor.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 8, y, z - 2, x + 8, y + 6, z + 10));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                    x - 8, y - 1, z - 2, x + 8, y - 1, z + 10));
            command(mc, "gamemode spectator");
        }
        if (at == null || ticks < 40) {
            return;
        }

        int pass = (ticks - 40) / PASS;
        int t = (ticks - 40) % PASS;
        if (pass >= 2) {
            if (t == 0) {
                // Runs once, at the first tick of the third pass, just before the client stops.
                CruorClientConfig.STYLE.set(original);
                Cruor.LOGGER.info("Cruor pool test done: {}", ClientBlood.stats());
                mc.m_91395_();
            }
            return;
        }
        String style = pass == 0 ? "pixel" : "smooth";
        int x = at.m_123341_();
        int y = at.m_123342_();
        int z = at.m_123343_();

        if (t == 0) {
            CruorClientConfig.STYLE.set(pass == 0
                    ? StainSprites.Style.PIXEL : StainSprites.Style.SMOOTH);
            // Clears blood so the smooth pass starts without the pixel pass's pools.
            ClientBlood.clear();
            // keep the hotbar out of the shots.
            mc.f_91066_.f_92062_ = true;
            // four blocks up, looking down at the floor.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 0 50",
                    x + 0.5, y + 4.0, z + 0.5));
        }

        // five spots 2 blocks apart on the floor. every 12 ticks each spot that
        // has not yet had its DROPS count gets another drip.
        if (t >= 10 && t < 10 + 40 * 3 && (t - 10) % 12 == 0) {
            // Rounds fall at t = 10, 22, …, 118, giving drop indexes 0 to 9. At t = 34, for
            // example, drop is 2, so only the spots counting 3, 5 and 10 get a drip.
            int drop = (t - 10) / 12;
            for (int i = 0; i < DROPS.length; i++) {
                if (drop < DROPS[i]) {
                    drip(spotX(i), y + DRIP_HEIGHT, spotZ());
                }
            }
        }
        if (t == 19) {
            // Each of these three shots comes 9 ticks after a drip round, at t = 10, 22 and 34.
            shoot(mc, "pt_" + style + "_1drop.png");
        }
        if (t == 31) {
            shoot(mc, "pt_" + style + "_2drops.png");
        }
        if (t == 43) {
            shoot(mc, "pt_" + style + "_3drops.png");
        }
        // 82 ticks after the last round, at t = 118.
        if (t == 200) {
            shoot(mc, "pt_" + style + "_spread.png");
            measure(mc, style);
        }
        if (t == 210) {
            // in close on the last spot's pool.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 0 62",
                    spotX(4), y + 0.75, spotZ() - 0.4));
        }
        // four more drips onto the last spot, 40 ticks apart.
        double[][] splashes = {{0, 0}, {0.18, 0}, {0, -0.2}, {-0.16, 0.14}};
        for (int i = 0; i < 4; i++) {
            // Drips at t = 230, 270, 310 and 350, each slightly off the spot centre. The last shot
            // at t = 363 comes before the still shots at 390.
            int dripTick = 230 + i * 40;
            if (t == dripTick) {
                drip(spotX(4) + splashes[i][0], y + DRIP_HEIGHT, spotZ() + splashes[i][1]);
            }
            // several shots across the splash after each drip.
            for (int f : new int[]{6, 8, 10, 13}) {
                if (t == dripTick + f) {
                    shoot(mc, "pt_" + style + "_splash" + i + "_" + f + ".png");
                }
            }
        }
        if (t == 390) {
            shoot(mc, "pt_" + style + "_still.png");
            // the same view again with specular off.
            CruorClientConfig.SPECULAR.set(false);
        }
        // Three ticks after specular is turned off, so the shot shows the change. Specular is then
        // turned back on, not restored to its earlier value.
        if (t == 393) {
            shoot(mc, "pt_" + style + "_still_nospec.png");
            CruorClientConfig.SPECULAR.set(true);
        }
    }

    /** x of spot i, the spots 2 blocks apart centred on the start block. */
    private static double spotX(int i) {
        // Spots at x-3.5, x-1.5, x+0.5, x+2.5 and x+4.5, well inside the floor's x±8.
        return at.m_123341_() + 0.5 + (i - 2) * 2.0;
    }

    private static double spotZ() {
        // Centre of the block four ahead in z, which is the way the camera faces at yaw 0.
        return at.m_123343_() + 4.5;
    }

    private static void drip(double x, double y, double z) {
        // Spread of ±0.03 around the target, with a small downward start speed.
        ClientBlood.DROPLETS.spawn(x + (random.m_188501_() - 0.5F) * 0.06,
                y,
                z + (random.m_188501_() - 0.5F) * 0.06,
                0.0F,
                -0.02F,
                0.0F,
                0.032F + random.m_188501_() * 0.028F,
                0x8A0303,
                0x3A0A06,
                3,
                0.85F + random.m_188501_() * 0.2F,
                120);
    }

    /**
     * Logs, for each spot, the highest level among the wet pools within half a
     * block of it, or "no pool" if there is none.
     */
    private static void measure(Minecraft mc, String style) {
        long now = ClientBlood.time();
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < DROPS.length; i++) {
            float level = -1;
            for (Stain stain : ClientBlood.SPLATTER.wetPools()) {
                double dx = stain.x - spotX(i);
                double dz = stain.z - spotZ();
                // 0.25 is a half block radius squared. Spots are 2 apart, so a pool can only count
                // toward one spot.
                if (dx * dx + dz * dz < 0.25) {
                    level = Math.max(level, stain.level(now));
                }
            }
            row.append(String.format(" %d drops: %s;", DROPS[i],
                    level < 0 ? "no pool" : String.format("level %.3f", level)));
        }
        Cruor.LOGGER.info("Cruor pool test {}:{}", style, row);
    }

    private static void command(Minecraft mc, String cmd) {
        mc.f_91074_.f_108617_.m_246623_(cmd);
    }

    private static void shoot(Minecraft mc, String name) {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                msg -> Cruor.LOGGER.info("Cruor pool test: {}", msg.getString()));
    }
}
