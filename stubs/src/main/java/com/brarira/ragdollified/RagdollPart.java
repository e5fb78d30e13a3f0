/* Stand-in for com.brarira.ragdollified's RagdollPart: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified;

/** A ragdoll's parts, in the order its pose lists them. */
public enum RagdollPart {
    TORSO, HEAD, LEFT_LEG, RIGHT_LEG, LEFT_ARM, RIGHT_ARM
}
