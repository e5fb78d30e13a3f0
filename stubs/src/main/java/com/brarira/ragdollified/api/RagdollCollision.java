/* Stand-in for com.brarira.ragdollified's RagdollCollision: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.api;

import net.minecraft.world.phys.Vec3;

/** A ragdoll striking a surface. */
public record RagdollCollision(int entityId, Vec3 position, Vec3 normal, double impactSpeed) {
}
