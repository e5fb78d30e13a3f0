/* Stand-in for com.brarira.ragdollified's RagdollState: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.api;

/** A ragdoll's age, whether it has come to rest, and how long it lasts before it despawns. */
public record RagdollState(int ageTicks, boolean settled, int lifetimeTicks) {
}
