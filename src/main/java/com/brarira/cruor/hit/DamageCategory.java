/*
 * Sorts a damage source into a bleed category by running tests in a fixed order. First come
 * sources that draw no blood, then explosions, falls and piercing hits. Last come melee and
 * everything else, which is blunt. Melee is split into SHARP or BLUNT by the attacker's item
 * through isSharp. byId turns an index back into a category.
 */
package com.brarira.cruor.hit;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public enum DamageCategory {
    SHARP,
    BLUNT,
    PIERCE,
    EXPLOSION,
    FALL,
    /** Damage that draws no blood. */
    NONE;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final DamageCategory[] VALUES = values();

    public static DamageCategory byId(int id) {
        // Reverses ordinal(): byId(2) is PIERCE. -1, or anything from 6 up, gives NONE rather than
        // an exception.
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }

    public static DamageCategory of(DamageSource source) {
        // The first match wins, so a source that is in this list and also passes the EXPLOSION
        // test still draws no blood.
        if (source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_269533_(DamageTypeTags.f_268419_)
                || source.m_269533_(DamageTypeTags.f_268725_)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_)
                || source.m_276093_(DamageTypes.f_268493_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268752_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_286973_)
                || source.m_276093_(DamageTypes.f_268482_)) {
            return NONE;
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_276093_(DamageTypes.f_268679_)) {
            return EXPLOSION;
        }
        if (source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_276093_(DamageTypes.f_268576_)) {
            return FALL;
        }
        // Any source whose direct entity is a Projectile pierces, whatever fired it.
        if (source.m_269533_(DamageTypeTags.f_268524_)
                || source.m_7640_() instanceof Projectile
                || source.m_276093_(DamageTypes.f_268656_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268669_)
                || source.m_276093_(DamageTypes.f_268513_)
                || source.m_276093_(DamageTypes.f_268440_)) {
            return PIERCE;
        }
        // Melee means the causing entity is living and is also the direct entity. The item from
        // its m_21205_ decides the edge.
        if (source.m_7639_() instanceof LivingEntity attacker
                && source.m_7640_() == attacker) {
            return isSharp(attacker.m_21205_()) ? SHARP : BLUNT;
        }
        // Everything left over counts as blunt, including a living attacker acting through another
        // entity that isn't a Projectile.
        return BLUNT;
    }

    // TacZ's gun item interface, resolved once; null when TacZ isn't present.
    private static final Class<?> GUN = gun();
    /**
     * Looked up without initialising the class. A missing class or a LinkageError leaves GUN null,
     * and isGun is then always false.
     */
    private static Class<?> gun() {
        try {
            return Class.forName("com.tacz.guns.api.item.IGun", false, DamageCategory.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
    public static boolean isGun(net.minecraft.world.item.ItemStack stack) {
        return GUN != null && !stack.m_41619_() && GUN.isInstance(stack.m_41720_());
    }

    /** Swords, axes, tridents and shears cut; anything else hits blunt. */
    public static boolean isSharp(ItemStack stack) {
        if (stack.m_41619_()) return false;
        return stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof TridentItem
                || stack.m_41720_() instanceof ShearsItem;
    }
}
