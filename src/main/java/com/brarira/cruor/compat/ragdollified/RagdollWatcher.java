/*
 * Each tick, compares Ragdollified's live ids and their severed-limb bit masks with what it saw
 * last tick, stored per id in bodies. A body seen for the first time records its blood type, baby
 * flag and alive state. If it is dead it goes to Corpses, and if its ragdoll is fresh its severed
 * limbs are opened at once. On later ticks it catches deaths, rinses dead bodies in fluid or rain,
 * and opens only the bits newly set in the mask. Ids no longer live are dropped first, so a reused
 * id starts as a new body.
 */
package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.compat.Compat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Set;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Watches Ragdollified bodies, tells Stumps about limbs that become severed,
 * hands dead bodies to Corpses and rinses them in fluid or rain.
 */
public final class RagdollWatcher implements Compat.Ticker {

    /** Ragdoll age in ticks up to which a body counts as freshly dead. */
    private static final int FRESH_TICKS = 40;

    /**
     * State from the last tick for one ragdoll id. mask holds the severed bits already accounted
     * for.
     */
    private static final class Body {
        int mask;
        BloodType blood;
        boolean baby;
        /** Whether the entity was alive when last seen. */
        boolean alive;
        /** Game time at which it was first seen dead. */
        long diedAt;
    }

    private final Ragdolls ragdolls;
    private final Stumps stumps;
    private final Corpses corpses;
    private final Int2ObjectMap<Body> bodies = new Int2ObjectOpenHashMap<>();

    /**
     * Scratch outputs for ragdolls.torso, reused every tick. They hold meaningful values only
     * right after torso returns true.
     */
    private final Vector3f centre = new Vector3f();
    private final Quaternionf turn = new Quaternionf();

    /** Limbs already lost while alive; left out when a body is first seen. */
    private IntUnaryOperator lostAlive = id -> 0;

    public RagdollWatcher(Ragdolls ragdolls, Stumps stumps, Corpses corpses) {
        this.ragdolls = ragdolls;
        this.stumps = stumps;
        this.corpses = corpses;
    }

    /** Null for a body this isn't tracking. */
    public BloodType blood(int id) {
        var body = bodies.get(id);
        return body == null ? null : body.blood;
    }

    public void lostAlive(IntUnaryOperator lostAlive) {
        this.lostAlive = lostAlive;
    }

    /** Receives a dead body: its id, the ticks since it was first seen dead, and its blood. */
    public interface Dead {
        void body(int id, int ticks, BloodType blood);
    }

    /** Hands every body seen dead to {@code each}, with the time that has passed since. */
    public void dead(long time, Dead each) {
        for (var entry : bodies.int2ObjectEntrySet()) {
            var body = entry.getValue();
            if (!body.alive) each.body(entry.getIntKey(), (int) (time - body.diedAt), body.blood);
        }
    }

    @Override
    public void tick(ClientLevel level, long gameTime) {
        Set<Integer> live = ragdolls.ids();
        bodies.keySet().removeIf(id -> !live.contains(id));

        for (int id : live) {
            int mask = ragdolls.severedMask(id);
            var body = bodies.get(id);
            if (body == null) {
                body = new Body();
                // When no LivingEntity is found, alive stays false, so the body counts as already
                // dead and is handed to Corpses.
                if (level.m_6815_(id) instanceof LivingEntity living) {
                    body.blood = BloodTypes.of(living);
                    body.baby = living.m_6162_();
                    body.alive = living.m_6084_();
                } else {
                    body.blood = BloodTypes.of(ragdolls.mobType(id), level);
                    if (body.blood == null) body.blood = BloodTypes.red();
                }
                bodies.put(id, body);

                // First seen already dead.
                if (!body.alive) {
                    body.diedAt = gameTime;
                    corpses.arrive(level, id);
                }

                // A fresh ragdoll opens its severed limbs, minus those lost while alive.
                if (mask != 0 && ragdolls.age(id) <= FRESH_TICKS) {
                    // For example, mask 0b0110 with 0b0010 lost while alive opens only 0b0100.
                    open(level, id, body, mask & ~lostAlive.applyAsInt(id));
                }

                // The full mask is stored, including limbs lost while alive, so the next tick does
                // not treat them as fresh.
                body.mask = mask;
                continue;
            }

            // Died since it was last seen.
            if (body.alive && !(level.m_6815_(id) instanceof LivingEntity living && living.m_6084_())) {
                body.alive = false;
                body.diedAt = gameTime;
                corpses.arrive(level, id);
            }

            // A dead body in fluid or rain gets rinsed.
            if (!body.alive && ClientBlood.BODIES.washing(id)
                    && ragdolls.torso(id, centre, turn)) {
                var at = BlockPos.m_274561_(centre.x, centre.y, centre.z);
                // The fluid check runs first, so a block with both fluid and rain gets only the
                // rinse with true.
                if (!level.m_6425_(at).m_76178_()) {
                    ClientBlood.BODIES.rinse(id, true);
                } else if (level.m_46758_(at)) {
                    ClientBlood.BODIES.rinse(id, false);
                }
            }

            // Forget limbs that are no longer severed.
            body.mask &= mask;
            // Limbs severed since last tick.
            int fresh = mask & ~body.mask;
            // Tracing body.mask 0b1010 and mask 0b0110: the AND leaves 0b0010, and fresh is
            // 0b0100. A limb that is cleared and then severed again on a later tick opens anew.
            if (fresh != 0) open(level, id, body, fresh);
            body.mask = mask;
        }
    }

    /**
     * Severs each part, with the cause taken from whether the entity still
     * lives and how fresh its ragdoll is.
     */
    private void open(ClientLevel level, int id, Body body, int parts) {
        if (parts == 0) return;

        // The cause is worked out once for every part in this call, using the same FRESH_TICKS
        // limit that defines a fresh body.
        var cause = level.m_6815_(id) instanceof LivingEntity living && living.m_6084_()
                ? Stumps.Cause.ALIVE
                : ragdolls.age(id) <= FRESH_TICKS ? Stumps.Cause.DEATH : Stumps.Cause.CORPSE;

        for (var part : Part.fromMask(parts)) {
            stumps.sever(level, id, part, cause, body.blood, body.baby);
        }
    }

    @Override
    public void clear() {
        // With every body forgotten, each live ragdoll looks new on the next tick: dead ones reach
        // Corpses again, and fresh ones reopen their limbs.
        bodies.clear();
    }
}
