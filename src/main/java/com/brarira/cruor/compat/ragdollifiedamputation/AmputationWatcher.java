/*
 * Each tick, finds the parts a living entity has newly lost and asks Stumps to cut a stump for
 * each one. create is the only way to build a watcher; it looks up the static severedMask handle
 * once. tick reads each living entity's mask through that handle and compares it with the mask
 * recorded in known. It passes the new bits to Stumps.sever. The known map is the only shared
 * state: tick writes it, lostAlive reads it and clear empties it.
 */
package com.brarira.cruor.compat.ragdollifiedamputation;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.compat.Compat;
import com.brarira.cruor.compat.ragdollified.Part;
import com.brarira.cruor.compat.ragdollified.Ragdolls;
import com.brarira.cruor.compat.ragdollified.Stumps;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Bleeds the limbs Ragdollified Amputation severs from entities that are still alive.
 *
 * Detection is diffing: every tick, read each living entity's severed mask and cut a stump
 * for each part that wasn't in the mask recorded last time. An entity seen for the first time
 * while younger than {@link #SETTLE_TICKS} is only recorded, so limbs it already lacked
 * don't bleed.
 *
 * Talks to amputation's client state by reflection: {@code ClientAmputationState.severedMask}
 * is looked up once, and when it can't be found the watcher isn't created.
 */
public final class AmputationWatcher implements Compat.Ticker {
    /** Entities first seen younger than this many ticks are only recorded, not bled. */
    private static final int SETTLE_TICKS = 10;

    /**
     * Static (int)int handle, so invokeExact's call site has to match that signature exactly.
     */
    private final MethodHandle severedMask;
    private final Ragdolls ragdolls;
    private final Stumps stumps;

    /** Severed mask last recorded per entity id. */
    private final Int2IntMap known = new Int2IntOpenHashMap();

    private AmputationWatcher(MethodHandle severedMask, Ragdolls ragdolls, Stumps stumps) {
        this.severedMask = severedMask;
        this.ragdolls = ragdolls;
        this.stumps = stumps;
    }

    /** Null when the method can't be found. */
    @Nullable
    public static AmputationWatcher create(Ragdolls ragdolls, Stumps stumps) {
        try {
            // ReflectiveOperationException covers a missing class, a missing method and an
            // inaccessible one, so each of them ends in the null return.
            Class<?> state = Class.forName("com.brarira.ragdollifiedamp.client.ClientAmputationState");
            MethodHandle handle = MethodHandles.publicLookup()
                    .findStatic(state, "severedMask", MethodType.methodType(int.class, int.class));
            return new AmputationWatcher(handle, ragdolls, stumps);
        } catch (ReflectiveOperationException e) {
            Cruor.LOGGER.warn("Ragdollified Amputation is installed but isn't a version Cruor knows;"
                            + " limbs lost alive won't bleed: {}",
                    e.toString());
            return null;
        }
    }

    /** Last severed mask recorded for the entity, 0 when there is none. */
    public int lostAlive(int entityId) {
        // Ids that were never recorded read as the fastutil map's default value, 0. Ids whose
        // entity still has a ragdoll survive the sweep in tick, so their last mask stays readable.
        return this.known.get(entityId);
    }

    /** Zero on any failure. */
    private int severedMask(int entityId) {
        try {
            // The (int) cast and the int argument must match the looked-up type exactly, or
            // invokeExact throws. That failure, and anything the target throws, reads as nothing
            // severed this tick.
            return (int) this.severedMask.invokeExact(entityId);
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public void tick(ClientLevel level, long time) {
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            int id = entity.m_19879_();
            int mask = this.severedMask(id);

            boolean seen = this.known.containsKey(id);
            // Nothing missing and nothing on record: skip before the map grows a zero per
            // entity in the world.
            if (mask == 0 && !seen) continue;

            // Unknown ids read as 0, so every severed bit of a new entity counts as fresh.
            int fresh = mask & ~this.known.get(id);
            // The mask is recorded before the checks below, so bits seen while the entity is dead,
            // young or ragdolled are kept and never bleed later. Example: record 0b0011 and mask
            // 0b0111 give fresh 0b0100, which is one part. A mask that shrinks to 0b0001 gives
            // fresh 0 and only updates the record.
            this.known.put(id, mask);

            if (fresh == 0) continue;

            // Only living entities bleed from a new cut.
            if (!living.m_6084_()) continue;

            // Newly seen entities that are still young are only recorded.
            if (!seen && living.f_19797_ < SETTLE_TICKS) continue;

            // Skip entities that already have a ragdoll.
            if (this.ragdolls.has(id)) continue;

            // Blood type and m_6162_ are read once and shared by every part cut this tick.
            BloodType blood = BloodTypes.of(living);
            boolean baby = living.m_6162_();
            for (Part part : Part.fromMask(fresh)) {
                this.stumps.sever(level, id, part, Stumps.Cause.ALIVE, blood, baby);
            }
        }

        // Every 100 ticks, forget ids whose entity is gone and that have no ragdoll.
        if (time % 100 == 0) {
            // removeIf on the key set drops the whole entry from the map.
            this.known.keySet().removeIf(id -> level.m_6815_(id) == null && !this.ragdolls.has(id));
        }
    }

    @Override
    public void clear() {
        // After this every entity counts as new again. One at least SETTLE_TICKS old with a
        // non-zero mask bleeds all its severed parts on the next tick.
        this.known.clear();
    }
}
