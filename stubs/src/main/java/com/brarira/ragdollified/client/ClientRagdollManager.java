/* Stand-in for com.brarira.ragdollified's ClientRagdollManager: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/** The client's ragdolls by entity id. The host makes one when a mob dies and ticks them. */
public final class ClientRagdollManager {
    private static final Map<Integer, ClientRagdoll> RAGDOLLS = new LinkedHashMap<>();

    private ClientRagdollManager() {
    }

    public static ClientRagdoll get(int entityId) {
        return RAGDOLLS.get(entityId);
    }

    /** A push on one part of a ragdoll; with no physics it only wakes the body. */
    public static void enqueueImpulse(int entityId, int partIndex, float dirX, float dirY, float dirZ,
            int ragdollRev, boolean severHint, double attackerX, double attackerY, double attackerZ) {
        ClientRagdoll ragdoll = RAGDOLLS.get(entityId);
        if (ragdoll != null) ragdoll.nudge();
    }

    // --- host hooks ---

    /** Every ragdoll, by entity id. */
    public static Map<Integer, ClientRagdoll> all() {
        return RAGDOLLS;
    }

    /** A mob died: its body becomes a ragdoll lying where it fell. */
    public static ClientRagdoll spawn(LivingEntity mob) {
        ClientRagdoll ragdoll = new ClientRagdoll(mob);
        RAGDOLLS.put(mob.m_19879_(), ragdoll);
        return ragdoll;
    }

    /** One tick: ragdolls age by {@code ticks} and despawn at the end of their lifetime; loose limbs age too. */
    public static void tick(int ticks) {
        for (ClientRagdoll ragdoll : RAGDOLLS.values()) for (int i = 0; i < ticks; i++) ragdoll.tick();
        RAGDOLLS.values().removeIf(ragdoll -> ragdoll.age >= ClientRagdoll.LIFETIME);
        ClientDetachedLimbManager.tick(ticks);
    }

    /** Drops every ragdoll and loose limb. */
    public static void clear() {
        RAGDOLLS.clear();
        ClientDetachedLimbManager.getAll().clear();
    }
}
