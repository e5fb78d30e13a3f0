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
 * Drips a line of blood onto the floor and then moves the player along it, looking straight down,
 * taking a screenshot every other tick so wading and footprints can be judged in motion. One pass
 * per sprite style and footprint shape.
 *
 * <p>Driven by {@code -Dcruor.wadetest}. Style, footprint shape and field of view are restored when
 * all passes are done.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class WadeTest {
    /**
     * Read once when the class loads; without the property every tick returns at once.
     */
    private static final boolean ENABLED = System.getProperty("cruor.wadetest") != null;

    private static final int PASS = 320;
    private static final int POOLS = 3;
    private static final int DRIPS = 25;
    private static final int WALK = 170;
    private static final int STEPS = 80;
    // Blocks per tick along +x, the direction -90 yaw faces.
    private static final double SPEED = 0.05; // about 1 block/s

    private static int ticks;
    private static BlockPos at;
    private static StainSprites.Style original;
    private static CruorClientConfig.PrintShape originalShape;
    private static int originalFov;

    /**
     * A fixed seed makes the drip jitter the same on every run.
     */
    private static final RandomSource random = RandomSource.m_216335_(5L);

    private WadeTest() {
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
        ticks++;

        if (ticks == 20) {
            original = CruorClientConfig.STYLE.get();
            originalShape = CruorClientConfig.FOOTPRINT_SHAPE.get();
            originalFov = mc.f_91066_.fov().get();
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            command(mc, "time set noon");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "kill @e[type=!minecraft:player]");
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                x - 4, y, z - 4, x + 6, y + 6, z + 4));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                x - 4, y - 1, z - 4, x + 6, y - 1, z + 4));
            command(mc, "gamemode creative");
        }

        if (at == null || ticks < 40) {
            return;
        }
        // Four passes of 320 ticks each; all are done at ticks 40 + 1280 = 1320.
        int pass = (ticks - 40) / PASS;
        int t = (ticks - 40) % PASS;

        if (pass >= 4) {
            if (t == 0) {
                CruorClientConfig.STYLE.set(original);
                CruorClientConfig.FOOTPRINT_SHAPE.set(originalShape);
                mc.f_91066_.fov().set(originalFov);
                Cruor.LOGGER.info("Cruor wade test done: {}", ClientBlood.stats());
                mc.m_91395_();
            }
            return;
        }

        // Passes 0-1 square prints, 2-3 shoe prints, each in pixel and then smooth style.
        String style = (pass % 2 == 0 ? "pixel" : "smooth") + (pass < 2 ? "_square" : "_shoe");
        double cx = at.m_123341_() + 0.5;
        double cz = at.m_123343_() + 0.5;
        // Start one block before the first drip spot.
        double start = cx - 1.0;
        int y = at.m_123342_();

        if (t == 0) {
            CruorClientConfig.STYLE.set(pass % 2 == 0 ? StainSprites.Style.PIXEL : StainSprites.Style.SMOOTH);
            CruorClientConfig.FOOTPRINT_SHAPE.set(pass < 2
                ? CruorClientConfig.PrintShape.SQUARE : CruorClientConfig.PrintShape.SHOE);
            // A narrow field of view magnifies the floor under the player.
            mc.f_91066_.fov().set(30);
            ClientBlood.clear();
            mc.f_91066_.f_92062_ = true;
            mc.f_91074_.getAbilities().flying = false;
            // Puts the player at the start of the line, facing +x and looking down, before the
            // first drip at t 5.
            command(mc, String.format(java.util.Locale.ROOT,
                "tp @s %.2f %d %.2f -90 90", start, y, cz));
        }

        // Drips cycle over three spots along the walking line.
        if (t >= 5 && t < 155 && (t - 5) % 2 == 0) {
            // k cycles 0, 1, 2, so drips fall at cx, cx + 1 and cx + 2. That makes 75 drips in
            // all, 25 per spot, with the last at t 153, before the walk starts at t 170.
            int k = ((t - 5) / 2) % POOLS;
            ClientBlood.DROPLETS.spawn(cx + k + (random.m_188501_() - 0.5f) * 0.06, y + 1.2,
                cz + (random.m_188501_() - 0.5f) * 0.06, 0f, -0.02f, 0f,
                0.045f + random.m_188501_() * 0.02f, 0x8E1111, 0x4E140E, 3, 1f, 120);
        }

        if (t >= WALK && t < WALK + STEPS) {
            // The first step lands at start + 0.05 and the 80th at start + 4.0, which is cx + 3.0,
            // one block past the last drip spot.
            double x = start + (t - WALK + 1) * SPEED;
            // Set on every step, together with position and rotation, so nothing moves the player
            // off the line or turns the view during the walk.
            mc.f_91074_.getAbilities().flying = false;
            // Only x and z are pinned; y keeps the player's current height, and z stays on the
            // drip line.
            mc.f_91074_.m_6034_(x, mc.f_91074_.m_20186_(), cz);
            // Face +x and look straight down.
            mc.f_91074_.m_146922_(-90f);
            mc.f_91074_.f_20883_ = -90f;
            mc.f_91074_.yHeadRot = -90f;
            mc.f_91074_.m_146926_(90f);

            // Forty shots per pass, named by step 0 to 78.
            if ((t - WALK) % 2 == 0) {
                shoot(mc, "wt_" + style + "_" + (t - WALK) + ".png");
                Cruor.LOGGER.info("Cruor wade test {} at {}: x {}, {} ripples, {}", style, t - WALK,
                    String.format(java.util.Locale.ROOT, "%.2f", x - cx),
                    ClientBlood.DROPLETS.ripples(), ClientBlood.SPLATTER.stats());
            }
        }
    }

    private static void command(Minecraft mc, String command) {
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private static void shoot(Minecraft mc, String name) {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(), message -> {});
    }
}
