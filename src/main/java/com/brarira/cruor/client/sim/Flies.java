/*
 * Flies over bodies that have lain dead a while. Every tick the caller reports each such body with
 * how long it has lain, when flies are due and the boxes of its parts; tick then grows or thins a
 * swarm over each body reported since the last tick, one fly at a time, moves every fly about a
 * point above one of the parts, lets some land on a body at rest, scatters those the camera comes
 * near, and lets the swarm of a body no longer reported fly off.
 */
package com.brarira.cruor.client.sim;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Swarms of flies over old bodies, one per body id. */
public final class Flies {
    private static final int MAX_PARTS = 10;
    /** Most flies over one body, and most bodies with flies. */
    private static final int MAX_FLIES = 12, MAX_SWARMS = 32;
    /** Ticks from the first fly to a full swarm. */
    private static final int GATHER = 600;
    /** How high above a part's top the flies circle. */
    private static final float HOVER = 0.35f;
    /** Flies closer to the camera than this scatter. */
    private static final double SCATTER = 1.5;

    private static final class Fly {
        double x, y, z;
        float vx, vy, vz;
        /** The part it circles, and ticks left sitting on it; 0 while it flies. */
        int part, rest;
    }

    private static final class Swarm {
        final List<Fly> flies = new ArrayList<>();
        /** The top of each part's box (three floats each); NaN for a part without a position. */
        final float[] tops = new float[MAX_PARTS * 3];
        int parts;
        /** Flies the body draws now. */
        int want;
        boolean settled;
        /** Reported since the last tick. */
        boolean reported;
    }

    private final Int2ObjectMap<Swarm> swarms = new Int2ObjectOpenHashMap<>();
    private final RandomSource random = RandomSource.m_216327_();

    public void clear() {
        swarms.clear();
    }

    /** Whether the body has flies, or is still sending its last ones away. */
    public boolean has(int id) {
        return swarms.containsKey(id);
    }

    /**
     * A body dead {@code ticks} ticks, with flies due at {@code delay}: its swarm starts a second
     * before that and is full {@link #GATHER} ticks later. Each part is a box: its centre, its
     * rotation (a unit quaternion) and its half-size.
     */
    public void report(int id, int ticks, int delay, boolean settled, int parts,
                       float[] positions, float[] rotations, float[] halves) {
        Swarm swarm = swarms.get(id);
        if (swarm == null) {
            if (swarms.size() >= MAX_SWARMS) return;
            swarm = new Swarm();
            swarms.put(id, swarm);
        }
        // For example, with delay 1200 the first fly is wanted at 1180 and the twelfth at 1730.
        swarm.want = ticks < delay - 20 ? 0 : Math.min(MAX_FLIES, 1 + (ticks - delay + 20) * MAX_FLIES / GATHER);
        swarm.settled = settled;
        swarm.reported = true;
        swarm.parts = Math.min(parts, MAX_PARTS);
        for (int i = 0; i < swarm.parts; i++) {
            float qx = rotations[i * 4], qy = rotations[i * 4 + 1], qz = rotations[i * 4 + 2], qw = rotations[i * 4 + 3];
            // The box's reach along world up: the up row of its rotation matrix against its half-size.
            float up = Math.abs(2f * (qx * qy + qw * qz)) * halves[i * 3]
                    + Math.abs(1f - 2f * (qx * qx + qz * qz)) * halves[i * 3 + 1]
                    + Math.abs(2f * (qy * qz - qw * qx)) * halves[i * 3 + 2];
            swarm.tops[i * 3] = positions[i * 3];
            swarm.tops[i * 3 + 1] = positions[i * 3 + 1] + up;
            swarm.tops[i * 3 + 2] = positions[i * 3 + 2];
        }
    }

