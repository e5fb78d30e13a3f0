/*
 * Runs a scripted client-side sequence from the client tick, driven by a tick counter. After a
 * one-time setup at tick 20, the counter is split into fixed-length passes, and each tick's offset
 * within its pass picks a command, camera move or capture. State kept across ticks lives in static
 * fields: the counter, the anchor position, and the style and FOV saved for restoring at the end.
 * Commands go through command(), and captures go through shoot(), which logs fly stats and writes
 * a named png.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.decal.StainSprites;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fly test (-Dcruor.flytest): once per sprite style, summons and kills a husk on grass,
 * captures the flies at set times, moves the player close to scatter them, then captures
 * again at night with night vision. Restores the style and FOV, then quits. Off unless the
 * system property is set.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class FlyTest {

    /**
     * Read once when the class loads, so the property has to be set when the JVM starts.
     */
    private static final boolean ENABLED = System.getProperty("cruor.flytest") != null;

    // Ticks per style pass.
    private static final int PASS = 560;
    /**
     * The array index is the pass number. Each extra entry lengthens the run by PASS ticks, and
     * each name appears in screenshot file names.
     */
    private static final String[] PASSES = {"pixel", "smooth"};

    /**
     * Only counts ticks that get past both early returns, so the schedule stalls while they
     * return.
     */
    private static int ticks;
    /**
     * Stays null until setup at tick 20. After that it anchors every position the script uses.
     */
    private static BlockPos at;
    private static StainSprites.Style original;
    private static int originalFov;

    private FlyTest() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Returning before the counter increments freezes the script while f_91080_ is non-null or
        // either of the other two is null.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        // The saved style, FOV and position are read before any command changes them.
        if (++ticks == 20) {
            original = CruorClientConfig.STYLE.get();
            originalFov = mc.f_91066_.fov().get();
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "tp @e[type=!minecraft:player] ~ -300 ~");
            // Clears a 13 by 7 by 13 box (x-6..x+6, y..y+6, z-4..z+8). The next fill lays grass
            // one block below it.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 6, y, z - 4, x + 6, y + 6, z + 8));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                    x - 6, y - 1, z - 4, x + 6, y - 1, z + 8));
            command(mc, "gamemode creative");
        }

        // Leaves a 20-tick gap after setup before the first pass starts.
        if (at == null || ticks < 40) {
            return;
        }
        // For example, ticks 700 gives 660 / 560 = pass 1 with t = 100. Pass 1 starts at ticks
        // 600.
        int pass = (ticks - 40) / PASS;
        int t = (ticks - 40) % PASS;
        // The centre of the block three along +z from the anchor, inside the cleared area.
        double bx = at.m_123341_() + 0.5;
        double bz = at.m_123343_() + 3.5;
        int y = at.m_123342_();

        if (pass >= PASSES.length) {
            // Runs at ticks 40 + 2 * 560 = 1160 only, so restoring and quitting happen once. Later
            // ticks just return.
            if (t == 0) {
                CruorClientConfig.STYLE.set(original);
                mc.f_91066_.fov().set(originalFov);
                Cruor.LOGGER.info("Cruor fly test done: {}", ClientBlood.stats());
                mc.m_91395_();
            }
            return;
        }
        String name = PASSES[pass];

        if (t == 0) {
            // Any name other than "pixel" maps to SMOOTH.
            CruorClientConfig.STYLE.set(name.equals("pixel")
                    ? StainSprites.Style.PIXEL : StainSprites.Style.SMOOTH);
            ClientBlood.clear();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.fov().set(40);
            command(mc, "time set noon");
            command(mc, "tp @e[type=minecraft:husk] ~ -300 ~");
            // A fresh husk, killed ten ticks later.
            command(mc, String.format(Locale.ROOT,
                    "summon minecraft:husk %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}",
                    bx, y, bz));
            watch(mc, bx, y, bz);
        }
        if (t == 10) {
            command(mc, "kill @e[type=minecraft:husk]");
        }
        if (t == 190) {
            shoot(mc, name, "before");
        }
        // Two captures a few seconds apart.
        for (int shot : new int[]{300, 360}) {
            if (t == shot) {
                shoot(mc, name, "t" + shot);
            }
        }
        if (t == 370) {
            // Out of flight mode and down next to the husk's spot to scatter the flies.
            mc.f_91074_.getAbilities().flying = false;
            // Yaw 0 and pitch 40, placed 1.3 blocks toward -z from the husk's spot.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 0 40", bx, y, bz - 1.3));
        }
        if (t == 373) {
            shoot(mc, name, "scatter");
        }
        if (t == 390) {
            shoot(mc, name, "scattered");
        }
        if (t == 400) {
            watch(mc, bx, y, bz);
        }
        if (t == 470) {
            shoot(mc, name, "back");
        }
        // Night with night vision for the last capture of each pass.
        if (t == 475) {
            command(mc, "time set midnight");
        }
        if (t == 478) {
            command(mc, "effect give @s minecraft:night_vision infinite 0 true");
        }
        if (t == 555) {
            shoot(mc, name, "night");
        }
        if (t == 558) {
            command(mc, "effect clear @s minecraft:night_vision");
        }
    }

    /**
     * Used at t = 0 and again at t = 400 to restore the same view after the scatter move.
     */
    private static void watch(Minecraft mc, double bx, int y, double bz) {
        // Off to one side, looking down at the husk's spot.
        command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f -35 38", bx - 1.4, y, bz - 2.0));
    }

    private static void shoot(Minecraft mc, String pass, String what) {
        Cruor.LOGGER.info("Cruor fly test {} {}: {}", pass, what, ClientBlood.FLIES.stats());
        // Writes, for example, fl_pixel_night.png. The result message is ignored.
        Screenshot.m_92295_(mc.f_91069_, "fl_" + pass + "_" + what + ".png", mc.m_91385_(),
                message -> {
                });
    }

    private static void command(Minecraft mc, String command) {
        // The text goes without a leading slash, for example "time set noon".
        mc.f_91074_.f_108617_.m_246623_(command);
    }
}
