/* Stand-in for Minecraft's TagKey: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A tag's key: the registry and the tag id. Equal by value. Which entries belong to a tag is
 * decided by the entry's own type (its {@code is(tag)} member).
 *
 * @param f_203867_ the registry the tag belongs to
 * @param f_203868_ the tag id
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]";
    }
}
