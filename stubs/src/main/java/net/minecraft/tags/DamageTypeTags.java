/* Stand-in for Minecraft's DamageTypeTags: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** The vanilla DamageType tag keys Cruor checks (which entries are in them is up to the entries' own types). */
public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "damage_type"));

    /** #minecraft:is_explosion */
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /** #minecraft:is_freezing */
    public static final TagKey<DamageType> f_268419_ = create("is_freezing");
    /** #minecraft:is_projectile */
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    /** #minecraft:is_fall */
    public static final TagKey<DamageType> f_268549_ = create("is_fall");
    /** #minecraft:is_drowning */
    public static final TagKey<DamageType> f_268581_ = create("is_drowning");
    /** #minecraft:is_lightning */
    public static final TagKey<DamageType> f_268725_ = create("is_lightning");
    /** #minecraft:is_fire */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", path));
    }
}
