/*
 * Drives a fixed timeline off a client tick counter. At tick 20 it clears blood and builds a lit
 * test floor around the player, at 30 it sets the view and places the player, and from 40 on it
 * sprays splatters and droplets every tick and takes four screenshots before calling m_91395_ at
 * 380. The counter and the anchor position at are static and shared by every step, and at, set
 * once at tick 20, is the origin of every later coordinate. Commands are sent through the player's
 * f_108617_, and nothing runs unless the system property is set.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientBlood;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dev-only scripted scene, enabled with -Dcruor.droptest: builds a test floor, sprays blood
 * and takes screenshots by day and night, with and without shaders, then quits.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class DropTest {
    /**
     * Read once at class load, so the property must be present at launch; only its presence is
     * checked, not its value.
     */
    private static final boolean ENABLED = System.getProperty("cruor.droptest") != null;

    /**
     * Counts only end-phase ticks that pass the guards below and is never reset, so the timeline
     * runs once per launch.
     */
    private static int ticks;
    private static BlockPos at;

    private DropTest() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only count ticks while in a world with no screen open.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;

        ticks++;

        // With the player at 0, 64, 0: air is cleared over x -6 to 6, y 64 to 70, z -1 to 10,
        // smooth stone fills y 63 over the same area, and a stone bar at y 66, z 2 spans x -2 to
        // 2.
        if (ticks == 20) {
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();

            // Done before building, so blood left over from earlier play is gone when the spraying
            // starts.
            ClientBlood.clear();

            command(mc, "time set noon");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "kill @e[type=!minecraft:player]");

            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 6, y, z - 1, x + 6, y + 6, z + 10));
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                    x - 6, y - 1, z - 1, x + 6, y - 1, z + 10));

            command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone",
                    x - 2, y + 2, z + 2, x + 2, y + 2, z + 2));

            // A white wall behind the sprays.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:white_concrete",
                    x - 6, y, z + 7, x + 6, y + 4, z + 7));

            command(mc, String.format("setblock %d %d %d minecraft:torch", x - 3, y, z + 3));
            command(mc, String.format("setblock %d %d %d minecraft:torch", x + 3, y, z + 3));
        }

        if (ticks == 30) {
            mc.f_91066_.f_92062_ = true;
            // Puts the player at the centre of the anchor block with yaw 0 and pitch -8.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 0 -8",
                    at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5));
        }

        // at is null only if tick 20 never ran; the tick check also holds back spraying until
        // after the scene is built at 20 and the view is set at 30.
        if (at == null || ticks < 40) return;
        int x = at.m_123341_(), y = at.m_123342_(), z = at.m_123343_();
        ClientLevel level = mc.f_91073_;

        // A row of five splatters, laid down twice.
        if (ticks == 40 || ticks == 160) {
            // x runs from -0.6 to -0.6 + 4 * 0.55 = 1.6 relative to at, inside the stone bar's
            // span, starting at the bar's height y + 2 with Direction.DOWN; the second row at 160
            // comes ten ticks after the first screenshot.
            for (int i = 0; i < 5; i++) {
                ClientBlood.SPLATTER.land(level, ClientBlood.COLLIDER, Direction.DOWN,
                        x - 0.6 + i * 0.55, y + 2, z + 2.5,
                        0.02F, 0.30F, 0.01F, 0.05F,
                        0x8A0303, 0x3A0A06, false, 1.0F);
            }
        }

        // A steady fan of droplets every tick.
        for (int i = 0; i < 3; i++) {
            // The angle advances 2.4 per droplet and 7.2 per tick, so at tick 40 with i = 1 it is
            // (120 + 1) * 2.4 = 290.4.
            float angle = (ticks * 3 + i) * 2.4F;
            ClientBlood.DROPLETS.spawn(x + 0.5, y + 0.4, z + 3.5,
                    Mth.m_14031_(angle) * 0.08F, 0.30F + (i % 2) * 0.05F, Mth.m_14089_(angle) * 0.04F,
                    0.030F + i * 0.012F, 0x8A0303, 0x3A0A06, 1);
        }

        // Every fifth tick, a ring of twelve droplets.
        if (ticks % 5 == 0) {
            for (int i = 0; i < 12; i++) {
                // Twelve steps of 0.52 span 6.24, and ticks is added as an offset, so each ring
                // starts from a different angle.
                float angle = i * 0.52F + ticks;
                ClientBlood.DROPLETS.spawn(x + 2, y + 1.6, z + 3.5,
                        Mth.m_14031_(angle) * 0.05F, 0.010F, Mth.m_14089_(angle) * 0.05F,
                        0.008F, 0x8A0303, 0x3A0A06, 4, 1.0F, 20);
            }
        }

        // Every sixth tick a burst; every other one with the first flag set.
        if (ticks % 6 == 0) {
            // ticks % 12 == 0 holds on every second multiple of 6, for example 48 and 60 but not
            // 54.
            ClientBlood.DROPLETS.burst(x - 1.5, y + 1.5, z + 3.5, ticks % 12 == 0, false, 0x8A0303);
        }

        // Screenshots with shaders by day and night, then without shaders by night and day.
        if (ticks == 150) shoot(mc, "dt_pack_day.png");
        // Each change of time or shaders comes two ticks after a screenshot and 38 to 68 ticks
        // before the next one.
        if (ticks == 152) command(mc, "time set midnight");
        if (ticks == 220) shoot(mc, "dt_pack_night.png");
        if (ticks == 222) setShaders(false);
        if (ticks == 280) shoot(mc, "dt_vanilla_night.png");
        if (ticks == 282) command(mc, "time set noon");
        if (ticks == 320) shoot(mc, "dt_vanilla_day.png");
        if (ticks == 322) setShaders(true);

        if (ticks == 380) {
            // Logs the final blood stats, then calls m_91395_; since ticks is never reset, this is
            // reached only once.
            Cruor.LOGGER.info("Cruor drop test done: {}", ClientBlood.stats());
            mc.m_91395_();
        }
    }

    private static void command(Minecraft mc, String command) {
        // The command text has no leading slash and goes straight to the player's f_108617_.
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private static void shoot(Minecraft mc, String name) {
        // Saves into mc.f_91069_ under the given name, and whatever message the screenshot call
        // hands back is only logged.
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                message -> Cruor.LOGGER.info("Cruor drop test: {}", message.getString()));
    }

    private static void setShaders(boolean on) {
        try {
            // The class is looked up by name through reflection, so this runs without it on the
            // classpath; if anything fails, the catch logs a warning and the timeline goes on with
            // shaders unchanged.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object irisApi = api.getMethod("getInstance").invoke(null);
            Object config = api.getMethod("getConfig").invoke(irisApi);
            var set = config.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            // Lets the invoke get past access checks even when the runtime class of config is not
            // public.
            set.setAccessible(true);
            set.invoke(config, on);
        } catch (Exception e) {
            Cruor.LOGGER.warn("Cruor drop test couldn't switch shaders: {}", e.toString());
        }
    }
}