    public void tick(Level level, Vec3 camera) {
        for (var it = swarms.values().iterator(); it.hasNext(); ) {
            Swarm swarm = it.next();
            // A body that went unreported has gone or lost its claim: its flies leave.
            if (!swarm.reported) swarm.want = 0;
            swarm.reported = false;
            // One fly comes about every half second and one leaves about every quarter.
            if (swarm.flies.size() < swarm.want && random.m_188503_(10) == 0) {
                int part = pick(swarm);
                if (part >= 0) {
                    Fly fly = new Fly();
                    fly.part = part;
                    fly.x = swarm.tops[part * 3] + (random.m_188501_() - 0.5f) * 2f;
                    fly.y = swarm.tops[part * 3 + 1] + 0.5f + random.m_188501_();
                    fly.z = swarm.tops[part * 3 + 2] + (random.m_188501_() - 0.5f) * 2f;
                    swarm.flies.add(fly);
                }
            } else if (swarm.flies.size() > swarm.want && random.m_188503_(5) == 0) {
                swarm.flies.remove(swarm.flies.size() - 1);
            }
            if (swarm.flies.isEmpty() && swarm.want == 0) {
                it.remove();
                continue;
            }
            for (Fly fly : swarm.flies) move(level, swarm, fly, camera);
        }
    }

    /** A random part with a position, or -1. */
    private int pick(Swarm swarm) {
        if (swarm.parts == 0) return -1;
        int part = random.m_188503_(swarm.parts);
        for (int i = 0; i < swarm.parts; i++, part = (part + 1) % swarm.parts) {
            if (!Float.isNaN(swarm.tops[part * 3])) return part;
        }
        return -1;
    }

    private void move(Level level, Swarm swarm, Fly fly, Vec3 camera) {
        double cx = fly.x - camera.f_82479_, cy = fly.y - camera.f_82480_, cz = fly.z - camera.f_82481_;
        double near = cx * cx + cy * cy + cz * cz;
        if (near < SCATTER * SCATTER) {
            // Off, away from the camera and up.
            float away = 0.25f / (float) Math.sqrt(Math.max(near, 1.0e-4));
            fly.vx = (float) cx * away;
            fly.vy = Math.abs((float) cy * away) + 0.05f;
            fly.vz = (float) cz * away;
            fly.rest = 0;
        } else if (fly.rest > 0) {
            // Sitting on the body; now and then it takes off for another part.
            if (--fly.rest == 0) fly.part = Math.max(0, pick(swarm));
            return;
        } else {
            int part = fly.part >= swarm.parts || Float.isNaN(swarm.tops[fly.part * 3]) ? pick(swarm) : fly.part;
            if (part < 0) return;
            fly.part = part;
            float tx = swarm.tops[part * 3], ty = swarm.tops[part * 3 + 1], tz = swarm.tops[part * 3 + 2];
            // A darting buzz: the old heading kept in part, a jolt, and a pull back over the part.
            fly.vx = fly.vx * 0.75f + (float) (tx - fly.x) * 0.03f + (float) random.m_188583_() * 0.04f;
            fly.vy = fly.vy * 0.75f + (float) (ty + HOVER - fly.y) * 0.03f + (float) random.m_188583_() * 0.03f;
            fly.vz = fly.vz * 0.75f + (float) (tz - fly.z) * 0.03f + (float) random.m_188583_() * 0.04f;
            // On a body at rest, a fly low over its part now and then lands on it.
            if (swarm.settled && fly.y - ty < HOVER && random.m_188503_(30) == 0) {
                fly.x += (random.m_188501_() - 0.5f) * 0.2f;
                fly.y = ty;
                fly.z += (random.m_188501_() - 0.5f) * 0.2f;
                fly.vx = fly.vy = fly.vz = 0;
                fly.rest = 20 + random.m_188503_(80);
                return;
            }
        }
        double nx = fly.x + fly.vx, ny = fly.y + fly.vy, nz = fly.z + fly.vz;
        // A fly never enters a block: it turns back and rises instead.
        if (!level.m_8055_(BlockPos.m_274561_(nx, ny, nz)).m_60795_()) {
            fly.vx = -fly.vx;
            fly.vy = Math.abs(fly.vy);
            fly.vz = -fly.vz;
            return;
        }
        fly.x = nx;
        fly.y = ny;
        fly.z = nz;
    }

    /** One line for the debug screen. */
    public String stats() {
        int flies = 0;
        for (Swarm swarm : swarms.values()) flies += swarm.flies.size();
        return String.format("%d flies over %d bodies", flies, swarms.size());
    }
}
