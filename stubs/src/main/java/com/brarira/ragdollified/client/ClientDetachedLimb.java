/* Stand-in for com.brarira.ragdollified's ClientDetachedLimb: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.client;

import com.brarira.ragdollified.RagdollPart;
import com.brarira.ragdollified.RagdollTransform;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A part cut off a body, lying where it came off until its time is up. */
public final class ClientDetachedLimb {
    private static int nextId = 1;

    private final int limbId = nextId++;
    private final int sourceEntityId;
    private final RagdollPart part;
    private final Snapshot snapshot;
    private int left;

    public ClientDetachedLimb(int sourceEntityId, RagdollPart part, RagdollTransform at, int lifetime) {
        this.sourceEntityId = sourceEntityId;
        this.part = part;
        this.snapshot = new Snapshot(new Vector3f(at.position), new Quaternionf(at.rotation));
        this.left = lifetime;
    }

    /** Where the limb is now. */
    public static final class Snapshot {
        public final Vector3f position;
        public final Quaternionf rotation;

        Snapshot(Vector3f position, Quaternionf rotation) {
            this.position = position;
            this.rotation = rotation;
        }
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public int getSourceEntityId() {
        return sourceEntityId;
    }

    public RagdollPart getPart() {
        return part;
    }

    public int getLimbId() {
        return limbId;
    }

    public boolean isDestroyed() {
        return left <= 0;
    }

    void tick(int ticks) {
        left -= ticks;
    }
}
