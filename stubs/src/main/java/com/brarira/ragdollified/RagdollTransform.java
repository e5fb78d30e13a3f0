/* Stand-in for com.brarira.ragdollified's RagdollTransform: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where one part of a ragdoll is: its centre, its rotation and the half-size of its box. */
public final class RagdollTransform {
    public final Vector3f position;
    public final Quaternionf rotation;
    public final Vector3f halfExtents;

    public RagdollTransform(Vector3f position, Quaternionf rotation, Vector3f halfExtents) {
        this.position = position;
        this.rotation = rotation;
        this.halfExtents = halfExtents;
    }
}
