/* Stand-in for com.brarira.ragdollifiedamp's ClientAmputationState: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollifiedamp.client;

import com.brarira.ragdollified.RagdollPart;

import java.util.HashMap;
import java.util.Map;

/** The parts living entities have lost, one bit per {@link RagdollPart} by its order. */
public final class ClientAmputationState {
    private static final Map<Integer, Integer> SEVERED = new HashMap<>();

    private ClientAmputationState() {
    }

    public static int severedMask(int entityId) {
        return SEVERED.getOrDefault(entityId, 0);
    }

    // --- host hooks ---

    /** A living entity loses a part. */
    public static void sever(int entityId, RagdollPart part) {
        SEVERED.merge(entityId, 1 << part.ordinal(), (a, b) -> a | b);
    }

    public static void clear() {
        SEVERED.clear();
    }
}
