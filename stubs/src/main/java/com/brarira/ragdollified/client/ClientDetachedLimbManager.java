/* Stand-in for com.brarira.ragdollified's ClientDetachedLimbManager: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The loose limbs lying about; destroyed ones are dropped on the next tick. */
public final class ClientDetachedLimbManager {
    private static final List<ClientDetachedLimb> LIMBS = new ArrayList<>();

    private ClientDetachedLimbManager() {
    }

    public static Collection<ClientDetachedLimb> getAll() {
        return LIMBS;
    }

    /** A push on a loose limb; with no physics it does nothing. */
    public static void enqueueImpulse(int limbId, float dirX, float dirY, float dirZ,
            double attackerX, double attackerY, double attackerZ) {
    }

    // --- host hooks ---

    public static void add(ClientDetachedLimb limb) {
        LIMBS.add(limb);
    }

    static void tick(int ticks) {
        LIMBS.removeIf(ClientDetachedLimb::isDestroyed);
        for (ClientDetachedLimb limb : LIMBS) limb.tick(ticks);
    }
}
