/*
 * Runs a timeline off a client tick counter. At tick 20 it builds a floor around the player at
 * midnight with night vision, and round then plays the same zombie-shooting sequence twice,
 * starting at ticks 40 and 260. Between the rounds it changes the selected packs at 160, restores
 * them at 380 and calls m_91395_ at 460. The counter, the anchor at and the saved pack list are
 * static and shared by every step; round, aim and look all measure from at, so they depend on tick
 * 20 having run.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientBlood;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dev-only scripted scene, enabled with -Dcruor.emftest: shoots a zombie with the selected
 * packs, then with the TZP packs swapped for the test pack, taking screenshots of each round.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class EmfTest {
    private static final boolean ENABLED = System.getProperty("cruor.emftest") != null;
    /**
     * Appended after the packs that are kept, so it comes last in the list passed at tick 160.
     */
    private static final String TEST_PACK = "file/cruor_emf_test";

    private static int ticks;
    private static BlockPos at;
    /**
     * Null until tick 160, then holds the selection from before the swap, which tick 380 restores.
     */
    private static List<String> packs;

    private EmfTest() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;

        ticks++;

        if (ticks == 20) {
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();

            ClientBlood.clear();

            command(mc, "time set midnight");
            command(mc, "effect give @s minecraft:night_vision infinite 0 true");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");

            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 5, y, z - 1, x + 5, y + 5, z + 8));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                    x - 5, y - 1, z - 1, x + 5, y - 1, z + 8));
        }

        if (ticks == 30) {
            mc.f_91066_.f_92062_ = true;
        }

        // Called every tick, but round acts only when ticks - 40 hits one of its steps, that is
        // between ticks 40 and 130.
        round(mc, 40, "et_packs");

        // Swap the TZP packs out for the test pack, keeping the previous selection to restore.
        if (ticks == 160) {
            PackRepository repository = mc.m_91099_();
            // Copied into a new list so the restore at 380 gets the selection as it stood at this
            // moment.
            packs = new ArrayList<>(repository.m_10523_());
            List<String> test = new ArrayList<>();
            for (String id : packs) {
                // Keeps every id that does not start with file/TZP, in its original order.
                if (!id.startsWith("file/TZP")) test.add(id);
            }
            test.add(TEST_PACK);
            repository.m_10509_(test);
            Cruor.LOGGER.info("Cruor EMF test: packs {} then {}", packs, test);
            mc.m_91391_();
        }

        // The second round runs on ticks 260 to 350, 100 ticks after the swap.
        round(mc, 260, "et_override");

        // The null check skips the restore if the swap at 160 never ran.
        if (ticks == 380 && packs != null) {
            mc.m_91099_().m_10509_(packs);
            mc.m_91391_();
        }

        if (ticks == 460) {
            Cruor.LOGGER.info("Cruor EMF test done: {}", ClientBlood.stats());
            mc.m_91395_();
        }
    }

    private static void round(Minecraft mc, int start, String name) {
        // t is negative before start and above 90 once the round is over, so no step fires outside
        // those 91 ticks.
        int t = ticks - start;
        String target = "@e[type=minecraft:zombie,limit=1,sort=nearest]";

        // Kills every non-player entity first so the nearest-zombie selector finds the new one,
        // which is summoned 3 blocks in z beyond the spot where look places the player.
        if (t == 0) {
            command(mc, "kill @e[type=!minecraft:player]");
            command(mc, String.format(Locale.ROOT,
                    "summon minecraft:zombie %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
                    at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 3.5));
        }

        // Head, torso, then a foot shot.
        if (t == 10) aim(mc, 0.0, 1.75);
        if (t == 35) aim(mc, -0.2, 1.2);
        if (t == 60) aim(mc, 0.12, 0.45);

        // Each hit comes three ticks after its aim, so the view is already set when the damage
        // command runs.
        if (t == 13 || t == 38 || t == 63) {
            command(mc, "damage " + target + " 4 minecraft:arrow by @s");
        }

        // Returns to the standing spot with pitch 20 for the first screenshot, ten ticks before it
        // is taken.
        if (t == 70) look(mc, 0.5, 0, 0.5, 0, 20);
        if (t == 80) shoot(mc, name + ".png");

        // The same view, up close.
        if (t == 82) look(mc, 0.5, 0.2, 2.2, 0, 15);
        if (t == 90) shoot(mc, name + "_close.png");
    }

    /**
     * Turns a point given as side and height into yaw and pitch from the standing spot, with dz
     * fixed at 2.7 and dy measured from m_20192_. For side -0.2 the yaw is atan2(0.2, 2.7), about
     * 4.2 degrees, and a point above that height gives a negative pitch.
     */
    private static void aim(Minecraft mc, double side, double height) {
        double dx = side;
        double dy = height - mc.f_91074_.m_20192_();
        double dz = 2.7;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        look(mc, 0.5, 0, 0.5, yaw, pitch);
    }

    private static void look(Minecraft mc, double dx, double dy, double dz, float yaw, float pitch) {
        command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
                at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz, yaw, pitch));
    }

    private static void command(Minecraft mc, String command) {
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private static void shoot(Minecraft mc, String name) {
        // The outcome is reported only through the log message, and the timeline never waits for
        // it.
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                message -> Cruor.LOGGER.info("Cruor EMF test: {}", message.getString()));
    }
}
