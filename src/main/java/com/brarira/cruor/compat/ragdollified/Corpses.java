/*
 * Tracks ragdoll corpses on the client and turns their motion and hits into blood. `arrive`, or
 * the first bleeding `strike`, creates a Corpse record keyed by entity id. Each `tick` reads that
 * body's pose into the shared buffers, anchors waiting wounds, sheds drips, pours the pool once
 * and decays the bleed, dropping records whose ragdoll is gone. Hits on bodies and loose limbs go
 * through `blow`, which uses the static swing state set by `swung` to choose a damage category and
 * a striker. The `positions`, `rotations` and `loose` fields hold only the latest `pose` call, so
 * every reader calls `pose` for the same id first.
 */
package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorSounds;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.client.body.CorpseSkins;
import com.brarira.cruor.client.body.RagdollWounds;
import com.brarira.cruor.client.sim.Droplets;
import com.brarira.cruor.client.sim.GunshotMist;
import com.brarira.cruor.client.sim.SprayEmitter;
import com.brarira.cruor.compat.Compat;
import com.brarira.cruor.hit.DamageCategory;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Blood on ragdollified corpses: wounds pinned to the ragdoll's parts, drips
 * from them while the body bleeds, a pool under the settled body, splashes
 * when it lands hard, and blood from hits on corpses and their loose limbs.
 */
public final class Corpses implements Compat.Ticker {
    /** Pose parts tracked per corpse. */
    private static final int MAX_PARTS = 10;
    /** Wounds kept per corpse. */
    private static final int MAX_WOUNDS = 16;
    /** Ticks per unit of bleed time over which the bleed rate decays. */
    private static final float DRAIN_TAU = 90f;
    /** Ticks after arrival before the pool is poured, settled or not. */
    private static final int POOL_BY = 100;
    /** How far {@code lift} may raise a drop to clear the surface. */
    private static final double LIFT_REACH = 0.5;
    /** Lowest landing speed that throws a splash. */
    private static final double SPLAT_SPEED = 3.0;
    /**
     * Floor that `blow` applies to the damage of a point-blank gunshot, raising a weaker
     * impulse-based value; it lies inside the 1 to 12 range that impulse damage is clamped to.
     */
    private static final float BULLET_DAMAGE = 10.799999f;

    /**
     * Set by the most recent constructor; the static `struck` and `struckLimb` entry points
     * forward to it and do nothing while it is null.
     */
    private static Corpses instance;

    /**
     * Source of poses, part counts, the settled state, the mob type and the impact callback.
     */
    private final Ragdolls ragdolls;
    /**
     * Receives every drip, spray drop and burst this class emits.
     */
    private final Droplets droplets;

    /**
     * Per-body bleeding state, kept until `tick` finds that Ragdolls no longer has the id. Its own
     * random source is seeded once and drives slot overwrites, drip choice and impact splashes.
     */
    private static final class Corpse {
        final int id;
        final BloodType blood;
        final RandomSource random;
        /**
         * Passed to pourUnder when the pool is poured; records made by a strike get zero and start
         * already pooled.
         */
        final float poolArea;
        /**
         * Wounds waiting for the first pose to be anchored to its parts.
         * Null once anchored.
         */
        List<Vec3> pending;

        /**
         * Count of filled slots in part, offset and surfaced. It grows to MAX_WOUNDS and then
         * stays there while `pin` overwrites random slots.
         */
        int wounds;
        /** Which pose part each wound is attached to. */
        final int[] part = new int[MAX_WOUNDS];
        /** ...and at what local offset, so motion can never move a wound. */
        final float[] offset = new float[MAX_WOUNDS * 3];
        /** Whether each wound has been moved onto the body's surface since it was pinned. */
        final boolean[] surfaced = new boolean[MAX_WOUNDS];

        /**
         * Set after a surface pass that ran while the body was settled, so that final pass happens
         * only once; until then `wantsSurface` keeps asking for it.
         */
        boolean settledSurfaced;

        /**
         * Part positions copied at the end of each tick, so `drip` can turn a part's movement over
         * one tick into the drop's starting velocity.
         */
        final float[] last = new float[MAX_PARTS * 3];
        /**
         * False until the first tick fills `last`; before that, drips start at rest.
         */
        boolean moved;

        /**
         * Drips per tick, as a fraction. `tick` adds it to carry and emits one drip for each whole
         * unit, then decays it.
         */
        float rate;
        float carry;
        /**
         * Only ever set to true, either when the pool is poured or skipped, or when the record is
         * made by a strike.
         */
        boolean pooled;
        /**
         * Ticks since the record was made, counted even on ticks with no pose.
         */
        int age;

        Corpse(int id, BloodType blood, List<Vec3> wounds, float rate, float poolArea, int seed) {
            this.id = id;
            this.blood = blood;
            this.pending = wounds;
            this.rate = rate;
            this.poolArea = poolArea;
            random = RandomSource.m_216335_(seed);
        }

