/*
 * Builds a Hit for a damage source by choosing a start point and a direction, then tracing a ray
 * into the victim's box with entry. The cases run in order: falls, projectiles, melee, any source
 * position, and last a random direction. A case is used only when none before it applies. exit
 * traces the same box from its far side, and melee picks out the melee attacker on its own.
 */
package com.brarira.cruor.hit;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Works out where a hit lands on its victim on the server, by ray tests against the victim's
 * {@link AABB}. One point and a direction per hit.
 */
public final class HitResolver {
    private HitResolver() {
    }

    /**
     * Where the hit lands on the victim ({@link #impact}, world space), the unit direction it
     * travels ({@link #direction}), and {@code speed}, the projectile's speed in blocks per
     * tick, or 0 for anything else.
     */
    public record Hit(Vec3 impact, Vec3 direction, float speed) {
    }

    public static Hit resolve(LivingEntity victim, DamageSource source) {
        AABB box = victim.m_20191_();
        Vec3 centre = box.m_82399_();
        Entity direct = source.m_7640_();

        // The fall test runs first, so a fall that has a direct entity still lands at the feet,
        // 0.05 above the bottom of the box.
        if (source.m_269533_(DamageTypeTags.f_268549_)) {
            // Falls land on the feet, straight down.
            return new Hit(new Vec3(victim.m_20185_(), box.f_82289_ + 0.05, victim.m_20189_()),
                    new Vec3(0, -1, 0), 0.0f);
        }
        if (direct instanceof Projectile) {
            // Travel direction is the ray; a near-zero velocity falls back to aiming from the
            // projectile at the victim's centre.
            Vec3 velocity = direct.m_20184_();
            // The 1.0e-6 threshold applies to the squared length. Speed is still the raw length of
            // the velocity, so the fallback case reports a speed near zero.
            Vec3 dir = velocity.m_82556_() > 1.0e-6
                    ? velocity.m_82541_()
                    : centre.m_82546_(direct.m_20182_()).m_82541_();

            // Start the ray back along the flight line so it begins outside the box.
            Vec3 from = direct.m_20182_().m_82546_(dir.m_82490_(victim.m_20205_() + 2.0));
            return new Hit(entry(box, from, dir, centre), dir, (float) velocity.m_82553_());
        }
        if (source.m_7639_() instanceof LivingEntity attacker
                && direct == attacker) {
            // Melee: from the attacker's eyes along where it looks, falling back to the
            // victim's centre, then to +Z.
            Vec3 from = attacker.m_146892_();
            Vec3 dir = attacker.m_20154_();
            if (dir.m_82556_() < 1.0e-6) dir = centre.m_82546_(from);
            if (dir.m_82556_() < 1.0e-6) dir = new Vec3(0, 0, 1);
            dir = dir.m_82541_();
            return new Hit(entry(box, from, dir, centre), dir, 0.0f);
        }

        // Anything else with a source position: aim from it at the centre, starting the ray
        // outside the box.
        Vec3 here = source.m_7270_();
        // Requires more than 0.01 blocks between the position and the centre, since a direction
        // from the centre to itself has no length to normalise.
        if (here != null && here.m_82557_(centre) > 1.0e-4) {
            Vec3 dir = centre.m_82546_(here).m_82541_();
            // Example: with m_20205_ at 0.6 and m_20206_ at 1.8, the start lies 3.4 blocks back
            // from the centre.
            Vec3 from = centre.m_82546_(dir.m_82490_(victim.m_20205_() + victim.m_20206_() + 1.0));
            return new Hit(entry(box, from, dir, centre), dir, 0.0f);
        }

        // No position at all: a random, slightly downward direction aimed a little above the
        // centre, from outside the box.
        float yaw = victim.m_217043_().m_188501_() * 6.2831855f;
        Vec3 dir = new Vec3(Mth.m_14031_(yaw), -0.1, Mth.m_14089_(yaw)).m_82541_();
        Vec3 aim = centre.m_82520_(0, victim.m_20206_() * 0.15, 0);
        return new Hit(entry(box, aim.m_82546_(dir.m_82490_(4.0)), dir, aim), dir, 0.0f);
    }

    /** The attacker, when the hit is melee - source and perpetrator are the same thing then. */
    public static LivingEntity melee(DamageSource source) {
        // Null for anything but melee. DamageEvents sends -1 in that case.
        return source.m_7639_() instanceof LivingEntity attacker && source.m_7640_() == attacker
                ? attacker
                : null;
    }

    /**
     * Where a ray traced back from beyond the far side of {@code box} towards {@code entry}
     * meets the slightly inflated box - the exit point of a hit along {@code dir}. Falls back to
     * {@code entry} when the ray misses.
     */
    public static Vec3 exit(AABB box, Vec3 entry, Vec3 dir) {
        // Starts m_82309_ * 2 + 1 past entry along dir and traces back towards entry, so the first
        // face it meets is the far one.
        double ray = box.m_82309_() * 2.0 + 1.0;
        Vec3 from = entry.m_82549_(dir.m_82490_(ray)); // out of the box, far side assumed
        return box.m_82400_(0.02).m_82371_(from, entry).orElse(entry);
    }

    /**
     * Where a ray from {@code from} along {@code dir} first enters the slightly inflated
     * {@code box}. When it misses, the point of the ray nearest {@code fallback}, clamped onto
     * the box.
     */
    public static Vec3 entry(AABB box, Vec3 from, Vec3 dir, Vec3 fallback) {
        // The ray reaches past fallback by m_82309_ + 2, so a ray aimed at the centre crosses the
        // whole box.
        Vec3 to = from.m_82549_(dir.m_82490_(from.m_82554_(fallback) + box.m_82309_() + 2.0));

        // Inflated a hair so a ray grazing a face still registers.
        AABB shell = box.m_82400_(0.02);
        return shell.m_82371_(from, to).orElseGet(() -> {
            // On a miss, the nearest point is clamped to the box without the inflation, so the
            // result always lies on the box or inside it.
            Vec3 nearest = closestOnSegment(from, to, fallback);
            return new Vec3(
                    Mth.m_14008_(nearest.f_82479_, box.f_82288_, box.f_82291_),
                    Mth.m_14008_(nearest.f_82480_, box.f_82289_, box.f_82292_),
                    Mth.m_14008_(nearest.f_82481_, box.f_82290_, box.f_82293_));
        });
    }

    /** The point on the segment from {@code start} to {@code end} nearest {@code target}. */
    private static Vec3 closestOnSegment(Vec3 start, Vec3 end, Vec3 target) {
        Vec3 segment = end.m_82546_(start);
        double lengthSq = segment.m_82556_();
        // A segment shorter than 0.001 has no direction, so target itself is returned.
        if (lengthSq < 1.0e-6) return target;
        // Projects target onto the segment and clamps t to 0..1. Example: start (0,0,0), end
        // (10,0,0) and target (3,5,0) give t 0.3 and the point (3,0,0). Target (-2,1,0) clamps to
        // start.
        double t = Mth.m_14008_(target.m_82546_(start).m_82526_(segment) / lengthSq, 0.0, 1.0);
        return start.m_82549_(segment.m_82490_(t));
    }
}
