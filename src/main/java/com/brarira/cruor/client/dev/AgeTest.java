/*
 * Runs a scripted stain-ageing test on the client, one step per tick, only when the cruor.agetest
 * property is set. Static state carries across ticks: a tick counter, the position and config
 * values saved at tick 20, and one random generator. At tick 20 the test saves the style and dry
 * time, sets the dry time to 30, and runs commands that prepare a 9×9 smooth-stone floor around
 * the recorded position. From tick 40 it runs two 900-tick passes, pixel then smooth, each with
 * the same drip, screenshot and log schedule. After both passes it restores the saved config and
 * logs totals.
 */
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
 * Walks the splatter through two identical {@value #PASS}-tick passes, one per look, so the pixel
 * look can be compared with the smooth one on the exact same schedule.
 *
 * <p>Gated on {@code -Dcruor.agetest}. Clears the splatter between passes.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class AgeTest {
    /**
     * Read once when the class loads, so the property has to be given at launch; any value turns
     * the test on.
     */
    private static final boolean ENABLED = System.getProperty("cruor.agetest") != null;

    /** How long each pass runs, in ticks. */
    private static final int PASS = 900;
    /** How many drops each pass lets fall. */
    private static final int DRIPS = 50;
    /** Ticks between two drops. */
    private static final int EVERY = 12;

    /**
     * Counts only ticks that get past both guards in onTick, so the schedule below is measured in
     * those ticks and not in wall time.
     */
    private static int ticks;
    private static BlockPos at;
    /**
     * Saved at tick 20 and written back when the second pass ends, so the test leaves the user's
     * settings as it found them.
     */
    private static StainSprites.Style original;
    private static int originalDry;
    /**
     * Both passes share this one generator, so the second pass draws the numbers that follow the
     * first pass's draws.
     */
    private static final RandomSource random = RandomSource.m_216335_(11L);

    private AgeTest() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Ticks fire once in the START phase and once in the END phase; keeping only END advances
        // the counter once per tick.
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While any of these checks fails the counter does not advance, so the schedule waits
        // instead of skipping steps.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;

        ticks++;
        if (ticks == 20) {
            original = CruorClientConfig.STYLE.get();
            originalDry = CruorClientConfig.DRY_TIME.get();
            CruorClientConfig.DRY_TIME.set(30);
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
                    x - 4, y, z - 4, x + 4, y + 6, z + 4));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                    x - 4, y - 1, z - 4, x + 4, y - 1, z + 4));
            command(mc, "gamemode spectator");
        }
        // Before tick 20 at is still null; ticks 20 to 39 give the setup commands time to apply
        // before the first pass.
        if (at == null || ticks < 40) return;

        // Each pass spans PASS ticks from tick 40: tick 940 gives pass 1 with t 0, and tick 1840
        // gives pass 2, which restores the config and logs.
        int pass = (ticks - 40) / PASS;
        int t = (ticks - 40) % PASS;
        if (pass >= 2) {
            if (t == 0) {
                CruorClientConfig.STYLE.set(original);
                CruorClientConfig.DRY_TIME.set(originalDry);
                Cruor.LOGGER.info("Cruor age test done: {}", ClientBlood.stats());
                mc.m_91395_();
            }
            return;
        }

        String style = pass == 0 ? "pixel" : "smooth";
        double cx = at.m_123341_() + 0.5;
        double cz = at.m_123343_() + 0.5;
        int y = at.m_123342_();

        if (t == 0) {
            CruorClientConfig.STYLE.set(pass == 0 ? StainSprites.Style.PIXEL
                                                  : StainSprites.Style.SMOOTH);
            // Clearing at the start of each pass stops stains from the pixel pass from showing in
            // the smooth screenshots.
            ClientBlood.clear();
            mc.f_91066_.f_92062_ = true;
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 0 90",
                    cx, y + 2.6, cz));
        }

        // Let the drops fall in a steady rain that sways wider as the pass goes on.
        if (t >= 10 && t < 10 + DRIPS * EVERY && (t - 10) % EVERY == 0) {
            // At t 10 the sway is 0.04; at the last drop (t 598) it is 0.04 + 0.22 × 588 / 600 ≈
            // 0.256, so the drops spread wider as the pass goes on.
            float sway = 0.04F + 0.22F * (t - 10) / (float) (DRIPS * EVERY);
            float angle = random.m_188501_() * (float) Math.PI * 2F;
            double dx = Math.cos(angle) * sway * random.m_188501_();
            double dz = Math.sin(angle) * sway * random.m_188501_();
            ClientBlood.DROPLETS.spawn(cx + dx, y + 1.2, cz + dz,
                    0, -0.02F, 0, 0.032F + random.m_188501_() * 0.028F,
                    0x8E1111, 0x4E140E, 3, 0.85F + random.m_188501_() * 0.2F, 120);
        }

        // The last drop falls at t 598, so the 620 and 860 shots show only ageing, with no fresh
        // drops.
        for (int shot : new int[] {200, 400, 620, 860}) {
            if (t == shot) {
                shoot(mc, "at_" + style + "_" + shot + ".png");
                log(style, shot);
            }
        }
    }

    /** One entry per wet pool: its level now, its age, and the age it looks. */
    private static void log(String style, int shot) {
        // A single time is read so every pool in the line is aged against the same now.
        long now = ClientBlood.time();
        StringBuilder line = new StringBuilder();
        for (Stain pool : ClientBlood.SPLATTER.wetPools()) {
            line.append(String.format(Locale.ROOT, " pool level %.2f, %d ticks old, looks %d ticks old;",
                    pool.level(now), now - pool.born, now - pool.freshFrom));
        }
        // An empty builder means there were no wet pools, so a placeholder is logged in its place.
        Cruor.LOGGER.info("Cruor age test {} at {}:{} {}", style, shot,
                line.length() == 0 ? " no wet pool" : line,
                ClientBlood.SPLATTER.stats());
    }

    /**
     * Each caller passes the command text without a leading slash.
     */
    private static void command(Minecraft mc, String command) {
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    /**
     * The callback sends the text it gets back to the mod log, so every screenshot leaves a log
     * line.
     */
    private static void shoot(Minecraft mc, String name) {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                message -> Cruor.LOGGER.info("Cruor age test: {}", message.getString()));
    }
}
