/* Stand-in for Minecraft's DamageType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A kind of damage: its key and the damage type tags it is in. */
public final class DamageType {
    private final ResourceKey<DamageType> key;
    private final Set<TagKey<DamageType>> tags;

    DamageType(ResourceKey<DamageType> key, Set<TagKey<DamageType>> tags) {
        this.key = key;
        this.tags = tags;
    }

    ResourceKey<DamageType> key() {
        return key;
    }

    /** Whether this type is in the tag. */
    boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return key.m_135782_().toString();
    }
}
