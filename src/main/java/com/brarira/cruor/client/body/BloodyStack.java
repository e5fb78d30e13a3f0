package com.brarira.cruor.client.body;

/**
 * Blood carried by an item stack itself. ItemStackMixin adds it to every stack and hands it on to
 * the stack's copies; {@link GearBlood#replaced} hands it on when the cursor's stack is swapped.
 */
public interface BloodyStack {
    /** The blood this stack carries, or null. */
    Object cruor$blood();

    void cruor$setBlood(Object blood);
}
