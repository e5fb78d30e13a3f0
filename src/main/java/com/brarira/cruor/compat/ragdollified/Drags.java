package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.body.CorpseSkins;
import com.brarira.cruor.client.decal.Stain;
import com.brarira.cruor.client.sim.Splatter;
import com.brarira.cruor.client.sim.VoxelCollider;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * A corpse leaves blood on the ground by being dragged.
 *
 * <p>Follows the parts of each ragdoll from the boxes it reports. A part resting on a floor picks up blood from pools and splats under it, or from its own wounds, and lays smears behind it as it moves; blood taken from the floor also coats the body itself.
 */
public final class Drags {
    private static final int MAX_PARTS = 10;

    /** Horizontal movement per tick above which a part counts as dragged. */
    private static final float DRAGGED = 0.02F;
    /** How far below a part's lowest point a floor is still touching it. */
    private static final float TOUCHING = 0.12F;
    /** How far a part needs to have come since the last mark under it. */
    private static final float EVERY = 0.12F;
    /** Share of the load a part keeps after laying a smear. */
    private static final float KEEPS = 0.82F;
    /** The least load that still smears. */
    private static final float LEAST = 0.05F;
    /** Scale from a part's wetness to the load it carries, and the widest a smear gets. */
    private static final float TRAIL = 0.55F;
    /** Most smears laid per tick across all bodies. */
    private static final int MAX_SMEARS = 12;
    /** Coats per step of fading on the body; a part stops coating after twice this many. */
    private static final int COATED = 10;

    private final Corpses corpses;

    private static final class Body {
        /**
         * Indexed by part. A NaN lastX means no previous position, and a NaN markX means no mark
         * under that part; only the X arrays carry that flag.
         */
        final float[] lastX = new float[MAX_PARTS];
        final float[] lastZ = new float[MAX_PARTS];
        final float[] markX = new float[MAX_PARTS];
        final float[] markZ = new float[MAX_PARTS];
        final float[] load = new float[MAX_PARTS];
        final int[] color = new int[MAX_PARTS];
        final int[] dried = new int[MAX_PARTS];
        /** Whether the load came from the floor rather than from the body's own wounds. */
        final boolean[] floor = new boolean[MAX_PARTS];
        /** Smears laid by each part; every other one carrying floor blood also coats the body. */
        final int[] laid = new int[MAX_PARTS];
        /** Coats each part has put on its body. */
        final int[] coats = new int[MAX_PARTS];
        long seen;

        Body() {
            Arrays.fill(lastX, Float.NaN);
            Arrays.fill(markX, Float.NaN);
        }
    }

    private final Int2ObjectMap<Body> bodies = new Int2ObjectOpenHashMap<>();
    private long tick;
    private int smears;

    /**
     * Shared across all instances and only ever counted up here.
     */
    public static int laid;
    public static int coats;

    Drags(Corpses corpses) {
        this.corpses = corpses;
    }

    void begin(long time) {
        tick = time;
        smears = 0;
    }

