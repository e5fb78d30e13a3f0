/*
 * Runs a scripted client-side scene for looking at the droplet mist, once the JVM is started with
 * the cruor.misttest property. Each END client tick advances a counter, and fixed tick numbers
 * trigger each step: build a room and a motionless zombie, fire three arrows at different speeds,
 * take screenshots, then kill the zombie and strike its ragdoll. The steps share the start block
 * `at` and the zombie's id, so later steps rely on earlier ones having run. ClientBlood stats are
 * logged after each hit.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.compat.ragdollified.Corpses;
import com.brarira.cruor.compat.ragdollified.Ragdolls;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Fires at targets so the droplet mist forms, for eyeballing the look.*/
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class MistTest {

	private MistTest() {
	}

	/**
	 * Read once, when the class initialises: the property only has to exist, and any value, even
	 * an empty one, arms the test. Without it, onTick returns straight away on every tick.
	 */
	private static final boolean ENABLED = System.getProperty("cruor.misttest") != null;
	/**
	 * Only ticks that get past both guards are counted, so the whole schedule pauses while no
	 * world is loaded or f_91080_ is set.
	 */
	private static int ticks;
	/**
	 * The player's block at tick 20. Every position the script uses later is an offset from it.
	 */
	private static BlockPos at;
	// The zombie's entity id, for striking its ragdoll later
	private static int zombie = -1;

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {
		// Without the phase check each step would run twice per tick, once for START and once for
		// END.
		if (!ENABLED || event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) {
			return;
		}

		ticks++;
		// Builds the set once. The room spans x-6..x+6 and z-1..z+10, the white wall stands at
		// z+6, and the zombie stands at (x+0.5, y, z+4.5), between the arrow's start and that
		// wall.
		if (ticks == 20) {
			at = mc.f_91074_.m_20183_();
			int x = at.m_123341_();
			int y = at.m_123342_();
			int z = at.m_123343_();

			ClientBlood.clear();
			command(mc, "time set midnight");
			command(mc, "effect give @s minecraft:night_vision infinite 0 true");
			command(mc, "gamerule doDaylightCycle false");
			command(mc, "gamerule doMobSpawning false");
			command(mc, "weather clear");
			command(mc, "kill @e[type=!minecraft:player]");

			// An empty room with a stone floor, and a white wall on the far side
			// to catch the spray
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
					x - 6, y, z - 1, x + 6, y + 6, z + 10));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
					x - 6, y - 1, z - 1, x + 6, y - 1, z + 10));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:white_concrete",
					x - 3, y, z + 6, x + 3, y + 3, z + 6));

			// A motionless target: NoAI so it can't bolt out of the frame
			command(mc, String.format(Locale.ROOT, "summon minecraft:zombie %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
					x + 0.5, y, z + 4.5));
		}
		if (ticks == 30) {
			// No GUI in the screenshots, and a view from the side of the target
			mc.f_91066_.f_92062_ = true;
			// Yaw 90 faces -x, so from (x+4.5, z+4.0) the camera looks west at the zombie from
			// four blocks east of it.
			command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 90 8", at.m_123341_() + 4.5, at.m_123342_(), at.m_123343_() + 4.0));
		}
		// Ticks 20 and 30 have already run above. From here on, nothing happens until tick 40 and
		// a start block has been recorded.
		if (at == null || ticks < 40) {
			return;
		}

		// Remember the zombie for the ragdoll strike later
		if (ticks == 50) {
			// If several zombies are found, the last one wins. If none is found, zombie stays -1
			// and strike() gives up.
			for (Entity entity : mc.f_91073_.m_104735_()) {
				if (entity instanceof Zombie) {
					zombie = entity.m_19879_();
				}
			}
		}
		if (ticks == 60) {
			// Worked example: the arrow starts at z+1.5 and the zombie stands at z+4.5, so at 9.9
			// blocks a tick it covers the three blocks within its first tick.
			fire(mc, 9.9, 0.3);
		}
		// One tick after each of the three fires, so the log shows what each hit produced.
		if (ticks == 61 || ticks == 141 || ticks == 221) {
			Cruor.LOGGER.info("Cruor mist test hit: {}", ClientBlood.stats());
		}
		if (ticks == 62) {
			// The rifle shot is photographed 2, 8 and 30 ticks after firing. The pistol and bow
			// shots are photographed 2 and 8 ticks after.
			shoot(mc, "mt_rifle_2.png");
		}
		if (ticks == 68) {
			shoot(mc, "mt_rifle_8.png");
		}
		if (ticks == 90) {
			shoot(mc, "mt_rifle_30.png");
		}

		// The pistol: slower
		if (ticks == 140) {
			fire(mc, 7.5, 0.8);
		}
		if (ticks == 142) {
			shoot(mc, "mt_pistol_2.png");
		}
		if (ticks == 148) {
			shoot(mc, "mt_pistol_8.png");
		}

		// The arrow: slower still
		if (ticks == 220) {
			fire(mc, 3.0, 1.0);
		}
		if (ticks == 222) {
			shoot(mc, "mt_bow_2.png");
		}
		if (ticks == 228) {
			shoot(mc, "mt_bow_8.png");
		}

		// Step back behind the wall and take it away
		if (ticks == 260) {
			// Yaw 180 faces -z, so from z+8.5 the camera looks back north across the spot at z+6
			// where the wall stood. The fill then clears exactly the wall's volume.
			command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 180 25", at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 8.5));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
					at.m_123341_() - 3, at.m_123342_(), at.m_123343_() + 6, at.m_123341_() + 3, at.m_123342_() + 3, at.m_123343_() + 6));
		}
		if (ticks == 266) {
			shoot(mc, "mt_wall.png");
		}
		if (ticks == 270) {
			Cruor.LOGGER.info("Cruor mist test shots: {}", ClientBlood.stats());
		}

		// Kill the zombie so it becomes a ragdoll
		if (ticks == 280) {
			// The zombie has to be dead before tick 340, when strike() needs its ragdoll.
			command(mc, "kill @e[type=minecraft:zombie]");
		}
		if (ticks == 330) {
			// From x+3.0 the camera is 2.5 blocks east of the body's spot, looking west and 30
			// degrees down.
			command(mc, String.format(Locale.ROOT, "tp @s %.2f %d %.2f 90 30", at.m_123341_() + 3.0, at.m_123342_(), at.m_123343_() + 4.5));
		}
		if (ticks == 340) {
			strike();
		}
		if (ticks == 342) {
			shoot(mc, "mt_ragdoll_2.png");
		}
		if (ticks == 350) {
			shoot(mc, "mt_ragdoll_10.png");
		}
		if (ticks == 360) {
			Cruor.LOGGER.info("Cruor mist test done: {}", ClientBlood.stats());
			mc.m_91395_();
		}
	}

	// A real arrow through the air, so it hits with whatever body is there
	private static void fire(Minecraft mc, double speed, double damage) {
		// The arrow is placed at the zombie's x and 1.3 blocks up, three blocks in front of it,
		// and moves only along +z. pickup:0b stops it being picked up afterwards.
		command(mc, String.format(Locale.ROOT, "summon minecraft:arrow %.2f %.2f %.2f {Motion:[0.0d,0.0d,%.2fd],damage:%.2fd,pickup:0b}",
				at.m_123341_() + 0.5, at.m_123342_() + 1.3, at.m_123343_() + 1.5, speed, damage));
	}

	// Strikes the ragdoll's torso. With no ragdoll to hit there's nothing to shoot.
	private static void strike() {
		try {
			Vector3f centre = new Vector3f();
			// Because of the short-circuit, torso is never asked about id -1. When torso reports a
			// torso it also fills centre, which the hit position below is built from.
			if (zombie < 0 || !Ragdolls.find().torso(zombie, centre,
					new Quaternionf())) {
				Cruor.LOGGER.info("Cruor mist test: no ragdoll to shoot");
				return;
			}

			// A heavy hit along +x, just off the torso's centre
			Corpses.struck(zombie, 20F, 0F, 0F, true,
					centre.x - 0.15, centre.y + 0.05, centre.z);
		} catch (ReflectiveOperationException | LinkageError exception) {
			Cruor.LOGGER.info("Cruor mist test: no ragdoll to shoot ({})", exception.toString());
		}
	}

	private static void command(Minecraft mc, String command) {
		mc.f_91074_.f_108617_.m_246623_(command);
	}

	private static void shoot(Minecraft mc, String name) {
		// The callback only logs whatever message the screenshot call reports, so a failed capture
		// shows up in the log and not on screen.
		Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
				message -> Cruor.LOGGER.info("Cruor mist test: {}", message.getString()));
	}
}
