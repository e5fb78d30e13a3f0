/* Stand-in for Minecraft's EntityType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: its size, its maximum health (for living ones), its tags and how to make
 * one. The constants register themselves in {@code BuiltInRegistries.ENTITY_TYPE}.
 */
public final class EntityType<T extends Entity> {
    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    // Host hooks (the start spawns these); players are made by their own constructors.
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 20.0F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, 20.0F);
    public static final EntityType<Husk> HUSK = register("husk", Husk::new, 0.6F, 1.95F, 20.0F);
    public static final EntityType<Drowned> DROWNED = register("drowned", Drowned::new, 0.6F, 1.95F, 20.0F);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F, 20.0F,
            EntityTypeTags.f_13120_);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0.0F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F, 0.0F);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float maxHealth;
    private final Set<TagKey<EntityType<?>>> tags;

    private EntityType(EntityFactory<T> factory, float width, float height, float maxHealth,
                       Set<TagKey<EntityType<?>>> tags) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.tags = tags;
    }

    @SafeVarargs
    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width,
                                                             float height, float maxHealth,
                                                             TagKey<EntityType<?>>... tags) {
        EntityType<T> type = new EntityType<>(factory, width, height, maxHealth, Set.of(tags));
        return Registry.m_122961_(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation("minecraft", id), type);
    }

    /** The id of a type. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.m_7981_(type);
    }

    /** The type with this id text, if registered. */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || !BuiltInRegistries.ENTITY_TYPE.m_7804_(location)) return Optional.empty();
        return Optional.of(BuiltInRegistries.ENTITY_TYPE.m_7745_(location));
    }

    /** A new entity of this type in level (not added to it), or null for types made otherwise. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Is in the tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    /** Box width at scale 1. */
    float width() {
        return width;
    }

    /** Box height at scale 1. */
    float height() {
        return height;
    }

    /** Maximum health a new living entity of this type starts with. */
    float maxHealth() {
        return maxHealth;
    }

    @Override
    public String toString() {
        ResourceLocation id = m_20613_(this);
        return id == null ? "entity_type" : id.toString();
    }
}