    void part(ClientLevel level, int id, int i, float x, float y, float z, float lowest, float reachX, float reachZ) {
        // Parts past the tenth are ignored.
        if (i >= MAX_PARTS) {
            return;
        }
        Body body = bodies.get(id);
        if (body == null) {
            // At most 64 bodies are followed; others are skipped until end() frees room.
            if (bodies.size() >= 64) {
                return;
            }
            body = new Body();
            bodies.put(id, body);
        }
        // end() removes every body not stamped with the current tick.
        body.seen = tick;

        float px = body.lastX[i];
        float pz = body.lastZ[i];
        body.lastX[i] = x;
        body.lastZ[i] = z;
        // On first sight, only the position is recorded.
        if (Float.isNaN(px)) {
            return;
        }
        float dx = x - px;
        float dz = z - pz;
        // Horizontal only; height changes don't count as movement.
        float moved = (float) Math.sqrt(dx * dx + dz * dz);
        boolean dragged = moved > DRAGGED;

        // Smear width from the part's own box, across the direction it moved; a part that isn't moving uses its narrower side.
        float width = moved < 1.0e-4F
            ? 2 * Math.min(reachX, reachZ)
            : 2 * (Math.abs(dz) * reachX + Math.abs(dx) * reachZ) / moved;
        // Moving along x, the width is 2·reachZ. It is then scaled by 0.75 and clamped to
        // 0.06–0.55, so reachZ 0.3 gives 0.45.
        width = Math.max(0.06F, Math.min(width * 0.75F, TRAIL));

        // Looks for a floor just under the part's lowest point.
        VoxelCollider collider = ClientBlood.COLLIDER;
        // Sweeps from 0.25 above the lowest point down to TOUCHING below it. Anything but an
        // upward face clears the mark, so the trail restarts rather than smearing across the gap.
        int surface = collider.sweep(level, x, lowest + 0.25, z, x, lowest - TOUCHING, z);
        if (surface != 1 || collider.hitFace != Direction.UP) {
            body.markX[i] = Float.NaN;
            return;
        }
        double floor = collider.hitY;

        // A part takes blood from a pool under it, or from a fresh splat when it is being dragged.
        Splatter splatter = ClientBlood.SPLATTER;
        Stain wet = poolUnder(splatter.wetPools(), x, floor, z);
        // A pool gives a full load; a splat gives 0.6 and only while dragged. Pickup only raises
        // the load, never lowers it.
        float took = 1.0F;
        if (wet == null && dragged) {
            wet = splatter.wetSplat(x, floor, z, width * 0.5, LEAST);
            took = 0.6F;
        }
        if (wet != null && took > body.load[i]) {
            body.load[i] = took;
            body.color[i] = wet.color;
            body.dried[i] = wet.dried;
            body.floor[i] = true;
        }
        // What is still leaking out of the part takes over when it is more than what it carries.
        float bleeding = corpses.wet(id, i) * TRAIL;
        if (bleeding > body.load[i]) {
            BloodType blood = corpses.blood(id);
            if (blood != null) {
                body.load[i] = bleeding;
                body.color[i] = blood.color();
                body.dried[i] = blood.dried();
                body.floor[i] = false;
            }
        }

        // Without a previous mark, or when the part is neither dragged nor loaded, the mark simply
        // moves to here.
        if (!Float.isNaN(body.markX[i]) && (dragged || body.load[i] >= LEAST)) {
            float mx = x - body.markX[i];
            float mz = z - body.markZ[i];
            if (mx * mx + mz * mz < EVERY * EVERY) {
                // Returning keeps the old mark, so small steps add up until EVERY is reached.
                return;
            }
            // If the cap is hit or the load is too low, the mark still advances, leaving that
            // stretch bare.
            if (body.load[i] >= LEAST && smears < MAX_SMEARS) {
                smears++;
                laid++;
                // A load of 1.0 gives 0.85; a load of 0.05 gives 0.28.
                float strength = Math.min(0.9F, 0.25F + 0.6F * body.load[i]);
                splatter.smear(level, collider, body.markX[i], body.markZ[i], x, z, floor, width, body.color[i], body.dried[i], strength);
                // The post-increment coats on the 1st, 3rd, 5th… floor smear. The fade passed is
                // 0, 0.1, … up to 1.9, after which coating stops.
                if (body.floor[i] && body.laid[i]++ % 2 == 0 && body.coats[i] < COATED * 2) {
                    // Floor blood also goes onto the corpse itself, fading with each coat.
                    Integer owner = CorpseSkins.idOf(id);
                    // Coats go to the owner from CorpseSkins when there is one, otherwise to the
                    // ragdoll id.
                    ClientBlood.BODIES.coat(owner != null ? owner : id, new Vec3(x, floor, z), new Vec3(x - body.markX[i], 0, z - body.markZ[i]), body.load[i], body.coats[i] / (float) COATED, body.color[i], body.dried[i]);
                    body.coats[i]++;
                    coats++;
                }
                // Without a refill, a full load lays 16 smears before it falls under LEAST
                // (0.82^15 ≈ 0.051).
                body.load[i] *= KEEPS;
            }
        }
        body.markX[i] = x;
        body.markZ[i] = z;
    }

    void end() {
        bodies.int2ObjectEntrySet().removeIf(entry -> entry.getValue().seen != tick);
    }

    void clear() {
        bodies.clear();
    }

    private static Stain poolUnder(List<Stain> pools, double x, double y, double z) {
        for (Stain pool : pools) {
            // Dead pools and pools more than 0.2 away vertically are skipped.
            if (pool.isDead() || Math.abs(pool.y - y) > 0.2) {
                continue;
            }
            // Pools whose reach is under 0.1 are ignored; the first pool in list order that covers
            // the point wins.
            float reach = pool.level(ClientBlood.time()) * 0.8F;
            if (reach < 0.1F) {
                continue;
            }
            double dx = pool.x - x;
            double dz = pool.z - z;
            if (dx * dx + dz * dz < reach * reach) {
                return pool;
            }
        }
        return null;
    }
}
