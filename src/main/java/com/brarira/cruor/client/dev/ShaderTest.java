/*
 * Runs a timed, client-only script that stages blood in front of the player and takes screenshots
 * with the shader pack on and then off, so the two renders can be compared. One static tick
 * counter drives every step, and each step fires on an exact count. That fixes the order: world
 * setup, blood spawning, the pack capture, switching shaders off, the vanilla capture, then
 * switching shaders back on and logging stats. Shaders are switched by reflection, so the class
 * loads and runs even when Iris is absent.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientBlood;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scripted shader-pack check, enabled with the {@code cruor.shadertest} system property.
 * At tick 40 it spreads a pool, eight prints and a droplet burst in front of the player
 * (another droplet burst follows at 140), captures {@code cruor_pack.png} at 143, turns
 * shaders off and captures {@code cruor_vanilla.png} at 200, then turns them back on and
 * logs {@linkplain com.brarira.cruor.client.ClientBlood#stats() stats}.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class ShaderTest
{
    /**
     * Read once at class load, so the property must be set before launch; setting it to any value
     * enables the script.
     */
    private static final boolean ENABLED = System.getProperty("cruor.shadertest") != null;
    /**
     * Never reset, so the script runs once per game session; it advances only on ticks that pass
     * the guards in onTick.
     */
    private static int ticks;

    private ShaderTest() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event)
    {
        // Acting only on the END phase limits the counter to one increment per client tick.
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // Returning before the increment pauses the script while no level or player is loaded or a
        // screen is open, so every timing counts only in-world ticks.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        ticks++;
        var player = mc.f_91074_;

        // Noon, a frozen daylight cycle and clear weather are set twenty ticks before any blood
        // appears, so both captures share the same lighting.
        if (ticks == 20)
        {
            player.f_108617_.m_246623_("time set noon");
            player.f_108617_.m_246623_("gamerule doDaylightCycle false");
            player.f_108617_.m_246623_("weather clear");
        }

        // Look down at the ground a few blocks ahead and spawn blood there; the pool
        // and prints only on the first pass, droplets on both.
        if (ticks == 40 || ticks == 140)
        {
            player.m_146926_(55.0F);
            player.m_146922_(0.0F);
            double px = player.m_20185_();
            // The target spot is 3.5 blocks along +Z, which is the direction the player faces with
            // the yaw of 0 set just above.
            double pz = player.m_20189_() + 3.5;
            // The heightmap top of the target column gives the surface Y for the pool and
            // droplets; Math.floor, unlike a plain cast, keeps negative coordinates in the correct
            // block.
            int ground = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int)Math.floor(px), (int)Math.floor(pz));

            if (ticks == 40)
            {
                ClientBlood.SPLATTER.startPool(mc.f_91073_, ClientBlood.COLLIDER, px, ground, pz, 2.5f, 9044739, 3803654);
                for (int i = 0; i < 8; i++)
                {
                    // The eight prints form a 4 by 2 grid: columns at -1.5, -0.5, +0.5 and +1.5
                    // from px, rows at -1.0 and +1.2 from pz. For example, i=5 gives x = px-0.5
                    // and z = pz+1.2.
                    double prx = px - 1.5 + i % 4;
                    double prz = pz - 1.0 + (i / 4) * 2.2;
                    // Each print samples its own column height, so prints over uneven ground still
                    // sit on the surface.
                    int gy = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int)Math.floor(prx), (int)Math.floor(prz));
                    ClientBlood.SPLATTER.land(mc.f_91073_, ClientBlood.COLLIDER, Direction.UP, prx, gy, prz,
                            0.1f, -0.4f, 0.05f, 0.12f, 9044739, 3803654, false, 1f);
                }
            }
            // Forty droplets start 1.5 above the ground with 0.25 upward speed; sin(i) and cos(i)
            // for integer i scatter the horizontal velocity around a circle of radius 0.15.
            for (int i = 0; i < 40; i++)
                ClientBlood.DROPLETS.spawn(px, ground + 1.5, pz, (float)Math.sin(i) * 0.15f, 0.25f, (float)Math.cos(i) * 0.15f,
                        0.05f, 9044739, 3803654, 1);
        }

        // Taken three ticks after the second droplet burst at 140, so the pack shot includes that
        // fresh burst.
        if (ticks == 143) shoot(mc, "cruor_pack.png");
        // Shaders go off fifty ticks before the vanilla capture, leaving a gap between the switch
        // and the shot.
        if (ticks == 150) setShaders(false);
        if (ticks == 200) shoot(mc, "cruor_vanilla.png");
        if (ticks == 205)
        {
            setShaders(true);
            Cruor.LOGGER.info("Cruor shader test done: {}", ClientBlood.stats());
        }
    }

    private static void shoot(Minecraft mc, String name)
    {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                message -> Cruor.LOGGER.info("Cruor shader test: {}", message.getString()));
    }

    /** Switches shaders through the Iris API by reflection; logs a warning if that fails. */
    private static void setShaders(boolean enabled)
    {
        try
        {
            // The API is looked up by name so Iris is needed neither to compile nor to load this
            // class; if the class is missing, execution ends in the catch below.
            var api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            var iris = api.getMethod("getInstance").invoke(null);
            var config = api.getMethod("getConfig").invoke(iris);
            var setter = config.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            // setAccessible allows the call when the runtime config class is not public even
            // though the method is.
            setter.setAccessible(true);
            setter.invoke(config, enabled);
        }
        catch (Exception e)
        {
            // Failures are logged but not rethrown, so the remaining steps still run; the vanilla
            // shot may then still show the pack.
            Cruor.LOGGER.warn("Cruor shader test couldn't switch shaders: {}", e.toString());
        }
    }
}
