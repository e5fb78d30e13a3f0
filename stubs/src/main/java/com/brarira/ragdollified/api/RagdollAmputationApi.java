/* Stand-in for com.brarira.ragdollified's RagdollAmputationApi: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.api;

import com.brarira.ragdollified.RagdollPart;
import com.brarira.ragdollified.client.ClientDetachedLimb;
import com.brarira.ragdollified.client.ClientDetachedLimbManager;
import com.brarira.ragdollified.client.ClientRagdoll;
import com.brarira.ragdollified.client.ClientRagdollManager;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Parts cut off ragdolls. */
public final class RagdollAmputationApi {
    private RagdollAmputationApi() {
    }

    public static Set<RagdollPart> getSeveredParts(int entityId) {
        ClientRagdoll ragdoll = ClientRagdollManager.get(entityId);
        Set<RagdollPart> severed = EnumSet.noneOf(RagdollPart.class);
        if (ragdoll != null) {
            for (RagdollPart part : RagdollPart.values()) if (ragdoll.pose()[part.ordinal()] == null) severed.add(part);
        }
        return severed;
    }

    /** Cuts a part off a ragdoll; it lies on as a loose limb for {@code lifetime} ticks. Null when there is nothing to cut. */
    public static ClientDetachedLimb severPart(int entityId, RagdollPart part, Vec3 impulse, int lifetime) {
        ClientRagdoll ragdoll = ClientRagdollManager.get(entityId);
        if (ragdoll == null || part == RagdollPart.TORSO || ragdoll.pose()[part.ordinal()] == null) return null;
        ClientDetachedLimb limb = new ClientDetachedLimb(entityId, part, ragdoll.pose()[part.ordinal()], lifetime);
        ragdoll.pose()[part.ordinal()] = null;
        ClientDetachedLimbManager.add(limb);
        return limb;
    }
}