        /** How wet a landing is: the bleed rate plus a freshness bonus that fades with age. */
        float wet() {
            // A fresh body gets up to 0.5 extra, fading to nothing at age 600, and the total is
            // bounded to 0..1. Example: rate 0.3 at age 300 gives 0.6 + 0.5 × 0.5 = 0.85.
            return Mth.m_14036_(rate * 2f + Math.max(0f, 1f - age / 600f) * 0.5f, 0f, 1f);
        }
    }

    /**
     * Live records keyed by entity id, at most one per id: `arrive` returns early on a present key
     * and `strike` reuses an existing record.
     */
    private final Int2ObjectMap<Corpse> corpses = new Int2ObjectOpenHashMap<>();
    /**
     * Shared random source for record seeds, the wash-drip chance and everything in `blow`.
     */
    private final RandomSource random = RandomSource.m_216327_();
    /**
     * Scratch pose buffers with three floats per part position and four per rotation quaternion
     * (x, y, z, w), overwritten by every `pose` call; a NaN x marks a part with no position.
     */
    private final float[] positions = new float[MAX_PARTS * 3];
    private final float[] rotations = new float[MAX_PARTS * 4];
    /** Loose limbs, if available. */
    @Nullable
    private final Limbs limbs;
    /** Bit per part whose position came from a loose limb rather than the ragdoll pose. */
    private int loose;
    /**
     * Scratch outputs for limbs.find, reused by every `pose` call.
     */
    private final Vector3f limbCentre = new Vector3f();
    private final Quaternionf limbTurn = new Quaternionf();
    /** Blood type lookup for bodies without a corpse record. */
    private IntFunction<BloodType> bloodOf = id -> null;

    /**
     * Replaces the static `instance` and hands this object's `wantsSurface` and `surface` to
     * RagdollWounds, so the latest Corpses receives both the static strikes and the surface
     * callbacks.
     */
    public Corpses(Ragdolls ragdolls, Droplets droplets, @Nullable Limbs limbs) {
        this.ragdolls = ragdolls;
        this.droplets = droplets;
        this.limbs = limbs;
        instance = this;
        RagdollWounds.surfaceWith(this::wantsSurface, this::surface);
    }

    /** Sets the blood type lookup used for struck bodies without a corpse record. */
    public void bloodOf(IntFunction<BloodType> bloodOf) {
        this.bloodOf = bloodOf;
    }

    /** How wet a part of a corpse is from its own wounds: 0 without any wound pinned to it. */
    public float wet(int id, int part) {
        Corpse corpse = corpses.get(id);
        if (corpse == null || corpse.pending != null) return 0f;
        for (int i = 0; i < corpse.wounds; i++) {
            if (corpse.part[i] == part) return corpse.wet();
        }
        return 0f;
    }

    /** The blood of a corpse, or null when it has no record. */
    @Nullable
    public BloodType blood(int id) {
        Corpse corpse = corpses.get(id);
        return corpse != null ? corpse.blood : null;
    }

    /** A dead living body turned ragdoll: takes over its wounds and bleeding. */
    public void arrive(ClientLevel level, int id) {
        // A repeated arrival keeps the existing record and its wounds.
        if (corpses.containsKey(id)) return;
        if (!(level.m_6815_(id) instanceof LivingEntity living)) return;
        var body = ClientBlood.BODIES.corpse(living);
        // Bodies unknown to BODIES, or whose blood does not flow, get no record, so they never
        // drip, pool or splash.
        if (body == null || !body.blood().flows()) return;
        // Example: a bleed of 30 with an amount product of 1 gives (0.2 + 0.5) × 1 = 0.7 drips per
        // tick; the rate is capped at 2.
        float rate = Math.min(2f, (0.2f + body.bleed() / 60f) * amount(body.blood()));
        // anchored on the first tick the body has a pose
        corpses.put(id, new Corpse(id, body.blood(), body.wounds(), rate, body.poolArea(), random.m_188502_()));
        // Registers the impact listener once, for landings of SPLAT_SPEED or faster.
        if (!ragdolls.listening()) ragdolls.listen(this::impact, SPLAT_SPEED);
    }

