/* Stand-in for com.brarira.ragdollified's RagdollifiedApi: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.api;

import com.brarira.ragdollified.RagdollPart;
import com.brarira.ragdollified.RagdollTransform;
import com.brarira.ragdollified.client.ClientRagdoll;
import com.brarira.ragdollified.client.ClientRagdollManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** The ragdolls there are, by the id of the entity each was made from. No physics: poses move only when dragged. */
public final class RagdollifiedApi {
    private static final Map<RagdollCollisionListener, Double> LISTENERS = new LinkedHashMap<>();

    private RagdollifiedApi() {
    }

    public static Set<Integer> getRagdollIds() {
        return Set.copyOf(ClientRagdollManager.all().keySet());
    }

    public static boolean hasRagdoll(int entityId) {
        return ClientRagdollManager.get(entityId) != null;
    }

    public static Optional<RagdollState> getState(int entityId) {
        return Optional.ofNullable(ClientRagdollManager.get(entityId)).map(ClientRagdoll::state);
    }

    /** Every part's transform in {@link RagdollPart} order; a severed part is null. */
    public static Optional<RagdollTransform[]> worldPose(int entityId) {
        return Optional.ofNullable(ClientRagdollManager.get(entityId)).map(ClientRagdoll::pose);
    }

    /** Listeners are held; with no physics here no ragdoll ever collides. */
    public static void addCollisionListener(RagdollCollisionListener listener, double minSpeed) {
        LISTENERS.put(listener, minSpeed);
    }

    public static boolean removeCollisionListener(RagdollCollisionListener listener) {
        return LISTENERS.remove(listener) != null;
    }

    /** Takes hold of a part; empty when there is no ragdoll or the part is gone. */
    public static Optional<Drag> beginDrag(int entityId, RagdollPart part, Vec3 from) {
        ClientRagdoll ragdoll = ClientRagdollManager.get(entityId);
        if (ragdoll == null || ragdoll.pose()[part.ordinal()] == null) return Optional.empty();
        return Optional.of(new Drag(ragdoll, from));
    }

    /** A held ragdoll: the whole body slides along the floor with the hand. */
    public static final class Drag implements AutoCloseable {
        private final ClientRagdoll ragdoll;
        private Vec3 at;

        Drag(ClientRagdoll ragdoll, Vec3 from) {
            this.ragdoll = ragdoll;
            this.at = from;
        }

        public void moveTo(Vec3 target) {
            ragdoll.move((float) (target.f_82479_ - at.f_82479_), (float) (target.f_82481_ - at.f_82481_));
            at = target;
        }

        @Override
        public void close() {
        }
    }
}
