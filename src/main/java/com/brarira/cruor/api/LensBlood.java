package com.brarira.cruor.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// Queue of blood splats on the local player's lens, drained by a renderer through take().
public final class LensBlood {
    // six float slots per splat: x, y, size, color, dried, amount
    public static final int X = 0;
    public static final int Y = 1;
    public static final int SIZE = 2;
    public static final int COLOR = 3;
    public static final int DRIED = 4;
    public static final int AMOUNT = 5;

    // how long a cover() call keeps the lens covered
    private static final long COVER_MILLIS = 250L;
    /**
     * When the queue is full, splat() drops the oldest entry to make room.
     */
    private static final int MAX_PENDING = 32;
    private static final double FACE = 0.5;
    // width of the area in front of the eye mapped onto the lens
    private static final double SPAN = 0.6;

    // splats waiting for take(), capped at MAX_PENDING
    private static final List<float[]> PENDING = new ArrayList<>();

    /**
     * Volatile because cover() and covered() read and write it without the lock that take() and
     * splat() hold.
     */
    private static volatile long coveredAt;

    private LensBlood() {}

    // marks the lens as covered for the next COVER_MILLIS
    public static void cover() {
        coveredAt = System.currentTimeMillis();
    }

    public static boolean covered() {
        // Zero means never covered. Wall-clock milliseconds are used, so the window also runs out
        // while the game is paused.
        return coveredAt != 0L && System.currentTimeMillis() - coveredAt < COVER_MILLIS;
    }

    // hands out and clears the pending splats
    public static synchronized List<float[]> take() {
        if (PENDING.isEmpty()) return List.of();
        // The caller gets a copy, so it can iterate while splat() keeps adding.
        List<float[]> out = new ArrayList<>(PENDING);
        PENDING.clear();
        return out;
    }

    public static synchronized void splat(float x, float y, float size, int color, int dried, float amount) {
        if (PENDING.size() >= MAX_PENDING) PENDING.remove(0);
        PENDING.add(new float[] { x, y, size, color, dried, amount });
    }

    // maps a drop flying at the local player's eye onto the lens while it is covered.
    // Returns false when the drop doesn't land on it.
    public static boolean drop(LivingEntity entity, Vec3 at, Vec3 velocity, float size, int color, int dried) {
        if (entity != Minecraft.m_91087_().f_91074_ || !covered()) return false;

        Vec3 eye = entity.m_146892_();
        Vec3 look = entity.m_20252_(1);
        Vec3 rel = at.m_82546_(eye);
        // Only drops within 0.5 blocks of the eye (0.25 squared) count. A drop may sit slightly
        // behind the eye plane, down to -0.05.
        if (rel.m_82556_() > 0.25) return false;
        if (rel.m_82526_(look) < -0.05) return false;
        // The drop must be moving toward the face, against the view direction.
        if (velocity.m_82526_(look) >= 0) return false;

        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product almost zero, so a fixed axis is used
        // instead.
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();

        // A drop 0.15 right of the eye maps to x = 0.5 + 0.15 / 0.6 = 0.75, and the result is
        // clamped to 0..1. Lens y grows downward, hence the minus.
        float x = (float) Math.min(1, Math.max(0, 0.5 + rel.m_82526_(right) / SPAN));
        float y = (float) Math.min(1, Math.max(0, 0.5 - rel.m_82526_(up) / SPAN));
        // Size 0.05 gives a splat of 0.04 + 0.08 = 0.12 and an amount of min(1, 0.55 + 0.3) =
        // 0.85.
        splat(x, y, 0.04f + size * 1.6f, color, dried, Math.min(1f, 0.55f + size * 6f));
        return true;
    }
}
