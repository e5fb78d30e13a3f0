/*
 * Drives a timed client-side scene for comparing specular highlights on blood. It builds a flat
 * stage around the player and spreads pools and small splatters on it. It then toggles the
 * specular option, the time of day and shaders between screenshot captures, and quits the game at
 * the end. One static tick counter advances on each end-of-tick event while a world is open, and
 * each step fires on an exact count. The stage origin is stored at tick 20 and reused at ticks 30
 * and 40, so the later steps depend on that first step having run.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scripted specular check, enabled with the {@code cruor.spectest} system property.
 * Builds a flat stage, spreads pools and dry splatters on it, and captures the scene
 * with specular on and off, without shaders (also by moonlight) and with the shader
 * pack, then closes the game.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class SpecTest
{
    /**
     * Read once at class load; setting the property to any value enables the script.
     */
    private static final boolean ENABLED = System.getProperty("cruor.spectest") != null;
    private static int ticks;
    /**
     * The player's block position captured at tick 20; it is null before then, and the teleport
     * and blood placement dereference it.
     */
    private static BlockPos at;

    private SpecTest() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event)
    {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // Returning before the increment pauses the script while no level or player exists or a
        // screen is open, so every timing counts only in-world ticks.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        ticks++;

        if (ticks == 20)
        {
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            // Existing blood is cleared and specular forced on, so the first capture starts from a
            // known state whatever the config held.
            ClientBlood.clear();
            CruorClientConfig.SPECULAR.set(true);
            // A fixed time with the daylight cycle frozen, no mob spawning, clear weather and all
            // non-player entities killed keeps the scene unchanged between captures.
            command(mc, "time set 12300");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "kill @e[type=!minecraft:player]");
            // Clear a flat smooth-stone stage around the player.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:air", x - 20, y, z - 6, x + 2, y + 8, z + 6));
            // The air fill clears a 23 by 9 by 13 block volume from the player's Y upward, and the
            // floor sits one block below it, so the player stands on the new stone. The range x-20
            // to x+2 puts most of the stage on the -X side.
            command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone", x - 20, y - 1, z - 6, x + 2, y - 1, z + 6));
            // Shaders start off, so the first captures are vanilla.
            setShaders(false);
        }

        // Hide the HUD and face along the stage, pitched 10 degrees down.
        if (ticks == 30)
        {
            mc.f_91066_.f_92062_ = true;
            // Locale.ROOT keeps the decimal separator a dot whatever the system locale, so the
            // command parses. Yaw 90 faces -X, along the stage.
            command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 90 10", at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5));
        }

        if (ticks == 40)
        {
            // Pools step 2.2 blocks toward -X from x-3 and alternate 1.2 either side of the centre
            // line: i=0 lands at x-3, z-0.7 and i=1 at x-5.2, z+1.7. Splatters step 1.1 from x-2
            // across three lanes at -1.6, 0 and +1.6.
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            // A zigzag line of pools along the stage.
            for (int i = 0; i < 6; i++)
                ClientBlood.SPLATTER.startPool(mc.f_91073_, ClientBlood.COLLIDER,
                        x - 3 - i * 2.2, y, z + 0.5 + (i % 2 == 0 ? -1.2 : 1.2), 2.2f,
                        9044739, 3803654);
            // A row of small splatters beside them.
            for (int i = 0; i < 12; i++)
                ClientBlood.SPLATTER.land(mc.f_91073_, ClientBlood.COLLIDER, Direction.UP,
                        x - 2 - i * 1.1, y, z + 0.5 + ((i % 3) - 1) * 1.6,
                        -0.1f, -0.4f, 0.02f, 0.1f, 9044739, 3803654, false, 1f);
        }

        // Specular on and then off under the same light, so the two vanilla shots differ only by
        // that option.
        if (ticks == 140) shoot(mc, "sp_vanilla_on.png");
        if (ticks == 142) CruorClientConfig.SPECULAR.set(false);
        if (ticks == 146) shoot(mc, "sp_vanilla_off.png");

        // The same spot by moonlight.
        if (ticks == 148)
        {
            // Specular is turned back on so the moonlight shot compares with the daytime shot that
            // had specular on.
            CruorClientConfig.SPECULAR.set(true);
            command(mc, "time set 18000");
        }
        if (ticks == 180) shoot(mc, "sp_vanilla_moon.png");

        if (ticks == 182)
        {
            // Daytime is restored first; the 88 ticks before the next capture leave a gap after
            // the pack is enabled.
            command(mc, "time set 12300");
            setShaders(true);
        }
        if (ticks == 270) shoot(mc, "sp_pack_on.png");
        if (ticks == 272) CruorClientConfig.SPECULAR.set(false);
        if (ticks == 280) shoot(mc, "sp_pack_off.png");
        // Specular is left on when the script ends.
        if (ticks == 282) CruorClientConfig.SPECULAR.set(true);
        if (ticks == 290)
        {
            Cruor.LOGGER.info("Cruor spec test done");
            mc.m_91395_();
        }
    }

    private static void command(Minecraft mc, String command)
    {
        // The command is sent as the local player, so the stage, time and entity changes rely on
        // that player being allowed to run these commands.
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    private static void shoot(Minecraft mc, String name)
    {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                message -> Cruor.LOGGER.info("Cruor spec test: {}", message.getString()));
    }

    /**
     * Uses the same reflective Iris switch as the shader test; without Iris it only logs a
     * warning, and the pack captures repeat the vanilla setup.
     */
    private static void setShaders(boolean enabled)
    {
        try
        {
            var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            var iris = api.getMethod("getInstance").invoke(null);
            var config = api.getMethod("getConfig").invoke(iris);
            var setter = config.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            setter.setAccessible(true);
            setter.invoke(config, enabled);
        }
        catch (Exception e)
        {
            Cruor.LOGGER.warn("Cruor spec test couldn't switch shaders: {}", e.toString());
        }
    }
}
