/* Stand-in for Forge's IForgeRegistry: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** Forge's view of a game registry. */
public interface IForgeRegistry<V> {
    boolean containsKey(ResourceLocation key);

    /** The entry with this id, or null (a defaulted registry's default for an unknown id). */
    V getValue(ResourceLocation key);
}
