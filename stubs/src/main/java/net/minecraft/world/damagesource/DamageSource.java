/* Stand-in for Minecraft's DamageSource: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One instance of damage: its type, the entity that dealt it directly, who caused it, and where from. */
public class DamageSource {
    private final DamageType type;
    private final Entity direct;
    private final Entity causing;
    private final Vec3 position;

    /**
     * Host hook.
     *
     * @param type     one of {@link DamageTypes}
     * @param direct   the entity that hit (an arrow, or the attacker for melee), or null
     * @param causing  the entity responsible (the shooter, or the attacker), or null
     * @param position where the damage came from, or null for the direct entity's position
     */
    public DamageSource(ResourceKey<DamageType> type, Entity direct, Entity causing, Vec3 position) {
        this.type = DamageTypes.type(type);
        this.direct = direct;
        this.causing = causing;
        this.position = position;
    }

    public DamageType type() {
        return type;
    }

    /** Is in the tag. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    /** Is of the type. */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.key() == key;
    }

    /** The direct entity. */
    public Entity m_7640_() {
        return direct;
    }

    /** The causing entity. */
    public Entity m_7639_() {
        return causing;
    }

    /** Where the damage came from: the given position, else the direct entity's, else null. */
    public Vec3 m_7270_() {
        if (position != null) return position;
        return direct != null ? direct.m_20182_() : null;
    }

    @Override
    public String toString() {
        return "DamageSource(" + type + ")";
    }
}
