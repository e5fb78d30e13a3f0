/* Stand-in for Minecraft's DamageTypes: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * The damage type keys, each with its tags. Cruor names some by their SRG names; what each is was
 * inferred from how Cruor sorts it (no blood, explosion, fall, piercing) and is noted beside it.
 * The plain names are host hooks for the start.
 */
public final class DamageTypes {
    private static final ResourceKey<Registry<DamageType>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "damage_type"));
    private static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();

    // Host hooks.
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    public static final ResourceKey<DamageType> ARROW = create("arrow", DamageTypeTags.f_268524_);
    public static final ResourceKey<DamageType> FALL = create("fall", DamageTypeTags.f_268549_);
    public static final ResourceKey<DamageType> EXPLOSION = create("explosion", DamageTypeTags.f_268415_);
    public static final ResourceKey<DamageType> IN_FIRE = create("in_fire", DamageTypeTags.f_268745_);

    // Named by Cruor as drawing no blood.
    /** Magic. */
    public static final ResourceKey<DamageType> f_268515_ = create("magic");
    /** Indirect magic. */
    public static final ResourceKey<DamageType> f_268530_ = create("indirect_magic");
    /** Wither. */
    public static final ResourceKey<DamageType> f_268493_ = create("wither");
    /** Starving. */
    public static final ResourceKey<DamageType> f_268441_ = create("starve");
    /** Suffocating in a wall. */
    public static final ResourceKey<DamageType> f_268612_ = create("in_wall");
    /** Cramming. */
    public static final ResourceKey<DamageType> f_268752_ = create("cramming");
    /** Falling out of the world. */
    public static final ResourceKey<DamageType> f_268724_ = create("fell_out_of_world");
    /** Dragon breath. */
    public static final ResourceKey<DamageType> f_268482_ = create("dragon_breath");
    /** Outside the world border. */
    public static final ResourceKey<DamageType> f_286979_ = create("outside_border");
    /** Generic kill (the kill command). */
    public static final ResourceKey<DamageType> f_286973_ = create("generic_kill");

    // Named by Cruor as an explosion.
    /** Sonic boom. */
    public static final ResourceKey<DamageType> f_268679_ = create("sonic_boom");

    // Named by Cruor as a fall.
    /** Flying into a wall. */
    public static final ResourceKey<DamageType> f_268576_ = create("fly_into_wall");

    // Named by Cruor as piercing.
    /** Cactus. */
    public static final ResourceKey<DamageType> f_268656_ = create("cactus");
    /** Sweet berry bush. */
    public static final ResourceKey<DamageType> f_268585_ = create("sweet_berry_bush");
    /** Sting. */
    public static final ResourceKey<DamageType> f_268469_ = create("sting");
    /** Stalagmite. */
    public static final ResourceKey<DamageType> f_268669_ = create("stalagmite");
    /** Falling stalactite. */
    public static final ResourceKey<DamageType> f_268513_ = create("falling_stalactite");
    /** Thorns. */
    public static final ResourceKey<DamageType> f_268440_ = create("thorns");

    private DamageTypes() {
    }

    @SafeVarargs
    private static ResourceKey<DamageType> create(String id, TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", id));
        TYPES.put(key, new DamageType(key, Set.of(tags)));
        return key;
    }

    /** Host hook: the type for a key (an untagged type for a key not listed here). */
    public static synchronized DamageType type(ResourceKey<DamageType> key) {
        return TYPES.computeIfAbsent(key, k -> new DamageType(k, Set.of()));
    }
}
