/*
 * Runs a scripted corpse test on the client, one step per tick, only when the cruor.corpsetest
 * property is set; every step fires on an exact value of the static tick counter. It builds a room
 * with a zombie that has no AI, wounds it three times and counts drips inside its box, then kills
 * it and counts drops inside the ragdoll. Next it drags the ragdoll east by the left leg across a
 * pool, then switches to the smooth style and drags it west by the head across a fresh pool. Drags
 * go through another mod's API, found by reflection; the live handle stays in drag from beginDrag
 * until endDrag. Screenshots and log lines mark each stage, and the saved style is restored at the
 * end.
 */
package com.brarira.cruor.client.dev;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.compat.ragdollified.Drags;
import com.brarira.cruor.compat.ragdollified.Ragdolls;
import com.brarira.cruor.hit.DamageCategory;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scripted corpse test: wounds a standing zombie, kills it, then drags its ragdoll across a fresh
 * pool in each stain look. Every check logs the numbers it read, and screenshots are taken along
 * the way.
 *
 * <p>Gated on {@code -Dcruor.corpsetest}.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class CorpseTest {
    /**
     * Read once when the class loads; any value turns the test on.
     */
    private static final boolean ENABLED = System.getProperty("cruor.corpsetest") != null;

    /**
     * The first drag starts at tick 330 and moves for 110 ticks; the second drag and the final
     * steps are timed from these two values.
     */
    private static final int DRAG_START = 330;
    private static final int DRAG_TICKS = 110;

    private static int ticks;
    private static BlockPos at;
    /**
     * Entity id of the zombie, found at tick 50; -1 means none was found, which turns off both the
     * ragdoll counting and the body lookups.
     */
    private static int zombie = -1;

    /**
     * Each Most field holds the peak count seen in one tick, and each Total field is the sum over
     * every tick of its phase.
     */
    private static int aliveMost;
    private static int aliveTotal;
    private static int deadMost;
    private static int deadTotal;
    private static int dragMost;
    private static int dragTotal;

    /**
     * The handle returned by the other mod's beginDrag, held as an Object because that type is
     * reached only through reflection; null when no drag is active.
     */
    private static Object drag;
    private static Vec3 dragFrom;
    private static StainSprites.Style original;

    private CorpseTest() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        // The counter advances only past both guards, so a pause stalls the whole schedule instead
        // of skipping steps.
        ticks++;

        // The blood state is cleared before the room is built so that counts and screenshots start
        // from nothing.
        if (ticks == 20) {
            at = mc.f_91074_.m_20183_();
            int x = at.m_123341_();
            int y = at.m_123342_();
            int z = at.m_123343_();
            ClientBlood.clear();
            mc.f_91066_.f_92062_ = true;
            command(mc, "time set midnight");
            command(mc, "effect give @s minecraft:night_vision infinite 0 true");
            command(mc, "gamerule doDaylightCycle false");
            command(mc, "gamerule doMobSpawning false");
            command(mc, "weather clear");
            command(mc, "kill @e[type=!minecraft:player]");
            // Clear a room and floor it with smooth stone.
            command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
                    x - 6, y, z - 1, x + 10, y + 6, z + 10));
            // The floor is one block below the recorded position, across the same x and z span as
            // the cleared room.
            command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:smooth_stone",
                    x - 6, y - 1, z - 1, x + 10, y - 1, z + 10));
            // A still zombie three blocks south, turned to face the player.
            command(mc, String.format(Locale.ROOT,
                    "summon minecraft:zombie %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
                    x + 0.5, y, z + 3.5));
            command(mc, "gamemode spectator");
        }
        // Every later step reads at, so nothing runs before the setup tick has recorded it.
        if (at == null) return;
        int x = at.m_123341_();
        int y = at.m_123342_();
        int z = at.m_123343_();

        // Find the summoned zombie.
        if (ticks == 50) {
            // When more than one zombie is loaded, the last one iterated is kept.
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof Zombie) zombie = entity.m_19879_();
            }
            Cruor.LOGGER.info("Cruor corpse test: zombie {}", zombie);
        }
        // This is null once the id no longer resolves to a LivingEntity or the check on it fails,
        // so the alive-phase block stops running after the kill at tick 165.
        LivingEntity living = zombie >= 0 && mc.f_91073_.m_6815_(zombie) instanceof LivingEntity l
                && l.m_6084_() ? l : null;

        // Wound the live zombie three times and count the drips inside its box.
        if (living != null) {
            double cx = living.m_20185_();
            double cy = living.m_20186_();
            double cz = living.m_20189_();
            // The three wounds land on ticks 55, 60 and 65 at three different points and
            // directions on the body.
            if (ticks == 55) {
                wound(mc, living, new Vec3(cx, cy + living.m_20206_() - 0.02, cz),
                        new Vec3(0, -1, 0));
            }
            if (ticks == 60) {
                wound(mc, living, new Vec3(cx, cy + 1.3, cz - 0.15), new Vec3(0, 0, 1));
            }
            if (ticks == 65) {
                wound(mc, living, new Vec3(cx - 0.32, cy + 1.42, cz), new Vec3(0, -1, 0));
            }
            if (ticks > 55 && ticks < 165) {
                // The box is shrunk by 0.02 and its floor raised by 0.1 so that drips resting at
                // the feet or on the edges are not counted as inside.
                AABB box = living.m_20191_().deflate(0.02);
                int inside = ClientBlood.DROPLETS.dripsIn(box.f_82288_, box.f_82289_ + 0.1, box.f_82290_,
                        box.f_82291_, box.f_82292_, box.f_82293_);
                aliveMost = Math.max(aliveMost, inside);
                aliveTotal += inside;
            }
        }
        if (ticks == 110) {
            look(mc, 3.2, 0.3, 3.5, 90, 8);
        }
        if (ticks == 125) {
            shoot(mc, "ct_alive_side.png");
        }
        if (ticks == 150) {
            shoot(mc, "ct_alive_side_late.png");
        }
        if (ticks == 164) {
            Cruor.LOGGER.info(String.format(Locale.ROOT,
                    "Cruor corpse test alive: drips inside the body at most %d at once, %d drop-ticks; %s",
                    aliveMost, aliveTotal, ClientBlood.stats()));
        }

        // The kill turns the zombie into a ragdoll; its id is kept in zombie for the ragdoll
        // lookups after this.
        if (ticks == 165) {
            command(mc, "kill @e[type=minecraft:zombie]");
        }

        // Count the drops inside the ragdoll, before and during the drag.
        if (ticks > 165 && zombie >= 0) {
            // Ticks 166 to 329 add to the dead counts, and every tick from 330 to the end adds to
            // the drag counts, including the smooth pass.
            int inside = ClientBlood.DROPLETS.insideBodies(0.05F);
            if (ticks < DRAG_START) {
                deadMost = Math.max(deadMost, inside);
                deadTotal += inside;
            } else {
                dragMost = Math.max(dragMost, inside);
                dragTotal += inside;
            }
        }
        if (ticks == 172) {
            shoot(mc, "ct_death.png");
        }
        if (ticks == 180) {
            shoot(mc, "ct_death_fallen.png");
        }
        if (ticks == 260) {
            shoot(mc, "ct_settled_side.png");
        }
        if (ticks == 265) {
            look(mc, 0.5, 4.5, 3.5, 0, 90);
        }
        if (ticks == 280) {
            shoot(mc, "ct_settled_top.png");
            Cruor.LOGGER.info(String.format(Locale.ROOT,
                    "Cruor corpse test dead: drops inside the ragdoll at most %d at once, %d drop-ticks; %d run off it; %d boxes; %s",
                    deadMost, deadTotal, ClientBlood.DROPLETS.shields().deflected,
                    ClientBlood.DROPLETS.shields().count(), ClientBlood.stats()));
        }

        // A pool for the drag to cross.
        if (ticks == 300) {
            // The pool sits 2.5 blocks east of the recorded position, in the zombie's row, so the
            // eastward drag crosses it.
            ClientBlood.SPLATTER.startPool(mc.f_91073_, ClientBlood.COLLIDER,
                    x + 2.5, y, z + 3.5, 2F, 0x8A0303, 0x3A0A06);
        }
        if (ticks == 310) {
            look(mc, 3.5, 6.0, 3.5, 0, 90);
        }
        if (ticks == 325) {
            shoot(mc, "ct_drag_before.png");
        }

        // Drag by the left leg, east along the floor.
        if (ticks == DRAG_START) {
            // Box 2 stands for the left leg here, so beginDrag needs at least three boxes.
            beginDrag("LEFT_LEG", 2);
        }
        if (drag != null && ticks > DRAG_START && ticks <= DRAG_START + DRAG_TICKS) {
            // The target moves 0.055 blocks east per tick: after 110 ticks it is 6.05 blocks from
            // dragFrom.
            moveDrag(dragFrom.m_82520_((ticks - DRAG_START) * 0.055, 0, 0));
        }
        if (ticks == 380) {
            shoot(mc, "ct_drag_mid.png");
        }
        // Tick 445; the five ticks after the last move let the body settle before the drag is
        // released.
        if (ticks == DRAG_START + DRAG_TICKS + 5) {
            endDrag();
            shoot(mc, "ct_drag_after.png");
        }
        if (ticks == DRAG_START + DRAG_TICKS + 10) {
            look(mc, 3.5, 1.4, 0.2, 0, 32);
        }
        if (ticks == DRAG_START + DRAG_TICKS + 25) {
            shoot(mc, "ct_drag_after_low.png");
            Cruor.LOGGER.info(String.format(Locale.ROOT,
                    "Cruor corpse test drag: %d smears laid; drops inside the ragdoll at most %d at once, %d drop-ticks; %s",
                    Drags.laid, dragMost, dragTotal, ClientBlood.stats()));
        }

        // The same drag in the smooth look, by the head and back west, over a fresh pool.
        int back = DRAG_START + DRAG_TICKS + 30;
        // back is tick 470; the blood is cleared so the smooth drag shows only its own smears.
        if (ticks == back) {
            original = CruorClientConfig.STYLE.get();
            CruorClientConfig.STYLE.set(StainSprites.Style.SMOOTH);
            ClientBlood.clear();
            look(mc, 3.5, 6.0, 3.5, 0, 90);
        }
        if (ticks == back + 10) {
            float[] body = body();
            if (body != null) {
                // The new pool is 2.2 blocks west of the first box center, in the path of the
                // westward drag. With no body found, no pool is laid.
                ClientBlood.SPLATTER.startPool(mc.f_91073_, ClientBlood.COLLIDER,
                        body[0] - 2.2, y, body[2], 2F, 0x8A0303, 0x3A0A06);
            }
        }
        if (ticks == back + 25) {
            beginDrag("HEAD", 1);
        }
        if (drag != null && ticks > back + 25 && ticks <= back + 25 + DRAG_TICKS) {
            // Mirrors the first drag: 0.055 blocks per tick, now west, with moves on ticks 496 to
            // 605.
            moveDrag(dragFrom.m_82520_(-(ticks - back - 25) * 0.055, 0, 0));
        }
        // end is tick 605; the last steps fall on 610, 615, 630, 635, 645 and 650.
        int end = back + 25 + DRAG_TICKS;
        if (ticks == end + 5) {
            endDrag();
            shoot(mc, "ct_smooth_drag_after.png");
        }
        if (ticks == end + 10) {
            look(mc, 3.5, 1.4, 0.2, 0, 32);
        }
        if (ticks == end + 25) {
            shoot(mc, "ct_smooth_drag_after_low.png");
        }
        // Look down at the body to see the coat of blood on it.
        if (ticks == end + 30) {
            float[] body = body();
            if (body != null) {
                // Body coordinates are absolute, and look takes offsets, so at is subtracted; the
                // camera sits 0.9 above the first box center and 1.1 toward -z, pitched 40 degrees
                // down.
                look(mc, body[0] - at.m_123341_(), body[1] + 0.9 - at.m_123342_(),
                        body[2] - 1.1 - at.m_123343_(), 0, 40);
            }
        }
        if (ticks == end + 40) {
            shoot(mc, "ct_body_coat.png");
        }
        // Tick 650 restores the style saved at tick 470 and logs the totals.
        if (ticks == end + 45) {
            CruorClientConfig.STYLE.set(original);
            Cruor.LOGGER.info(String.format(Locale.ROOT,
                    "Cruor corpse test done: %d smears laid in all, %d coats on the body; %s",
                    Drags.laid, Drags.coats, ClientBlood.stats()));
            mc.m_91395_();
        }
    }

    /**
     * Box centers of the zombie's ragdoll, three floats per box, or null when there is no ragdoll.
     */
    private static float[] body() {
        // Sized for up to ten boxes: three floats per center and half-size, four per rotation.
        float[] centers = new float[30];
        float[] rotations = new float[40];
        float[] halves = new float[30];
        try {
            // Only the centers are returned; the rotations and half-sizes are filled but not used.
            return Ragdolls.find().boxes(zombie, centers, rotations, halves) > 0 ? centers : null;
        } catch (ReflectiveOperationException e) {
            Cruor.LOGGER.warn("Cruor corpse test couldn't find the body: {}", e.toString());
            return null;
        }
    }

    private static void wound(Minecraft mc, LivingEntity living, Vec3 impact, Vec3 direction) {
        // The last argument changes with the tick: 1705, 1860 and 2015 for the three wounds.
        ClientBlood.hit(living, mc.f_91074_, impact, direction, 4F, 0F,
                DamageCategory.SHARP, false, ticks * 31);
    }

    /** Grips the given ragdoll part and starts a drag from where its box lies. */
    private static void beginDrag(String part, int box) {
        try {
            float[] centers = new float[30];
            float[] rotations = new float[40];
            float[] halves = new float[30];
            int boxes = Ragdolls.find().boxes(zombie, centers, rotations, halves);
            // Box index 2 is read below, so fewer than three boxes would read past the filled
            // entries.
            if (boxes < 3) {
                Cruor.LOGGER.info("Cruor corpse test: no ragdoll to drag ({} parts)", boxes);
                return;
            }
            // The grip uses the box's x and z, but its height is fixed 0.4 above the recorded
            // position, not taken from the box.
            dragFrom = new Vec3(centers[box * 3], at.m_123342_() + 0.4, centers[box * 3 + 2]);
            // The drag API is reached only through reflection, so a missing class or method ends
            // up in the catch below and is logged instead of thrown.
            Class<?> api = Class.forName("com.brarira.ragdollified.api.RagdollifiedApi");
            Class<?> partClass = Class.forName("com.brarira.ragdollified.RagdollPart");
            Object held = Enum.valueOf(partClass.asSubclass(Enum.class), part);
            Optional<?> started = (Optional<?>) api
                    .getMethod("beginDrag", int.class, partClass, Vec3.class)
                    .invoke(null, zombie, held, dragFrom);
            // An empty Optional means the drag was refused; drag stays null, and the move steps
            // are skipped.
            drag = started.orElse(null);
            Cruor.LOGGER.info("Cruor corpse test: dragging from {} ({})", dragFrom,
                    drag != null ? "started" : "refused");
        } catch (ReflectiveOperationException e) {
            Cruor.LOGGER.warn("Cruor corpse test couldn't drag: {}", e.toString());
        }
    }

    /**
     * Callers check that drag is not null before calling this.
     */
    private static void moveDrag(Vec3 target) {
        try {
            drag.getClass().getMethod("moveTo", Vec3.class).invoke(drag, target);
        } catch (ReflectiveOperationException e) {
            Cruor.LOGGER.warn("Cruor corpse test couldn't move the drag: {}", e.toString());
            // Dropping the handle after a failure stops the later ticks from retrying the same
            // call.
            drag = null;
        }
    }

    /**
     * Also called when no drag started, so it returns at once on null.
     */
    private static void endDrag() {
        if (drag == null) return;
        try {
            drag.getClass().getMethod("close").invoke(drag);
        } catch (ReflectiveOperationException e) {
            Cruor.LOGGER.warn("Cruor corpse test couldn't end the drag: {}", e.toString());
        }
        // The handle is cleared even when close fails, so no later tick uses it.
        drag = null;
    }

    /**
     * Takes offsets from the recorded position; yaw and pitch are written with one decimal.
     */
    private static void look(Minecraft mc, double dx, double dy, double dz, float yaw, float pitch) {
        command(mc, String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
                at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz, yaw, pitch));
    }

    /**
     * Each caller passes the command text without a leading slash.
     */
    private static void command(Minecraft mc, String command) {
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    /**
     * The callback sends the returned text to the mod log, so every screenshot leaves a log line.
     */
    private static void shoot(Minecraft mc, String name) {
        Screenshot.m_92295_(mc.f_91069_, name, mc.m_91385_(),
                message -> Cruor.LOGGER.info("Cruor corpse test: {}", message.getString()));
    }
}