    @Override
    public void tick(ClientLevel level, long time) {
        // With no records, the loop and the unregister below are both skipped; the tick that
        // emptied the map, or `clear`, has already cleared the listener.
        if (corpses.isEmpty()) return;
        boolean bleeding = CruorClientConfig.BLEEDING.get();
        float lasts = CruorClientConfig.BLEED_TIME.get().floatValue();
        double range = CruorClientConfig.RENDER_DISTANCE.get();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        var iterator = corpses.values().iterator();
        while (iterator.hasNext()) {
            Corpse corpse = iterator.next();
            // Once the ragdoll is gone the record goes with it, and its wounds and any unpoured
            // pool are dropped.
            if (!ragdolls.has(corpse.id)) {
                iterator.remove();
                continue;
            }
            corpse.age++;

            // Fills the shared buffers for this body. With no parts the rest is skipped, but age
            // has already advanced, so a body posed only after POOL_BY ticks pours its pool at
            // once.
            int parts = pose(corpse.id);
            if (parts == 0) continue;

            // Anchor the wounds that arrived before the first pose.
            if (corpse.pending != null) anchor(corpse, parts);

            // Offset of the torso's x in `positions`; the pool, the wash check and the camera
            // distance all use the torso.
            int torso = Part.TORSO.index * 3;
            // A body in water or rain sheds extra drips from its wounds.
            if (!Float.isNaN(positions[torso]) && corpse.wounds > 0
                    && ClientBlood.BODIES.washing(corpse.id)) {
                BlockPos at = BlockPos.m_274561_(positions[torso], positions[torso + 1], positions[torso + 2]);
                boolean water = !level.m_6425_(at).m_76178_();
                if (water || level.m_46758_(at)) {
                    if (random.m_188501_() < (water ? 0.25f : 0.04f)) drip(corpse);
                }
            }

            // Pour the death pool once the body settles, or after POOL_BY ticks regardless.
            if (!corpse.pooled && CruorClientConfig.DEATH_POOLS.get()
                    && (corpse.age >= POOL_BY
                        || corpse.age >= 10 && ragdolls.settled(corpse.id))) {
                corpse.pooled = true;
                if (!Float.isNaN(positions[torso])) {
                    ClientBlood.BODIES.pourUnder(level,
                            positions[torso], positions[torso + 1] + 0.3, positions[torso + 2],
                            corpse.blood, corpse.poolArea);
                }
            }

            // Drips beyond the render distance still use up carry, so the rhythm does not bunch up
            // when the camera comes closer.
            if (bleeding && corpse.rate > 0.01f && corpse.wounds > 0) {
                boolean near = !Float.isNaN(positions[torso])
                        && camera.m_82531_(positions[torso], positions[torso + 1], positions[torso + 2]) < range * range;

                // Example at rate 0.7: carry runs 0.7, then 1.4 (one drip, leaving 0.4), then 1.1
                // (one drip, leaving 0.1), so about seven drips every ten ticks.
                corpse.carry += corpse.rate;
                while (corpse.carry >= 1) {
                    corpse.carry--;
                    if (near) drip(corpse);
                }
            }
            // Exponential decay that runs even with bleeding off. With bleed time 1, each tick
            // removes 1/90 of the rate, so after 90 ticks about 37% of it remains; a larger bleed
            // time slows this in proportion.
            corpse.rate -= corpse.rate / (DRAIN_TAU * lasts);
            // Saved only after the drips, so `drip` compares this tick's pose with the previous
            // tick's.
            System.arraycopy(positions, 0, corpse.last, 0, parts * 3);
            corpse.moved = true;
        }

        // Nothing left to splash: stop listening for impacts.
        if (corpses.isEmpty()) ragdolls.listen(null, 0);
    }

    /** Pins the pending wounds to the nearest posed parts. */
    private void anchor(Corpse corpse, int parts) {
        // Scratch for `pin`, which overwrites both for each wound.
        Vector3f local = new Vector3f();
        Quaternionf turn = new Quaternionf();
        for (Vec3 wound : corpse.pending) {
            // Wounds past MAX_WOUNDS are dropped, not overwritten.
            if (corpse.wounds >= MAX_WOUNDS) break;
            int nearest = nearest(wound, parts, false);
            // With no positioned part at all, the wound is lost.
            if (nearest < 0) continue;
            pin(corpse, nearest, wound, local, turn);
        }
        // Null marks the body as anchored even if wounds were dropped; after this, strikes pin
        // straight onto parts.
        corpse.pending = null;
    }

    /**
     * The ragdoll pose, with the parts missing from it taken from their loose
     * limbs in {@link Limbs} and marked in {@code loose}.
     */
    private int pose(int id) {
        // Only parts below the returned count are read, and `loose` is reset so bits from an
        // earlier body never carry over.
        int parts = ragdolls.pose(id, positions, rotations);
        loose = 0;
        if (limbs == null) return parts;
        Part[] all = Part.values();
        for (int i = 0; i < Math.min(parts, all.length); i++) {
            // Only parts the ragdoll left without a position are filled from loose limbs; posed
            // parts always win.
            if (!Float.isNaN(positions[i * 3])) continue;
            // When find returns 0 the part stays NaN and unposed.
            if (limbs.find(0, id, all[i], NO_LIMBS, limbCentre, limbTurn) == 0) continue;
            positions[i * 3] = limbCentre.x;
            positions[i * 3 + 1] = limbCentre.y;
            positions[i * 3 + 2] = limbCentre.z;
            rotations[i * 4] = limbTurn.x;
            rotations[i * 4 + 1] = limbTurn.y;
            rotations[i * 4 + 2] = limbTurn.z;
            rotations[i * 4 + 3] = limbTurn.w;
            loose |= 1 << i;
        }
        return parts;
    }

    private static final int[] NO_LIMBS = new int[0];

    /** Ticks after the local player's swing in which a hit still counts as that swing's. */
    private static final int SWING_TICKS = 20;

