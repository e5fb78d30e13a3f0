/* Stand-in for Minecraft's DefaultedRegistry: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core;

/** A registry that answers unknown ids with a default entry. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
