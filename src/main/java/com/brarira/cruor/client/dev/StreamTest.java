/*
 * Runs a scripted blood-stream test on each client tick. On tick 20 it saves the style, stream
 * toggle and field of view, records the player's block, clears a small arena on a stone floor and
 * switches to creative. From tick 40 it steps through fixed 200-tick passes. Each pass sets style
 * and stream toggle, summons a fresh husk three blocks ahead, moves the player to a viewpoint,
 * hits the husk through ClientBlood and takes screenshots at fixed offsets after the hit. All
 * state sits in static fields, so the setup tick must run before any pass.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.decal.StainSprites;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hits a husk at fixed spots, one pass per sprite style and body spot, and takes screenshots of the
 * blood stream at fixed ticks after the hit. Driven by {@code -Dcruor.streamtest}; style, stream
 * toggle and field of view are restored when all passes are done.
 *
 * <p>Passes: pixel_torso, smooth_torso, smooth_head, smooth_leg, smooth_arm, smooth_off (stream
 * toggle off), smooth_death (husk killed right after the hit), and smooth_slash and pixel_slash
 * (three sharp hits, seen from above at 45 degrees fov). Set {@code CRUOR_TEST_ONLY} to part of a
 * pass name to run only the matching passes.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class StreamTest {
    /**
     * Read once at class load; when the property is absent every tick returns at once.
     */
    private static final boolean ENABLED = System.getProperty("cruor.streamtest") != null;
    /**
     * Ticks per pass; the last shot, HIT + 120 = 150, still falls inside it.
     */
    private static final int PASS = 200;
    private static final int HIT = 30;
    /**
     * Offsets from the hit, so shots fall on pass ticks 33, 38, 45, 60, 80, 110 and 150.
     */
    private static final int[] SHOTS = {3, 8, 15, 30, 50, 80, 120};
    /**
     * The pass number indexes this array and also the rows of AT, so both arrays must keep the
     * same length and order.
     */
    private static final String[] PASSES = {"pixel_torso", "smooth_torso", "smooth_head",
        "smooth_leg", "smooth_arm", "smooth_off", "smooth_death", "smooth_slash", "pixel_slash"};
    /**
     * Null when the variable is unset, and then every pass runs.
     */
    private static final String ONLY = System.getenv("CRUOR_TEST_ONLY");

    private static int ticks;
    /**
     * Player's block at the setup tick; it stays null until then, which holds every pass back.
     */
    private static BlockPos at;
    private static StainSprites.Style original;
    private static boolean originalStream;
    private static int originalFov;

    private StreamTest() {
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
        // Counts only ticks that pass both guards, so pass timing pauses while either guard fails.
        ticks++;

        if (ticks == 20) {
            original = CruorClientConfig.STYLE.get();
            originalStream = CruorClientConfig.STREAM.get();
            originalFov = mc.f_91066_.fov().get();
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            command(mc, "time set noon");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            // Moves every entity other than players 300 blocks down, out of the arena.
            command(mc, "tp @e[type=!minecraft:player] ~ -300 ~");
            // Clears x-5..x+5 and z-2..z+8 from the player's feet up six blocks, which holds the
            // husk spot at z+3.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                x - 5, y, z - 2, x + 5, y + 6, z + 8));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                x - 5, y - 1, z - 2, x + 5, y - 1, z + 8));
            command(mc, "gamemode creative");
        }

        // Passes start twenty ticks after setup.
        if (at == null || ticks < 40) {
            return;
        }
        // Example: ticks 475 gives pass 2 (smooth_head) and t 35, which is HIT + 5.
        int pass = (ticks - 40) / PASS;
        int t = (ticks - 40) % PASS;
        // The husk stands at the centre of the block three ahead along +z from the setup block.
        double zx = at.m_123341_() + 0.5;
        double zz = at.m_123343_() + 3.5;
        int y = at.m_123342_();

        // Past the last pass, the saved settings are put back when t is zero.
        if (pass >= PASSES.length) {
            if (t == 0) {
                CruorClientConfig.STYLE.set(original);
                CruorClientConfig.STREAM.set(originalStream);
                mc.f_91066_.fov().set(originalFov);
                Cruor.LOGGER.info("Cruor stream test done: {}", ClientBlood.stats());
                mc.m_91395_();
            }
            return;
        }

        String name = PASSES[pass];
        // At t 0, ticks grows by 199, and the next tick's increment lands on t 0 of the following
        // pass, so a skipped pass costs two ticks.
        if (ONLY != null && !name.contains(ONLY)) {
            if (t == 0) {
                ticks += PASS - 1; // skip this pass entirely
            }
            return;
        }
        // Pass setup: style comes from the name prefix and the stream is off only for smooth_off.
        // Old drops are cleared and any earlier husk is moved away before the new one is summoned.
        if (t == 0) {
            CruorClientConfig.STYLE.set(name.startsWith("pixel")
                ? StainSprites.Style.PIXEL : StainSprites.Style.SMOOTH);
            CruorClientConfig.STREAM.set(!name.endsWith("_off"));
            ClientBlood.clear();
            mc.f_91066_.f_92062_ = true;
            mc.f_91074_.getAbilities().flying = false;
            command(mc, "tp @e[type=minecraft:husk] ~ -300 ~");
            // Locale.ROOT keeps a dot as the decimal separator so the command parses; the husk has
            // 10 health, no AI and rotation 180.
            command(mc, String.format(java.util.Locale.ROOT,
                "summon minecraft:husk %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Health:10f,Rotation:[180f,0f]}",
                zx, y, zz));
            if (name.endsWith("_slash")) {
                // Looking straight down at the husk from six blocks up, with a narrow field of view.
                command(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %d %.2f 0 90",
                    zx, y + 6, zz - 0.5));
                mc.f_91074_.getAbilities().flying = true;
                mc.f_91066_.fov().set(45);
            } else {
                mc.f_91066_.fov().set(originalFov);
                // Standing beside and in front of the husk, looking at it.
                command(mc, String.format(java.util.Locale.ROOT, "tp @s %.2f %d %.2f -50 10",
                    zx - 1.9, y, zz - 1.6));
            }
        }

        boolean slash = name.endsWith("_slash");
        // Slash passes hit at t 30, 70 and 110, the others only at t 30.
        if (t == HIT || (slash && (t == 70 || t == 110))) {
            // Slash passes hit three times, the others once.
            net.minecraft.world.entity.LivingEntity husk = zombie(mc,
                new net.minecraft.world.phys.Vec3(zx, y, zz));
            // zombie only matches within two blocks of the spot, so a husk that has moved or died
            // gives null, and the hit is skipped with a warning.
            if (husk == null) {
                Cruor.LOGGER.warn("Cruor stream test found no zombie");
            } else {
                // The impact point takes height and x offset from this pass's AT row, and sits a
                // quarter block toward -z, the player's side.
                net.minecraft.world.phys.Vec3 spot = new net.minecraft.world.phys.Vec3(
                    husk.m_20185_() + AT[pass][1], husk.m_20186_() + AT[pass][0], husk.m_20189_() - 0.25);
                if (slash) {
                    net.minecraft.world.phys.Vec3 slashDir = new net.minecraft.world.phys.Vec3(
                        0.0, 0.0, 1.0);
                    // The seed is t times a constant, so each of the three slash hits gets a
                    // different seed, while pierce hits always use 77.
                    ClientBlood.hit(husk, mc.f_91074_, spot, slashDir, 8f, 0f,
                        com.brarira.cruor.hit.DamageCategory.SHARP, false, t * -1640531527);
                } else {
                    ClientBlood.hit(husk, mc.f_91074_, spot,
                        new net.minecraft.world.phys.Vec3(0, 0, 1), 12f, 3f,
                        com.brarira.cruor.hit.DamageCategory.PIERCE, false, 77);
                }
            }
        }
        // The death pass kills the husk five ticks after the hit, between the shots at HIT + 3 and
        // HIT + 8.
        if (t == HIT + 5 && name.endsWith("_death")) {
            command(mc, "kill @e[type=minecraft:husk]");
        }
        for (int shot : SHOTS) {
            if (t == HIT + shot) {
                shoot(mc, "st_" + name + "_" + shot + ".png");
                Cruor.LOGGER.info("Cruor stream test {} at {}: {} drops, {} streams, {}, from {}",
                    name, shot, ClientBlood.DROPLETS.count(), ClientBlood.DROPLETS.pours(),
                    ClientBlood.BODIES.stats(), mc.f_91074_.m_20182_());
            }
        }
    }

    /**
     * Returns the first Zombie, husks included, that passes the check and whose squared distance
     * to stand is below 4, meaning within two blocks; returns null if none does.
     */
    private static net.minecraft.world.entity.LivingEntity zombie(Minecraft mc,
            net.minecraft.world.phys.Vec3 stand) {
        for (net.minecraft.world.entity.Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof net.minecraft.world.entity.monster.Zombie z && z.m_6084_()
                    && z.m_20182_().m_82557_(stand) < 4.0) {
                return z;
            }
        }
        return null;
    }

    /** Impact offset per pass: {height above the feet, sideways offset}. */
    private static final double[][] AT = {
        {1.05, 0.00},   // pixel_torso
        {1.05, 0.00},   // smooth_torso
        {1.70, 0.00},   // smooth_head
        {0.40, 0.12},   // smooth_leg
        {1.10, 0.28},   // smooth_arm
        {1.05, 0.00},   // smooth_off
        {1.05, 0.00},   // smooth_death
        {1.10, 0.00},   // smooth_slash
        {1.10, 0.00},   // pixel_slash
    };

    /**
     * Command strings are passed without a leading slash.
     */
    private static void command(Minecraft mc, String command) {
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private static void shoot(Minecraft mc, String name) {
        // Saves a screenshot under the given file name and ignores the result message.
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(), message -> {});
    }
}
