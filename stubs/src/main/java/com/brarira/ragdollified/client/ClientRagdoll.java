/* Stand-in for com.brarira.ragdollified's ClientRagdoll: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.client;

import com.brarira.ragdollified.RagdollPart;
import com.brarira.ragdollified.RagdollTransform;
import com.brarira.ragdollified.api.RagdollState;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A body lying where its mob died, its parts as boxes; it settles a second after it was last moved. */
public final class ClientRagdoll {
    /** Ticks a ragdoll lasts before it despawns. */
    public static final int LIFETIME = 6000;
    private static final int SETTLE_TICKS = 20;
    /** Each part's centre and half-size, in blocks for a mob 1.95 tall, lying on its back along its facing. */
    private static final float[][] LAYOUT = {
        {0, 0.125f, 0, 0.25f, 0.125f, 0.375f},
        {0, 0.25f, 0.625f, 0.25f, 0.25f, 0.25f},
        {0.125f, 0.125f, -0.75f, 0.125f, 0.125f, 0.375f},
        {-0.125f, 0.125f, -0.75f, 0.125f, 0.125f, 0.375f},
        {0.375f, 0.125f, 0, 0.125f, 0.125f, 0.375f},
        {-0.375f, 0.125f, 0, 0.125f, 0.125f, 0.375f},
    };

    private final String mobType;
    private final RagdollTransform[] pose = new RagdollTransform[RagdollPart.values().length];
    int age;
    private int still;

    ClientRagdoll(LivingEntity mob) {
        mobType = EntityType.m_20613_(mob.m_6095_()).toString();
        float scale = mob.m_20206_() / 1.95f;
        Quaternionf turn = new Quaternionf().rotationY((float) Math.toRadians(-mob.f_20883_));
        for (int i = 0; i < pose.length; i++) {
            float[] p = LAYOUT[i];
            Vector3f at = turn.transform(new Vector3f(p[0], p[1], p[2]).mul(scale))
                    .add((float) mob.m_20185_(), (float) mob.m_20186_(), (float) mob.m_20189_());
            pose[i] = new RagdollTransform(at, new Quaternionf(turn), new Vector3f(p[3], p[4], p[5]).mul(scale));
        }
    }

    public String getMobType() {
        return mobType;
    }

    public RagdollState state() {
        return new RagdollState(age, still >= SETTLE_TICKS, LIFETIME);
    }

    /** Parts in {@link RagdollPart} order, null where one was cut off. */
    public RagdollTransform[] pose() {
        return pose;
    }

    /** Slides every part across the floor. */
    public void move(float dx, float dz) {
        for (RagdollTransform part : pose) if (part != null) part.position.add(dx, 0, dz);
        still = 0;
    }

    void nudge() {
        still = 0;
    }

    void tick() {
        age++;
        still++;
    }
}