    /**
     * The posed part nearest a point, or -1. {@code bodyOnly} skips the parts
     * taken from loose limbs.
     */
    private int nearest(Vec3 at, int parts, boolean bodyOnly) {
        // Compares squared distances. On a tie the lower part index wins, and -1 means no part
        // qualified.
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < parts; i++) {
            if (Float.isNaN(positions[i * 3])) continue;
            if (bodyOnly && (loose & 1 << i) != 0) continue;
            double distance = at.m_82531_(
                    positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Uses the next free slot, or, when all are full, overwrites a random slot and loses the wound
     * that was in it.
     */
    private void pin(Corpse corpse, int part, Vec3 at, Vector3f local, Quaternionf turn) {
        int slot;
        if (corpse.wounds < MAX_WOUNDS) {
            slot = corpse.wounds++;
        } else {
            // Full: overwrite a random slot.
            slot = corpse.random.m_188503_(MAX_WOUNDS);
        }
        pin(corpse, slot, part, at, local, turn);
    }

    /**
     * Stores the wound in the part's own frame by rotating the offset through the inverse
     * rotation, which is the conjugate for a unit quaternion. Example: a part at (1, 64, 2) with
     * no rotation and a wound at (1.2, 64.5, 2) gives offset (0.2, 0.5, 0). Clearing surfaced lets
     * the next surface pass move the new wound; local and turn are overwritten.
     */
    private void pin(Corpse corpse, int slot, int part, Vec3 at, Vector3f local, Quaternionf turn) {
        corpse.surfaced[slot] = false;
        // local = conj(part) * (world - part)
        turn.set(rotations[part * 4], rotations[part * 4 + 1], rotations[part * 4 + 2], rotations[part * 4 + 3]).conjugate();
        local.set((float) at.f_82479_ - positions[part * 3],
                (float) at.f_82480_ - positions[part * 3 + 1],
                (float) at.f_82481_ - positions[part * 3 + 2]);
        turn.transform(local);
        corpse.part[slot] = part;
        corpse.offset[slot * 3] = local.x;
        corpse.offset[slot * 3 + 1] = local.y;
        corpse.offset[slot * 3 + 2] = local.z;
    }

    /**
     * False while wounds are still pending, so surfacing waits for anchoring. Otherwise true while
     * any wound is unsurfaced, or once the body settles before its settled pass has run.
     */
    private boolean wantsSurface(int id) {
        Corpse corpse = corpses.get(id);
        if (corpse == null || corpse.pending != null || corpse.wounds == 0) return false;
        for (int i = 0; i < corpse.wounds; i++) {
            if (!corpse.surfaced[i]) return true;
        }
        return !corpse.settledSurfaced && ragdolls.settled(id);
    }

    /**
     * Each wound is rebuilt in world space by rotating its offset and adding its part position,
     * moved by toSurface, and re-pinned to the nearest part of the body itself.
     */
    private void surface(int id, UnaryOperator<Vec3> toSurface) {
        Corpse corpse = corpses.get(id);
        if (corpse == null || corpse.pending != null) return;
        int parts = pose(id);
        if (parts == 0) return;
        boolean settled = ragdolls.settled(id);
        Vector3f local = new Vector3f();
        Quaternionf turn = new Quaternionf();
        for (int i = 0; i < corpse.wounds; i++) {
            // Once the body settles, every wound is surfaced one more time.
            if (corpse.surfaced[i] && (!settled || corpse.settledSurfaced)) continue;
            int part = corpse.part[i];
            // Wounds on loose limbs are left alone.
            if (Float.isNaN(positions[part * 3]) || (loose & 1 << part) != 0) continue;
            turn.set(rotations[part * 4], rotations[part * 4 + 1],
                    rotations[part * 4 + 2], rotations[part * 4 + 3]);
            local.set(corpse.offset[i * 3], corpse.offset[i * 3 + 1], corpse.offset[i * 3 + 2]);
            turn.transform(local);
            Vec3 on = toSurface.apply(new Vec3(
                    positions[part * 3] + local.x,
                    positions[part * 3 + 1] + local.y,
                    positions[part * 3 + 2] + local.z));
            // re-pin to whichever body part the surface point is nearest
            int nearest = nearest(on, parts, true);
            // With no body part to take it, the wound keeps its old pin but still counts as
            // surfaced.
            if (nearest >= 0) pin(corpse, i, nearest, on, local, turn);
            corpse.surfaced[i] = true;
        }
        // Set even if some wounds were skipped above, so they are not forced through a second
        // settled pass.
        if (settled) corpse.settledSurfaced = true;
    }

    private void drip(Corpse corpse) {
        RandomSource random = corpse.random;
        // Favour the most recent wounds.
        int pick = corpse.wounds - 1 - Math.min(corpse.wounds - 1, (int) (random.m_188501_() * random.m_188501_() * corpse.wounds));
        int part = corpse.part[pick];
        // A wound on a part with no position this tick sheds nothing.
        if (Float.isNaN(positions[part * 3])) return;

        Vector3f at = new Quaternionf(rotations[part * 4], rotations[part * 4 + 1], rotations[part * 4 + 2], rotations[part * 4 + 3])
                .transform(new Vector3f(corpse.offset[pick * 3], corpse.offset[pick * 3 + 1], corpse.offset[pick * 3 + 2]));
        float x = positions[part * 3] + at.x;
        float y = positions[part * 3 + 1] + at.y;
        float z = positions[part * 3 + 2] + at.z;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // A wound to one side of a tilted body would otherwise emit inside the
        // block it lies on.
        double clear = ClientBlood.COLLIDER.lift(level, x, y - 0.03, z, LIFT_REACH);
        if (Double.isNaN(clear)) return;
        y = (float) clear + 0.03f;

        float vx = 0;
        float vy = 0;
        float vz = 0;
        // The velocity is the part's movement over the last tick, each axis limited to ±0.5 and
        // scaled by 0.6, so at most 0.3 per tick, plus a 0.02 downward push below.
        if (corpse.moved && !Float.isNaN(corpse.last[part * 3])) {
            vx = Mth.m_14036_(positions[part * 3] - corpse.last[part * 3], -0.5f, 0.5f) * 0.6f;
            vy = Mth.m_14036_(positions[part * 3 + 1] - corpse.last[part * 3 + 1], -0.5f, 0.5f) * 0.6f;
            vz = Mth.m_14036_(positions[part * 3 + 2] - corpse.last[part * 3 + 2], -0.5f, 0.5f) * 0.6f;
        }
        droplets.spawn(
                x + (random.m_188501_() - 0.5f) * 0.05f,
                y - 0.03f,
                z + (random.m_188501_() - 0.5f) * 0.05f,
                vx, vy - 0.02f, vz,
                0.032f + random.m_188501_() * 0.028f,
                corpse.blood.color(), corpse.blood.dried(), 3,
                0.85f + random.m_188501_() * 0.2f, 120);
    }

    /** An impulse applied to a ragdoll body at a point. */
    public static void struck(int id, float ix, float iy, float iz, boolean applied,
                              double x, double y, double z) {
        // Impulses reported as not applied make no blood.
        if (instance == null || !applied) return;
        instance.strike(id, new Vec3(ix, iy, iz), new Vec3(x, y, z));
    }

    /** Impulse a blade cut strikes with, worth 4.5 damage. */
    private static final float BLADE_IMPULSE = 10f;

    /**
     * A blade drawn across a corpse from {@code o} along {@code d}: a sharp strike by the local
     * player at the point of the cut's line nearest the body's nearest posed part.
     */
    public static void bladeCut(int id, double ox, double oy, double oz, double dx, double dy, double dz) {
        if (instance == null || !Minecraft.m_91087_().m_18695_()) return;
        Vec3 from = new Vec3(ox, oy, oz);
        Vec3 dir = new Vec3(dx, dy, dz);
        int parts = dir.m_82556_() < 1.0E-6 ? 0 : instance.pose(id);
        dir = parts == 0 ? dir : dir.m_82541_();
        Vec3 at = null;
        double best = Double.MAX_VALUE;
        float[] positions = instance.positions;
        for (int i = 0; i < parts; i++) {
            if (Float.isNaN(positions[i * 3])) continue;
            Vec3 centre = new Vec3(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
            Vec3 on = from.m_82549_(dir.m_82490_(Math.max(0, centre.m_82546_(from).m_82526_(dir))));
            if (on.m_82557_(centre) < best) {
                best = on.m_82557_(centre);
                at = on;
            }
        }
        if (at == null) return;
        // The cut is the local player's own sharp swing.
        swungAt = ClientBlood.time();
        swungSharp = true;
        swungGun = false;
        instance.strike(id, dir.m_82490_(BLADE_IMPULSE), at);
    }

    private void strike(int id, Vec3 impulse, Vec3 at) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Only the x parts are checked for non-finite values.
        if (level == null || !Double.isFinite(at.f_82479_) || !Double.isFinite(impulse.f_82479_)) return;
        // A body that is still alive is not treated as a corpse here.
        if (level.m_6815_(id) instanceof LivingEntity living && living.m_6084_()) return;

        Corpse corpse = corpses.get(id);
        // The corpse's own blood, then the lookup, then the mob type, then plain red.
        BloodType blood = corpse != null ? corpse.blood : bloodOf.apply(id);
        if (blood == null) blood = BloodTypes.of(ragdolls.mobType(id), level);
        if (blood == null) blood = BloodTypes.red();
        // Blood that does not bleed ends the hit here, with no mark, spray or sound.
        if (!blood.bleeds()) return;

        Blow blow = blow(level, id, impulse, at, blood);
        Vec3 dir = blow.dir();
        float damage = blow.damage();
        DamageCategory category = blow.category();

        // The hit is recorded under the id CorpseSkins returns for this body, or under the body's
        // own id when it returns null.
        Integer owner = CorpseSkins.idOf(id);
        ClientBlood.BODIES.hitCorpse(owner != null ? owner : id,
                blood, at, dir, damage, category, random.m_188502_());

        // Non-flowing blood still marks the hit above, but starts no bleeding.
        if (!blood.flows()) return;
        // Example: damage 10 gives (0.15 + 0.4) × amount = 0.55 × amount, capped at 1.5.
        float rate = Math.min(1.5f, (0.15f + damage * 0.04f) * amount(blood));

        if (corpse == null) {
            // The hit point becomes the only pending wound, anchored on the next posed tick.
            corpse = new Corpse(id, blood, List.of(at), rate, 0, random.m_188502_());
            // A body first bled by a hit pours no death pool.
            corpse.pooled = true;
            corpses.put(id, corpse);
            if (!ragdolls.listening()) ragdolls.listen(this::impact, SPLAT_SPEED);
            return;
        }
        // A hit only ever raises the rate, never lowers it.
        corpse.rate = Math.max(corpse.rate, rate);

        int parts = pose(id);
        // Loose limbs are skipped, so the wound lands on the body itself.
        int part = parts == 0 ? -1 : nearest(at, parts, true);
        if (corpse.pending != null) {
            // not anchored yet: queue the wound with the rest
            if (corpse.pending.size() < MAX_WOUNDS) {
                var wounds = new ArrayList<>(corpse.pending);
                wounds.add(at);
                corpse.pending = wounds;
            }
        } else if (part >= 0) {
            pin(corpse, part, at, new Vector3f(), new Quaternionf());
        }
    }

    /** The outcome of a hit, shared by body and limb strikes. */
    private record Blow(Vec3 dir, float damage, DamageCategory category) {
    }

    private Blow blow(ClientLevel level, int id, Vec3 impulse, Vec3 at, BloodType blood) {
        // Example: an impulse of length 10 gives 4.5 damage; results are clamped to 1..12. A
        // near-zero impulse points the hit straight down.
        float damage = Mth.m_14036_((float) impulse.m_82553_() * 0.45f, 1f, 12f);
        Vec3 dir = impulse.m_82556_() > 1.0E-6 ? impulse.m_82541_() : new Vec3(0, -1, 0);
        RandomSource random = this.random;
        // The shared static striker and pointBlank are reset so that `category` describes only
        // this hit.
        striker = null;
        pointBlank = false;
        DamageCategory category = category(at);
        // A point-blank gunshot hits at least as hard as a bullet.
        if (pointBlank) damage = Math.max(damage, BULLET_DAMAGE);
        // Only blood that flows bursts and sprays.
        boolean flows = blood.flows();

        if (flows && CruorClientConfig.BURST.get())
            droplets.burst(at.f_82479_, at.f_82480_, at.f_82481_, damage >= 6, random.m_188499_(), blood.color());
        if (flows && category == DamageCategory.PIERCE && CruorClientConfig.SPRAY.get()) {
            float speed = bulletSpeed(level, at, impulse);
            // An exit wound needs a posed part to measure the depth through.
            int parts = pose(id);
            int part = parts == 0 ? -1 : nearest(at, parts, true);
            Vec3 exit = null;
            if (part >= 0) {
                Vec3 centre = new Vec3(positions[part * 3], positions[part * 3 + 1], positions[part * 3 + 2]);
                // Doubles the projection of the entry-to-centre vector on the shot direction, as
                // if mirroring the entry through the part centre. Example: a centre 0.2 ahead of
                // the hit gives depth 0.4. The exit point is placed no more than 1 block along the
                // shot.
                double depth = 2.0 * centre.m_82546_(at).m_82526_(dir);
                if (depth > 0.05 && GunshotMist.exits(speed, damage, depth))
                    exit = at.m_82549_(dir.m_82490_(Math.min(depth, 1.0)));
            }
            GunshotMist.emit(droplets, at, exit, dir, speed, damage, blood, random);
        }

        if (flows && CruorClientConfig.SPRAY.get()) {
            float scale = CruorClientConfig.AMOUNT.get().floatValue()
                    * CruorClientConfig.QUALITY.get().droplets * blood.amount()
                    * CruorClientConfig.preset().spray;
            // Example: damage 4.5 with a scale of 1 gives round(13.5) = 14 drops, at most 60.
            int count = Mth.m_14045_(Math.round(damage * 3f * scale), 0, 60);
            float power = (0.07f + 0.03f * Mth.m_14116_(damage)) * CruorClientConfig.SPRAY_SPEED.get().floatValue();

            // A quarter of the drops carry on through with the hit; the rest
            // fly back and up.
            Vec3 back = dir.m_82490_(-0.6).m_82520_(0, 0.6, 0).m_82541_();
            for (int i = 0; i < count; i++) {
                // Every fourth drop (i = 3, 7, …) follows the shot in a narrower 0.45 cone and at
                // 1.1 size; the rest go backward at 0.8 size.
                boolean through = i % 4 == 3;
                Vec3 d = SprayEmitter.cone(random, through ? dir : back, through ? 0.45f : 1f);
                throwDrop(random, blood, at, d, power * (0.4f + random.m_188501_() * 0.6f), through ? 1.1f : 0.8f);
            }
        }

        // Splash the player who struck it.
        if (striker != null)
            ClientBlood.SPRAY.backSpatter(striker, id, at, damage, random.m_188502_(), blood);

        float volume = CruorClientConfig.volume(CruorClientConfig.HIT_VOLUME);
        // Sound plays only for flowing blood and a volume above zero. Loudness is 0.3 + 0.06 ×
        // damage, capped at 1, so damage 10 gives 0.9 of the configured volume.
        var cue = flows && volume > 0 ? CruorSounds.Kind.HIT.pick(random) : null;
        if (cue != null) {
            level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, cue, SoundSource.NEUTRAL,
                    Math.min(1f, 0.3f + damage * 0.06f) * volume,
                    0.9f + random.m_188501_() * 0.2f, false);
        }
        return new Blow(dir, damage, category);
    }

    /** The hit a loose limb took, which is also a strike on its body. */
    public static void struckLimb(int limbId, float ix, float iy, float iz,
                                  double x, double y, double z) {
        if (instance == null) return;
        if (!Minecraft.m_91087_().m_18695_()) return;
        instance.strikeLimb(limbId, new Vec3(ix, iy, iz), new Vec3(x, y, z));
    }

    private void strikeLimb(int limbId, Vec3 impulse, Vec3 at) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || limbs == null || !Double.isFinite(at.f_82479_) || !Double.isFinite(impulse.f_82479_)) return;

