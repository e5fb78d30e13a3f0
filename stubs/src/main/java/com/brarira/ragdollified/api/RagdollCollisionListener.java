/* Stand-in for com.brarira.ragdollified's RagdollCollisionListener: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.api;

/** Told of ragdoll collisions at or above the speed it was added with. */
public interface RagdollCollisionListener {
    void onRagdollCollision(RagdollCollision collision);
}
