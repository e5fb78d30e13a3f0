/*
 * Feeds each ragdoll's part boxes to the impact shields every tick and hands each part's position
 * and extents to the drag tracker. Per ragdoll id, the part boxes are read into shared scratch
 * arrays and parts that have no position or are out of range are skipped. Each remaining box goes
 * to the shields, and its world-axis extents, worked out from its rotation, go to the drags. Both
 * shields and drags are begun before any part and drags end after the last; ending drops bodies
 * not reported that tick.
 */
package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.sim.BodyShields;
import com.brarira.cruor.compat.Compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** Hands Ragdollified's boxes to the impact shields each tick, and lets a body's parts smear as they are dragged. */
public final class BodyBoxes implements Compat.Ticker {
    private static final int MAX_PARTS = 10;

    private final Ragdolls ragdolls;
    private final BodyShields shields;
    private final Drags drags;

    /**
     * Scratch buffers reused for every body: three floats per part for position and half-size,
     * four for the rotation quaternion.
     */
    private final float[] positions = new float[MAX_PARTS * 3];
    private final float[] rotations = new float[MAX_PARTS * 4];
    private final float[] halves = new float[MAX_PARTS * 3];

    public BodyBoxes(Ragdolls ragdolls, BodyShields shields, Corpses corpses) {
        this.ragdolls = ragdolls;
        this.shields = shields;
        this.drags = new Drags(corpses);
    }

    @Override
    public void tick(ClientLevel level, long time) {
        shields.begin();
        drags.begin(time);
        double range = CruorClientConfig.RENDER_DISTANCE.get() + 4;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        for (int id : ragdolls.ids()) {
            int parts = ragdolls.boxes(id, positions, rotations, halves);
            for (int i = 0; i < parts; i++) {
                int p = i * 3;
                int r = i * 4;
                float x = positions[p];
                float y = positions[p + 1];
                float z = positions[p + 2];
                // A NaN x marks a part with no position; squared distance is compared, so a render
                // distance of 8 gives a cutoff of 12 blocks.
                if (Float.isNaN(x) || camera.m_82531_(x, y, z) > range * range) {
                    continue;
                }
                float qx = rotations[r];
                float qy = rotations[r + 1];
                float qz = rotations[r + 2];
                float qw = rotations[r + 3];
                float hx = halves[p];
                float hy = halves[p + 1];
                float hz = halves[p + 2];
                shields.add(id, x, y, z, qx, qy, qz, qw, hx, hy, hz);

                float xx = qx * qx, yy = qy * qy, zz = qz * qz;
                float xy = qx * qy, xz = qx * qz, yz = qy * qz;
                float wx = qw * qx, wy = qw * qy, wz = qw * qz;

                // Each term is a rotation-matrix entry's magnitude times a half-size, giving the
                // rotated box's half-extent along that world axis; with no rotation, down is hy,
                // acrossX hx, acrossZ hz.
                float down = Math.abs(2f * (xy + wz)) * hx + Math.abs(1f - 2f * (xx + zz)) * hy + Math.abs(2f * (yz - wx)) * hz;
                float acrossX = Math.abs(1f - 2f * (yy + zz)) * hx + Math.abs(2f * (xy - wz)) * hy + Math.abs(2f * (xz + wy)) * hz;
                float acrossZ = Math.abs(2f * (xz - wy)) * hx + Math.abs(2f * (yz + wx)) * hy + Math.abs(1f - 2f * (xx + yy)) * hz;

                drags.part(level, id, i, x, y, z, y - down, acrossX, acrossZ);
            }
        }
        drags.end();
    }

    @Override
    public void clear() {
        shields.begin();
        drags.clear();
    }
}
