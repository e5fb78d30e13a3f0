/*
 * Defers client-side blood for damage events until the victim's health shows the damage, so the
 * blood amount matches the health actually lost. onDamageEvent resolves the hit geometry and
 * stores it, together with the victim's current health, as a pending entry. tick, called
 * repeatedly, spawns blood for each entry using the observed loss, spawns at once on death or
 * removal, or falls back to a fixed guess after three calls. The shared static list is not
 * synchronized and is emptied by clear, so all three methods must run on one thread.
 */
package com.brarira.cruor.client.fallback;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.hit.DamageCategory;
import com.brarira.cruor.hit.HitResolver;
import com.brarira.cruor.network.CruorNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Guesses blood for hits when the server has no Cruor: each damage event is recorded
 * client-side, and its blood is spawned once the victim's health drop shows, or with
 * a guessed damage after a short wait.
 */
public final class VanillaHitTracker
{
    private VanillaHitTracker() {}

    /** Ticks to wait for a health drop before spawning with the guessed damage. */
    private static final int WAIT_TICKS = 3;
    /**
     * The amount used when no loss above 0.01 shows before the wait runs out.
     */
    private static final float GUESSED_DAMAGE = 3.0F;

    private static final class Pending
    {
        final LivingEntity victim;
        final LivingEntity attacker;

        /** Impact point relative to the victim's position. */
        final Vec3 offset;
        final Vec3 direction;
        final float speed;
        final DamageCategory category;
        /**
         * Health at event time; the loss is measured against it, so healing in between shrinks or
         * hides the drop.
         */
        final float healthBefore;
        /**
         * Drawn from the victim's random source when the event is recorded and passed to
         * ClientBlood.hit when the blood spawns.
         */
        final int seed;

        /** Ticks waited so far. */
        int waited;

        Pending(LivingEntity victim, LivingEntity attacker, Vec3 offset, Vec3 direction, float speed,
                DamageCategory category, float healthBefore, int seed)
        {
            this.victim = victim;
            this.attacker = attacker;
            this.offset = offset;
            this.direction = direction;
            this.speed = speed;
            this.category = category;
            this.healthBefore = healthBefore;
            this.seed = seed;
        }
    }

    /**
     * Filled by onDamageEvent and drained by tick or clear.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * True when hits are guessed: the option is on, there is a connection, and the
     * server has no Cruor channel.
     */
    public static boolean active()
    {
        if (!CruorClientConfig.GUESS_HITS.get()) return false;
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Returns false without a connection; otherwise hits are guessed only when the Cruor
        // channel is not present on the remote side.
        return connection != null && !CruorNetwork.CHANNEL.isRemotePresent(connection.m_104910_());
    }

    /**
     * Records a damage event with a blood category; the impact geometry is read now,
     * the blood is shown later by {@link #tick()}.
     */
    public static void onDamageEvent(LivingEntity victim, DamageSource source)
    {
        if (!active()) return;

        DamageCategory category = DamageCategory.of(source);
        // NONE means no blood, so nothing is queued.
        if (category == DamageCategory.NONE) return;

        var hit = HitResolver.resolve(victim, source);
        // The impact is stored relative to the victim, so if the victim moves before the blood
        // spawns, the blood follows it.
        PENDING.add(new Pending(victim, HitResolver.melee(source),
                hit.impact().m_82546_(victim.m_20182_()),
                hit.direction(), hit.speed(), category, victim.m_21223_(), victim.m_217043_().m_188502_()));
    }

    public static void tick()
    {
        // Iterating backward lets entries be removed by index without skipping the next one.
        for (int i = PENDING.size() - 1; i >= 0; i--)
        {
            Pending pending = PENDING.get(i);
            LivingEntity victim = pending.victim;

            float lost = pending.healthBefore - victim.m_21223_();
            boolean fatal = victim.m_21224_() || victim.m_213877_();
            boolean landed = lost > 0.01f;
            // An entry waits only while there is no loss, no death or removal, and fewer than
            // three calls. The counter goes 1 and 2, then 3 fails the test, so the blood spawns on
            // the third call at the latest. A fatal hit spawns immediately even with no recorded
            // loss.
            if (lost <= 0.01f && !fatal && ++pending.waited < WAIT_TICKS)
                continue;

            PENDING.remove(i);
            // For example, health 20 before and 14 now gives 6; unchanged health after the wait
            // gives 3.
            float amount = landed ? lost : GUESSED_DAMAGE;
            // The impact is rebuilt from the victim's current position plus the stored offset.
            ClientBlood.hit(victim, pending.attacker, victim.m_20182_().m_82549_(pending.offset),
                    pending.direction, amount, pending.speed, pending.category, fatal, pending.seed);
        }
    }

    /** Drops all pending hits. */
    public static void clear()
    {
        PENDING.clear();
    }
}
