/* Stand-in for Minecraft's Registry: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** Entries by id, iterated in registration order. */
public interface Registry<T> extends Iterable<T> {
    /** The entry with the given id, or null (the default entry for a defaulted registry). */
    T m_7745_(ResourceLocation id);

    /** The id of an entry, or null when it is not registered. */
    ResourceLocation m_7981_(T value);

    boolean m_7804_(ResourceLocation id);

    /** Registers {@code value} under {@code id}; host hook for the entry classes' static initializers. */
    static <V, T extends V> T m_122961_(Registry<V> registry, ResourceLocation id, T value) {
        ((DefaultedMappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