        // One-element out-parameter that sourceOf fills with the struck part.
        Part[] part = new Part[1];
        int id = limbs.sourceOf(limbId, part);
        // A negative id means the limb has no source body, and nothing happens.
        if (id < 0) return;

        Corpse corpse = corpses.get(id);
        BloodType blood = corpse != null ? corpse.blood : bloodOf.apply(id);
        // Unlike a body strike, this also tries the blood of the living entity before the mob
        // type.
        if (blood == null && level.m_6815_(id) instanceof LivingEntity living) blood = BloodTypes.of(living);
        if (blood == null) blood = BloodTypes.of(ragdolls.mobType(id), level);
        if (blood == null) blood = BloodTypes.red();
        if (!blood.bleeds()) return;

        Blow blow = blow(level, id, impulse, at, blood);
        // Reported under the body id, not the limb id.
        ClientBlood.BODIES.hitLimb(id, blood, at, blow.dir(), blow.damage(), blow.category(), random.m_188502_());

        // Only a corpse whose struck part is currently posed from its loose limb
        // takes the wound.
        if (!blood.flows() || corpse == null || corpse.pending != null || part[0] == null
                || pose(id) <= part[0].index
                || (loose & part[0].bit()) == 0) return;
        // Raise the bleed as a body blow does.
        corpse.rate = Math.max(corpse.rate, Math.min(1.5f, (0.15f + blow.damage() * 0.04f) * amount(blood)));

