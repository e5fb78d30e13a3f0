/* Stand-in for Minecraft's Fluid: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** A kind of fluid (empty, water, lava); it lists the fluid tags it belongs to. */
public class Fluid {
    private final String id;
    private final Set<TagKey<Fluid>> tags;

    /** Host hook: a fluid named {@code id} in the given tags. */
    @SafeVarargs
    public Fluid(String id, TagKey<Fluid>... tags) {
        this.id = id;
        this.tags = Set.of(tags);
    }

    /** Whether this fluid is in the tag. */
    boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
