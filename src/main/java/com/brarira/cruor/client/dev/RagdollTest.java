/*
 * Runs a longer scripted client-side test of blood on blocks and on a ragdoll, armed by the
 * cruor.ragdolltest property. A tick counter, advanced once per END client tick while a world is
 * loaded, triggers fixed steps. It builds a yard with glass, a pane, a stone wall and a planted
 * grass patch, and lays hand-placed splatters, pools and seeded droplets. It hurts the zombie
 * three times with /damage, kills it, then strikes and severs its ragdoll. Along the way it
 * photographs each area and finally shoots it again after rain. `at`, the zombie's id and the
 * counter are shared between steps, so the order of ticks matters.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.sim.Splatter;
import com.brarira.cruor.client.sim.VoxelCollider;
import com.brarira.cruor.compat.ragdollified.Corpses;
import com.brarira.cruor.compat.ragdollified.Ragdolls;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Armed with {@code -Dcruor.ragdolltest}: hurts a zombie, kills it, strikes
 * and severs its ragdoll, and photographs the blood around a small test yard,
 * in the rain as well.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class RagdollTest {

	private RagdollTest() {
	}

	/**
	 * Presence alone counts: any value for -Dcruor.ragdolltest, even an empty one, arms the test.
	 * The value is fixed once the class has been initialised.
	 */
	private static final boolean ENABLED = System.getProperty("cruor.ragdolltest") != null;
	/**
	 * Advances only on ticks that pass both guards, so the schedule stops while no world is loaded
	 * or f_91080_ is set.
	 */
	private static int ticks;
	private static BlockPos at;
	// So the dead body can be shot once it's become a ragdoll.
	private static int zombie = -1;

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
		LocalPlayer player = mc.f_91074_;

		// Builds the yard around the player's block. It spans x-7..x+7 and z-1..z+13, with the
		// zombie at (x+0.5, y, z+3.5). The glass blocks sit at x+3 and x+4 on z+4, the pane column
		// at x+5 covers z+4..z+6, the stone wall covers x-4..x-2 on z+4, and the grass patch
		// covers x-7..x-4 and z+8..z+10.
		if (ticks == 20) {
			at = player.m_20183_();
			int x = at.m_123341_();
			int y = at.m_123342_();
			int z = at.m_123343_();

			ClientBlood.clear();
			command(mc, "time set midnight");
			command(mc, "effect give @s minecraft:night_vision infinite 0 true");
			command(mc, "gamerule doDaylightCycle false");
			command(mc, "gamerule doMobSpawning false");
			// Clear for now; the rain comes at the end
			command(mc, "weather clear");
			// Nothing but the player in the yard.
			command(mc, "kill @e[type=!minecraft:player]");

			// Clear the whole yard
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
					x - 7, y, z - 1, x + 7, y + 6, z + 13));
			// One floor across it
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
					x - 7, y - 1, z - 1, x + 7, y - 1, z + 13));

			// Glass to the south, behind the zombie, for blood on see-through
			// blocks.
			command(mc, String.format("setblock %d %d %d minecraft:glass", x + 3, y, z + 4));
			command(mc, String.format("setblock %d %d %d minecraft:red_stained_glass", x + 4, y, z + 4));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:glass_pane",
					x + 5, y, z + 4, x + 5, y, z + 6));

			// A stone wall on the other side.
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:stone",
					x - 4, y, z + 4, x - 2, y + 1, z + 4));

			// A patch of grass with plants, torches and snow on it.
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
					x - 7, y - 1, z + 8, x - 4, y - 1, z + 10));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:grass",
					x - 7, y, z + 8, x - 4, y, z + 8));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:poppy",
					x - 7, y, z + 9, x - 6, y, z + 9));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:torch",
					x - 5, y, z + 9, x - 4, y, z + 9));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:snow",
					x - 7, y, z + 10, x - 6, y, z + 10));
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:tall_grass[half=lower]",
					x - 5, y, z + 10, x - 5, y, z + 10));
			// A tall plant needs both halves, so the lower half is filled and the upper half is
			// set one block above it.
			command(mc, String.format("setblock %d %d %d minecraft:tall_grass[half=upper]",
					x - 5, y + 1, z + 10));

			// And a red glass wall at the patch's edge.
			command(mc, String.format("fill %d %d %d %d %d %d minecraft:red_stained_glass",
					x - 7, y, z + 7, x - 6, y + 1, z + 7));

			// NoAI keeps the zombie in place for the aimed hits and the photos, and
			// PersistenceRequired keeps it from despawning before the kill.
			command(mc, String.format(Locale.ROOT, "summon minecraft:zombie %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
					x + 0.5, y, z + 3.5));
		}
		if (ticks == 30) {
			// No GUI in the screenshots.
			mc.f_91066_.f_92062_ = true;

			// In front of the zombie, looking down at it.
			look(mc, 0.5, 0, 0.5, 0, 25);
		}
		// Lays blood directly through Splatter and the droplet simulation, with no hit involved.
		// This runs ten ticks after the build so the blocks it lands on are already in place.
		if (ticks == 40) {
			// Blood put down by hand: on the glass, the pane, the stone wall
			// and the grass patch.
			int x = at.m_123341_();
			int y = at.m_123342_();
			int z = at.m_123343_();
			ClientLevel level = mc.f_91073_;
			VoxelCollider voxels = ClientBlood.COLLIDER;
			Splatter splatter = ClientBlood.SPLATTER;

			// The two RGB colours are passed, unchanged, to every land, startPool and spawn call
			// in this step.
			int blood = 0x8A0303;
			int bloodShade = 0x3A0A06;

			for (int i = 0; i < 3; i++) {
				// z+4 is the north face of the blocks at z+4, which is the side facing the camera.
				// With i = 0..2 the marks step 0.25 across and 0.12 up: x+3.25, x+3.5, x+3.75 on
				// the clear glass and x+4.25..x+4.75 on the red glass.
				splatter.land(level, voxels, Direction.NORTH,
						x + 3.25 + i * 0.25, y + 0.45 + i * 0.12, z + 4, 0, -0.05F, 0.3F, 0.09F,
						blood, bloodShade, false, 1);
				splatter.land(level, voxels, Direction.NORTH,
						x + 4.25 + i * 0.25, y + 0.45 + i * 0.12, z + 4, 0, -0.05F, 0.3F, 0.09F,
						blood, bloodShade, false, 1);
				// Marks on the tops of the glass blocks, y+1.0, at x+3.3, x+3.9 and x+4.5.
				splatter.land(level, voxels, Direction.UP,
						x + 3.3 + i * 0.6, y + 1.0, z + 4.5, 0.05F, -0.4F, 0.0F, 0.09F,
						blood, bloodShade, false, 1);
				// A pane occupies only the middle of its block, and x+5+0.4375, that is 7/16, puts
				// these marks on the pane's west face. z+5.3, z+5.6 and z+5.9 fall within the pane
				// column's span.
				splatter.land(level, voxels, Direction.WEST,
						x + 5 + 0.4375, y + 0.4 + i * 0.15, z + 5.3 + i * 0.3, -0.3F, -0.05F, 0.0F, 0.09F,
						blood, bloodShade, false, 1);
			}

			// Pools just south of the two glass blocks, which end at z+5.
			splatter.startPool(level, voxels, x + 3.5, y, z + 5.6, 1.2F, blood, bloodShade);
			splatter.startPool(level, voxels, x + 4.5, y, z + 5.6, 1.2F, blood, bloodShade);

			// Droplets falling onto the grass patch, seeded so every run is
			// the same.
			RandomSource random = RandomSource.m_216335_(7L);
			for (int i = 0; i < 240; i++) {
				// The spawn area covers x-7..x-3 and z+8..z+11, the four-by-three footprint of the
				// grass patch, at y+1.6 to y+2.0 above it.
				double roofX = x - 7 + random.m_188500_() * 4;
				double roofZ = z + 8 + random.m_188500_() * 3;
				ClientBlood.DROPLETS.spawn(roofX, y + 1.6 + random.m_188500_() * 0.4, roofZ,
						(random.m_188501_() - 0.5F) * 0.1F, 0.05F, (random.m_188501_() - 0.5F) * 0.1F,
						0.02F + random.m_188501_() * 0.03F, blood, bloodShade, 1);
			}
			// And flying in sideways from the west, low over the patch
			for (int i = 0; i < 160; i++) {
				// These start at x-8.5, a block and a half past the yard's west edge at x-7, and
				// move +x at 0.35 to 0.55, low enough at y+0.15..y+0.85 to hit the plants.
				ClientBlood.DROPLETS.spawn(x - 8.5, y + 0.15 + random.m_188500_() * 0.7,
						z + 8 + random.m_188500_() * 3, 0.35F + random.m_188501_() * 0.2F, 0.02F,
						(random.m_188501_() - 0.5F) * 0.05F, 0.02F + random.m_188501_() * 0.03F,
						blood, bloodShade, 1);
			}

			// And some on the stone wall
			for (int i = 0; i < 4; i++) {
				// With i = 0..3 the marks run x-3.6, -3.2, -2.8, -2.4 along the stone wall's north
				// face, alternating between y+0.6 and y+1.1 because of i % 2.
				splatter.land(level, voxels, Direction.NORTH,
						x - 3.6 + i * 0.4, y + 0.6 + (i % 2) * 0.5, z + 4, 0, -0.05F, 0.3F, 0.09F,
						blood, bloodShade, false, 1);
			}

			// A bigger pool by the stone wall.
			splatter.startPool(level, voxels, x - 2.5, y, z + 5.5, 2.5F, blood, bloodShade);

		}
		if (ticks == 50) {
			// Find it for the strike that comes later
			for (Entity entity : mc.f_91073_.m_104735_()) {
				if (entity instanceof Zombie) {
					zombie = entity.m_19879_();
				}
			}
			Cruor.LOGGER.info("Cruor ragdoll test: zombie {}", zombie);
		}

		// Three hits through /damage, each aimed lower on the body.
		String target = "@e[type=minecraft:zombie,limit=1,sort=nearest]";
		// Each aim comes two ticks before its /damage, at 52, 64 and 76, so the player is already
		// turned when the hit is dealt by @s.
		if (ticks == 50) {
			aim(mc, 0.0, 1.75);
		}
		if (ticks == 62) {
			aim(mc, -0.2, 1.20);
		}
		if (ticks == 74) {
			aim(mc, 0.12, 0.45);
		}
		if (ticks == 52 || ticks == 64 || ticks == 76) {
			// Each of the three hits deals 4 damage with the arrow damage type.
			command(mc, "damage " + target + " 4 minecraft:arrow by @s");
		}
		if (ticks == 90) {
			look(mc, 0.5, 0, 0.5, 0, 25);
		}
		if (ticks == 117) {
			// Alive, before the kill.
			shoot(mc, "rt_alive.png");
		}
		if (ticks == 120) {
			// The kill is three ticks after the alive shot, and the ragdoll is photographed at
			// 200, sixty ticks after this tick 120 kill.
			command(mc, "kill " + target);
		}

		if (ticks == 180) {
			// Closer and steeper, over the body.
			look(mc, 0.5, 0.8, 1.2, 0, 38);
		}
		if (ticks == 200) {
			shoot(mc, "rt_ragdoll.png");
			log("ragdoll");
		}
		// Strike the ragdoll twice, then take an arm off.
		if (ticks == 210 || ticks == 230) {
			// Two strikes twenty ticks apart, and then the sever at 250, twenty ticks after the
			// second strike.
			strike();
		}
		if (ticks == 250) {
			sever();
		}

		if (ticks == 420) {
			// Photographed 170 and then 450 ticks after the sever, to show how the pools look over
			// time.
			shoot(mc, "rt_pools.png");
			log("pools");
		}
		if (ticks == 700) {
			shoot(mc, "rt_pools_late.png");
			log("pools late");
		}

		// The glass.
		if (ticks == 710) {
			look(mc, 4, 0.2, 1.8, 0, 25);
		}
		if (ticks == 720) {
			shoot(mc, "rt_glass.png");
		}

		// The stone wall.
		if (ticks == 730) {
			look(mc, -2.5, 0, 1.5, 0, 15);
		}
		if (ticks == 740) {
			shoot(mc, "rt_wall.png");
		}

		// The grass patch and its plants.
		if (ticks == 745) {
			look(mc, -5, 0.6, 6.4, 0, 35);
		}
		if (ticks == 755) {
			shoot(mc, "rt_plants.png");
		}
		// Then close up.
		if (ticks == 757) {
			look(mc, -5.5, 0.1, 7.4, 0, 30);
		}
		if (ticks == 759) {
			shoot(mc, "rt_plants_close.png");
		}
		// Leave, then see what the blood looks like afterwards.
		if (ticks == 761) {
			// The screenshot seven ticks later shows the patch after leave() has run.
			ClientBlood.leave();
		}
		if (ticks == 768) {
			shoot(mc, "rt_plants_reloaded.png");
		}

		// Rain on all of it at once.
		if (ticks == 772) {
			// The rain lasts from tick 772 until 1560, about 790 ticks, before the plants and the
			// wall are photographed again.
			command(mc, "weather rain");
		}
		if (ticks == 1560) {
			look(mc, -5, 0.6, 6.4, 0, 35);
		}
		if (ticks == 1565) {
			shoot(mc, "rt_rain_plants.png");
		}
		if (ticks == 1570) {
			look(mc, -2.5, 0, 1.5, 0, 15);
		}
		if (ticks == 1575) {
			shoot(mc, "rt_rain_wall.png");
		}

		if (ticks == 1580) {
			Cruor.LOGGER.info("Cruor ragdoll test done");
			// The last step. Nothing is scheduled after tick 1580.
			mc.m_91395_();
		}
	}

	// Stands at the start spot and aims at a point `side` blocks across and
	// `height` blocks up, 2.7 blocks ahead.
	private static void aim(Minecraft mc, double side, double height) {
		double dx = side;
		// This is the height of the target above the value returned by m_20192_.
		double up = height - mc.f_91074_.m_20192_();
		// Same convention as /tp: yaw 0 faces +z
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, 2.7));
		// The pitch is negated, so a target above the m_20192_ height gives a negative pitch,
		// looking up, and a target below it gives a positive pitch.
		float pitch = (float) -Math.toDegrees(Math.atan2(up, Math.sqrt(dx * dx + 2.7 * 2.7)));
		look(mc, 0.5, 0, 0.5, yaw, pitch);
	}

	// Cuts the left arm off through Ragdollified's amputation API, by
	// reflection so there's no compile-time link to it.
	private static void sever() {
		try {
			// If either class is missing, Class.forName throws ClassNotFoundException and the step
			// only logs a warning.
			Class<?> amputation = Class.forName("com.brarira.ragdollified.api.RagdollAmputationApi");
			Class<?> part = Class.forName("com.brarira.ragdollified.RagdollPart");
			// The raw cast lets Enum.valueOf accept a class that is only known at run time.
			Object left = Enum.valueOf((Class) part, "LEFT_ARM");
			Object loose = amputation.getMethod("severPart", int.class, part,
					Vec3.class, int.class)
					.invoke(null, zombie, left, new Vec3(0.5, 0.5, 0), 2400);
			Cruor.LOGGER.info("Cruor ragdoll test: severed limb {}", loose);
		} catch (ReflectiveOperationException exception) {
			Cruor.LOGGER.warn("Cruor ragdoll test couldn't sever: {}", exception.toString());
		}
	}

	private static void strike() {
		try {
			Vector3f centre = new Vector3f();
			// Unlike MistTest, there is no check for an id of -1 here, so whether torso finds
			// anything decides if the strike goes ahead.
			if (!Ragdolls.find().torso(zombie, centre,
					new Quaternionf())) {
				Cruor.LOGGER.info("Cruor ragdoll test: no torso to strike");
				return;
			}

			// Toward +z, from the camera's side of it.
			Corpses.struck(zombie, 0F, -2F, 12F, true,
					centre.x, centre.y + 0.1, centre.z - 0.15);
		} catch (ReflectiveOperationException exception) {
			Cruor.LOGGER.warn("Cruor ragdoll test couldn't strike: {}", exception.toString());
		}
	}

	private static void log(String stage) {
		Cruor.LOGGER.info("Cruor ragdoll test {}: {}", stage, ClientBlood.stats());
	}

	private static void look(Minecraft mc, double dx, double dy, double dz, float yaw, float pitch) {
		// All positions are offsets from `at`, so look depends on the tick 20 step having recorded
		// it.
		command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
				at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz, yaw, pitch));
	}

	private static void command(Minecraft mc, String command) {
		mc.f_91074_.f_108617_.m_246623_(command);
	}

	private static void shoot(Minecraft mc, String name) {
		// The callback only logs whatever message the screenshot call reports, so capture results
		// appear in the log.
		Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
				message -> Cruor.LOGGER.info("Cruor ragdoll test: {}", message.getString()));
	}
}