        pin(corpse, part[0].index, at, new Vector3f(), new Quaternionf());
    }

    // The local player's last swing, and who struck and how in the hit being
    // handled.
    private static long swungAt = Long.MIN_VALUE;
    private static boolean swungSharp;
    private static boolean swungGun;
    private static Player striker;
    private static boolean pointBlank;

    /** Remembers the local player's left-click swing and what it held. */
    public static void swung(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != 0 || event.getAction() != 1) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Timestamp compared against SWING_TICKS in `category`.
        swungAt = ClientBlood.time();
        swungSharp = DamageCategory.isSharp(mc.f_91074_.m_21205_());
        swungGun = DamageCategory.isGun(mc.f_91074_.m_21205_());
    }

    /**
     * A swing by the local player counts if it is no older than 20 ticks and the hit lies within
     * reach + 1 of the eye; reach 3 allows 4 blocks. Otherwise the first other player mid-swing
     * within 6 blocks (36 squared) strikes, and any other hit counts as PIERCE.
     */
    private static DamageCategory category(Vec3 at) {
        Minecraft mc = Minecraft.m_91087_();
        var self = mc.f_91074_;
        double reach = self == null ? 0 : self.getEntityReach() + 1;
        // our own swing, answered where it connects
        if (self != null && swungAt != Long.MIN_VALUE && ClientBlood.time() - swungAt <= SWING_TICKS
                && self.m_146892_().m_82557_(at) < reach * reach) {
            swungAt = Long.MIN_VALUE; // one swing, one hit
            striker = self;
            if (swungGun) {
                // a swing with a gun is taken as a point-blank shot
                pointBlank = true;
                return DamageCategory.PIERCE;
            }
            return swungSharp ? DamageCategory.SHARP : DamageCategory.BLUNT;
        }
        if (mc.f_91073_ == null) return DamageCategory.PIERCE;
        // otherwise another player mid-swing within six blocks
        for (var player : mc.f_91073_.m_6907_()) {
            if (player == self || !player.f_20911_) continue;
            if (player.m_146892_().m_82557_(at) >= 36) continue;
            striker = player;
            return DamageCategory.isSharp(player.m_21205_())
                    ? DamageCategory.SHARP : DamageCategory.BLUNT;
        }
        return DamageCategory.PIERCE;
    }

    /**
     * The speed of the projectile nearest the hit, or an estimate when there
     * is none.
     */
    private static float bulletSpeed(ClientLevel level, Vec3 at, Vec3 impulse) {
        double best = Double.MAX_VALUE;
        float speed = -1;
        // Searches a box reaching 4 blocks from the hit on every side. Speed stays at -1 when no
        // projectile is found.
        for (var projectile : level.m_45976_(Projectile.class, new AABB(at, at).m_82400_(4))) {
            double distance = projectile.m_20182_().m_82557_(at);
            if (distance < best) {
                best = distance;
                speed = (float) projectile.m_20184_().m_82553_();
            }
        }
        if (speed >= 0) return speed;
        // No projectile: full speed for a point-blank shot, otherwise judged
        // from the impulse.
        if (pointBlank) return 11f;
        // Example: an impulse of length 10 gives 6, clamped to 0..11.
        return Mth.m_14036_((float) impulse.m_82553_() * 0.6f, 0f, 11f);
    }

    /** The corpse landed hard enough to throw a splash at where it hit. */
    private void impact(Ragdolls.Impact impact) {
        Corpse corpse = corpses.get(impact.id());
        if (corpse == null || !CruorClientConfig.SPRAY.get()) return;
        float wet = corpse.wet();
        // Example: landing speed 5 with wet 1 and an amount product of 1 gives round(3 × 1.2) = 4
        // drops, at most 14. Dry or old bodies and slow landings can give none.
        int count = Math.min(14, Math.round((float) (impact.speed() - SPLAT_SPEED + 1) * 1.2f * wet * amount(corpse.blood)));
        if (count <= 0) return;

        // The normal is flipped to point upward, a near-zero normal falls back to straight up, and
        // the splash starts 0.05 off the surface.
        Vec3 up = impact.normal().f_82480_ < 0 ? impact.normal().m_82490_(-1) : impact.normal();
        up = up.m_82556_() < 1.0E-4 ? new Vec3(0, 1, 0) : up.m_82541_();
        Vec3 at = impact.position().m_82549_(up.m_82490_(0.05));
        RandomSource random = corpse.random;

        // Bursts above speed 8, the heavy kind above 14.
        if (impact.speed() > 8 && CruorClientConfig.BURST.get())
            droplets.burst(at.f_82479_, at.f_82480_, at.f_82481_, impact.speed() > 14, random.m_188499_(), corpse.blood.color());

        for (int i = 0; i < count; i++) {
            Vec3 d = SprayEmitter.cone(random, up, 1.1f);
            // Drop speed is 0.03 plus a random share of speed × 0.006, with that share capped at
            // 0.12.
            float v = 0.03f + random.m_188501_() * (float) Math.min(0.12, impact.speed() * 0.006);
            throwDrop(random, corpse.blood, at, d, v, 0.8f);
        }
    }

    private void throwDrop(RandomSource random, BloodType blood, Vec3 from, Vec3 direction, float speed, float sizeScale) {
        // Size spreads randomly around 0.028 × sizeScale, is kept within 0.008..0.14, then scaled
        // by the configured droplet size. The 0.012 threshold below is tested after that scaling.
        float size = Mth.m_14036_(0.028f * sizeScale * (float) Math.exp(random.m_188583_() * 0.55), 0.008f, 0.14f)
                * CruorClientConfig.DROPLET_SIZE.get().floatValue();
        // Bigger drops fly slower. Example: size 0.05 gives 1.15 − 0.2 = 0.95 of the speed, kept
        // within 0.55..1.15.
        float v = speed * Mth.m_14036_(1.15f - size * 4f, 0.55f, 1.15f);
        droplets.spawn(from.f_82479_, from.f_82480_, from.f_82481_,
                (float) direction.f_82479_ * v, (float) direction.f_82480_ * v, (float) direction.f_82481_ * v,
                size, blood.color(), blood.dried(), size >= 0.012f ? 1 : 4, 0.85f + random.m_188501_() * 0.25f,
                size >= 0.012f ? 120 : 10 + random.m_188503_(10));
    }

    /**
     * Product of the global amount, the blood's own amount, the preset's bleed factor and the
     * bleed amount. It scales bleed rates and impact splashes, while strike spray uses its own
     * scale.
     */
    private static float amount(BloodType blood) {
        return CruorClientConfig.AMOUNT.get().floatValue() * blood.amount()
                * CruorClientConfig.preset().bleed
                * CruorClientConfig.BLEED_AMOUNT.get().floatValue();
    }

    @Override
    public void clear() {
        corpses.clear();
        // Only the positions are reset; rotations keep their old values until the next `pose`
        // call.
        Arrays.fill(positions, 0f);
        ragdolls.listen(null, 0);
    }
}
