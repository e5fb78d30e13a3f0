/*
 * Benchmarks blood rendering in a fixed scene over a schedule of counted client ticks, and writes
 * the results to a file. The world is set up at tick 20, husks are summoned at tick 40 and the
 * camera is placed at tick 60. Phases then start at ticks 120, 320 and 920, and the run ends at
 * 1520. onFrame writes frame intervals into the shared frames buffer while a phase is active.
 * onTick closes each phase through summarise into REPORT, and finish writes REPORT once at the
 * end. begin must run at each phase start so that the Perf counters and the frame buffer cover one
 * phase only.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.hit.DamageCategory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs a fixed scene in three phases (baseline, combat, aftermath) and writes
 * the frame times, the 33ms and 50ms counts, and the per part {@link Perf}
 * breakdown to a file.
 *
 * <p>Dev only, runs while {@link Perf#ON} is set. {@code cruor.perfpack}
 * switches an Iris shader pack on for the run.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class PerfTest {
    private PerfTest() {
    }

    /**
     * Read once when the class loads; it chooses both the shader state and the pack or vanilla
     * part of every output name.
     */
    private static final boolean PACK = System.getProperty("cruor.perfpack") != null;
    private static final String[] PHASES = {"baseline", "combat", "aftermath"};
    /**
     * AT[p] is the tick at which phase p starts, and the extra last entry ends the run, so
     * baseline lasts 200 ticks and combat and aftermath 600 each.
     */
    private static final int[] AT = {120, 320, 920, 1520};

    private static int ticks;
    private static BlockPos at;
    /**
     * Stays -1 until the first phase starts at tick 120, so frames before that are not recorded
     * and no empty phase is summarised.
     */
    private static int phase = -1;

    private static long lastFrame;
    /**
     * Frames past this capacity are dropped; at the 260 fps cap, a 600 tick phase at 20 ticks per
     * second is about 7,800 frames.
     */
    private static long[] frames = new long[200_000];
    private static int frameCount;

    private static final RandomSource RANDOM = RandomSource.m_216335_(1234);
    /**
     * Accumulates every phase's section and is only written to disk by finish.
     */
    private static final StringBuilder REPORT = new StringBuilder();

    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent event) {
        if (!Perf.ON || event.phase != TickEvent.Phase.START) {
            return;
        }
        long now = System.nanoTime();
        // begin zeroes lastFrame, so the first frame after a phase switch only sets the timestamp
        // and the gap spanning the switch is not counted.
        if (phase >= 0 && lastFrame != 0 && frameCount < frames.length) {
            frames[frameCount++] = now - lastFrame;
        }
        lastFrame = now;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!Perf.ON || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Ticks failing this check are not counted, so the whole schedule pauses rather than
        // skipping a step.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        ticks++;
        // at is fixed here and every later step places things relative to it; the check further
        // down returns until it is set.
        if (ticks == 20) {
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();

            ClientBlood.clear();
            setShaders(PACK);
            command(mc, "gamemode creative");
            command(mc, "time set noon");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "kill @e[type=!minecraft:player]");

            // a cleared space with a floor, three walls and a stone bar, so
            // blood has surfaces to land on.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 12, y, z - 4, x + 12, y + 8, z + 20));
            // Floor one block below the start height, under the whole 25 by 25 cleared box.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                    x - 12, y - 1, z - 4, x + 12, y - 1, z + 20));
            // Back wall at z + 18, 25 blocks wide and 6 high, facing the camera.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:white_concrete",
                    x - 12, y, z + 18, x + 12, y + 5, z + 18));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone_bricks",
                    x - 12, y, z - 4, x - 12, y + 5, z + 18));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:oak_planks",
                    x + 12, y, z - 4, x + 12, y + 5, z + 18));
            // A 9 block bar three blocks up at z + 9, between the husk rows at z + 7 and z + 10.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    x - 4, y + 3, z + 9, x + 4, y + 3, z + 9));

            command(mc, "item replace entity @s weapon.mainhand with minecraft:iron_sword");
        }
        if (ticks == 40) {
            // a 4 by 6 grid of still, silent husks.
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            // Husks land at x - 10 to x + 10 in steps of 4 and at z + 4 to z + 13 in steps of 3,
            // all inside the cleared box and inside the 16 block search box used in combat.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++) {
                    command(mc, String.format(Locale.ROOT,
                            "summon minecraft:husk %d %d %d {NoAI:1b,Silent:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
                            x - 10 + j * 4, y, z + 4 + i * 3));
                }
            }
        }
        if (ticks == 60) {
            // stand back facing the grid, then lift the frame cap and turn
            // vsync off.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 0 18",
                    at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() - 2 + 0.5));
            // Set before baseline starts at tick 120, so all three phases run under the same cap.
            mc.f_91066_.framerateLimit().set(260);
            mc.f_91066_.enableVsync().set(false);
            mc.getWindow().updateVsync(false);
        }
        if (at == null) {
            return;
        }

        for (int p = 0; p < PHASES.length; p++) {
            if (ticks == AT[p]) {
                // At tick 120 phase is still -1, so nothing is summarised; at 320 and 920 the
                // phase just ending is written before begin resets its counters.
                if (phase >= 0) summarise(mc);
                phase = p;
                begin();
            }
        }
        if (ticks == 961 && GlProbe.ON) {
            GlProbe.dump(mc, "t961");
        }

        // Tick 960 is 40 ticks into aftermath and 1400 is near its end; for example, a vanilla run
        // saves cruor_perf_vanilla_960.png.
        if (ticks == 960 || ticks == 1400) {
            String name = "cruor_perf_" + (PACK ? "pack" : "vanilla") + "_" + ticks + ".png";
            Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                    msg -> {
                    });
        }
        // AT[3] is 1520; the return skips the hit step, and since phase stays 2 after this, no
        // later tick fires anything again.
        if (ticks == AT[PHASES.length]) {
            summarise(mc);
            finish(mc);
            return;
        }

        if (phase == 1) {
            // four hits per tick on random husks of the grid.
            List<Husk> zombies = mc.f_91073_.m_45976_(Husk.class,
                    new AABB(at).m_82400_(16));
            if (!zombies.isEmpty()) {
                for (int i = 0; i < 4; i++) {
                    // Passing i makes the four hits of one tick take different damage categories
                    // in hit.
                    hit(mc, zombies.get(RANDOM.m_188503_(zombies.size())), i);
                }
            }
        }
    }

    /**
     * one client side hit: a jittered direction from the eye, a point on the
     * body, a random damage, and a category rotating through sharp, blunt and
     * pierce.
     */
    private static void hit(Minecraft mc, Husk zombie, int i) {
        Vec3 eye = mc.f_91074_.m_146892_();
        // The hit point is raised 0.6 plus up to 1.2 more above the husk's m_20182_ position.
        Vec3 chest = zombie.m_20182_().m_82520_(0, 0.6 + RANDOM.m_188500_() * 1.2, 0);
        // The eye to chest direction is normalised, shifted by up to 0.2 sideways and 0.1
        // vertically, then normalised again so it stays a unit vector.
        Vec3 away = chest.m_82546_(eye).m_82541_().m_82520_(
                (RANDOM.m_188500_() - 0.5) * 0.4,
                (RANDOM.m_188500_() - 0.5) * 0.2,
                (RANDOM.m_188500_() - 0.5) * 0.4).m_82541_();
        // Steps back toward the eye by half of m_20205_, so the point sits on the body's near
        // side.
        Vec3 point = chest.m_82546_(away.m_82490_(zombie.m_20205_() * 0.5));

        // At tick 320, i = 0 to 3 gives remainders 2, 0, 1, 2: pierce, sharp, blunt, pierce.
        DamageCategory type = switch ((ticks + i) % 3) {
            case 0 -> DamageCategory.SHARP;
            case 1 -> DamageCategory.BLUNT;
            default -> DamageCategory.PIERCE;
        };
        float damage = 3 + RANDOM.m_188501_() * 6;
        // Only pierce hits get a projectile speed.
        float speed = type == DamageCategory.PIERCE ? 2.5f : 0;
        ClientBlood.hit(zombie, mc.f_91074_, point, away, damage, speed, type, false,
                RANDOM.m_188502_());
    }

    private static void begin() {
        Perf.reset();
        frameCount = 0;
        lastFrame = 0;
    }

    private static void summarise(Minecraft mc) {
        // Copies only the frameCount recorded entries, so unused buffer slots never enter the sort
        // or the counts.
        long[] sorted = Arrays.copyOf(frames, frameCount);
        Arrays.sort(sorted);
        double sum = 0;
        int over33 = 0;
        int over50 = 0;
        for (long ns : sorted) {
            sum += ns;
            // The thresholds are the 33.33 ms and 50 ms frame budgets in nanoseconds.
            if (ns > 33_333_333L) over33++;
            if (ns > 50_000_000L) over50++;
        }
        // Clamping n to 1 avoids dividing by zero for a phase with no frames; avgMs is then 0 and
        // the fps figure prints as Infinity.
        int n = Math.max(1, sorted.length);
        double avgMs = sum / n / 1_000_000.0;
        StringBuilder out = REPORT;
        out.append(String.format("%n== %s (%s) ==%n", PHASES[phase], PACK ? "shader pack" : "vanilla"));
        out.append(String.format("frames %d, avg %.1f fps (%.2f ms), p50 %.2f, p95 %.2f, p99 %.2f, p99.9 %.2f, max %.2f ms, >33ms %d, >50ms %d%n",
                sorted.length, 1000.0 / avgMs, avgMs,
                pct(sorted, 0.50), pct(sorted, 0.95), pct(sorted, 0.99), pct(sorted, 0.999),
                sorted.length == 0 ? 0 : sorted[sorted.length - 1] / 1_000_000.0,
                over33, over50));
        out.append(String.format("%-20s %10s %10s %10s %8s%n", "part", "total ms", "ms/frame", "max ms", "calls"));
        for (int i = 0; i < Perf.NAMES.length; i++) {
            out.append(String.format("%-20s %10.1f %10.3f %10.2f %8d%n",
                    Perf.NAMES[i], Perf.NANOS[i] / 1_000_000.0,
                    Perf.NANOS[i] / 1_000_000.0 / n,
                    Perf.MAX[i] / 1_000_000.0, Perf.CALLS[i]));
        }
        for (String line : ClientBlood.stats()) {
            out.append(line).append('\n');
        }
        // Logs the whole accumulated report, so each log entry also repeats the earlier phases.
        Cruor.LOGGER.info("Cruor perf test, {}", out);
    }

    private static double pct(long[] sorted, double p) {
        if (sorted.length == 0) return 0;
        // Nearest rank with the index clamped to the last entry: with 1000 frames, p 0.999 picks
        // index 999 and p 0.5 picks index 500.
        return sorted[Math.min(sorted.length - 1, (int) (sorted.length * p))] / 1_000_000.0;
    }

    private static void finish(Minecraft mc) {
        // Saved into the same directory handed to the screenshots.
        Path file = mc.f_91069_.toPath().resolve("cruor_perf_"
                + (PACK ? "pack" : "vanilla") + ".txt");
        try {
            Files.writeString(file, REPORT.toString());
        } catch (IOException e) {
            Cruor.LOGGER.warn("Cruor perf test couldn't write {}", file, e);
        }
        command(mc, "kill @e[type=minecraft:husk]");
        mc.f_91066_.framerateLimit().set(120);
        mc.f_91066_.enableVsync().set(true);
        Cruor.LOGGER.info("Cruor perf test done: {}", file);
        mc.m_91395_();
    }

    private static void command(Minecraft mc, String cmd) {
        mc.f_91074_.f_108617_.m_246623_(cmd);
    }

    private static void setShaders(boolean on) {
        try {
            // Iris is reached by reflection so it does not have to be present; any failure,
            // including a missing class, is logged and the run continues with shaders unchanged.
            Class<?> iris = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = iris.getMethod("getInstance").invoke(null);
            Object conf = iris.getMethod("getConfig").invoke(api);
            Method apply = conf.getClass()
                    .getMethod("setShadersEnabledAndApply", boolean.class);
            apply.setAccessible(true);
            apply.invoke(conf, on);
        } catch (Exception e) {
            Cruor.LOGGER.warn("Cruor perf test couldn't switch shaders: {}", e.toString());
        }
    }
}
