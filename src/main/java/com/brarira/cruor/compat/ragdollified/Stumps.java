/*
 * Simulates bleeding from severed parts. sever creates a stump on the body and, when limbs are
 * tracked, a second end that follows the detached limb. Each opens with a burst, a spray, a sound
 * and a wound registered with ClientBlood.BODIES. Every tick, each stump is re-placed from the
 * ragdoll torso, the living entity or its found limb, its pressure decays, and it fires jets on a
 * heartbeat schedule and seeps between them, spawning droplets through the shared Droplets sim.
 * All stumps live in one list, capped and evicted oldest first, and the limb ids they claim keep
 * two ends from following one limb.
 */
package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorSounds;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.sim.Droplets;
import com.brarira.cruor.client.sim.SprayEmitter;
import com.brarira.cruor.compat.Compat;
import com.brarira.cruor.hit.DamageCategory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Bleeding stumps where a part was severed, and at the cut end of the severed limb.
    Each is re-placed from the torso (or the limb) every tick and drains over time,
    beating while the body is alive. */
public final class Stumps implements Compat.Ticker {
    /** Past this many the oldest stump is dropped. */
    private static final int MAX_STUMPS = 48;
    /** Pressure decay time, in ticks scaled by the stump time setting, while the body lives. */
    private static final float ALIVE_TAU = 140f;
    /** Pressure decay time once the body no longer beats. */
    private static final float DEAD_TAU = 28f;
    /** Ticks a beat's jet lasts, and beats left once the body stops beating. */
    private static final int JET_TICKS = 3, LAST_BEATS = 2;
    /** Ticks a limb end waits for its limb to be found before it is dropped. */
    private static final int LIMB_WAIT = 40;

    /**
     * ALIVE keeps the body beating, DEATH grants LAST_BEATS + 1 final beats, and CORPSE starts
     * weaker with no beats; see sever.
     */
    public enum Cause { ALIVE, DEATH, CORPSE }

    private static final class Stump {
        /** The severed limb this end follows, 0 until found. */
        int limbId;
        /**
         * Ticks a limb end has spent unplaced; only counted while limbId is 0.
         */
        int waited;

        final int entityId;
        final boolean limb;
        final Part part;
        final BloodType blood;
        final boolean baby;
        final RandomSource random;

        Cause cause;
        float pressure;
        /** Fraction of a droplet owed, so a slow leak doesn't round itself to nothing. */
        float carry;
        /** Beats still to come once the body no longer beats. */
        int beatsLeft;
        /** Ticks to the next beat. */
        int nextBeat = 4;
        /**
         * Ticks left in the current beat's jet, counting down to 0; set to JET_TICKS on each beat.
         */
        int jet;
        boolean beating;
        /**
         * World position of the stump and the unit direction blood leaves it, both rewritten on
         * every successful place; at is null before the first.
         */
        Vec3 at, out;
        /** The stump's movement over the last tick, added to its droplets. */
        Vec3 motion = Vec3.f_82478_;

        Stump(int entityId, Part part, BloodType blood, boolean baby, int seed, boolean limb) {
            this.entityId = entityId;
            this.limb = limb;
            this.part = part;
            this.blood = blood;
            this.baby = baby;
            // Each stump has its own seeded random, drawn from the shared one, so its spray
            // pattern doesn't depend on other stumps' draws.
            this.random = RandomSource.m_216335_(seed);
        }
    }

    private final List<Stump> stumps = new ArrayList<>();
    private final RandomSource random = RandomSource.m_216327_();
    private final Droplets droplets;
    private final Ragdolls ragdolls;
    /** Null when severed limbs can't be tracked; then only the body's stump bleeds. */
    @Nullable private final Limbs limbs;

    public Stumps(Droplets droplets, Ragdolls ragdolls, @Nullable Limbs limbs) {
        this.droplets = droplets;
        this.ragdolls = ragdolls;
        this.limbs = limbs;
    }

    public boolean has(int entityId, Part part) {
        // Only the body's stumps count, not limb ends.
        for (var stump : stumps) if (!stump.limb && stump.entityId == entityId && stump.part == part) return true;
        return false;
    }

    public void sever(ClientLevel level, int entityId, Part part, Cause cause, BloodType blood, boolean baby) {
        if (!CruorClientConfig.STUMPS.get() || !blood.flows() || !part.severable() ||
            has(entityId, part)) return;
        // The severed limb's own end; it is placed and opened once the limb is found.
        if (limbs != null && CruorClientConfig.STUMP_LIMBS.get()) {
            // The limb end is queued even if the body stump below can't be placed. It has no
            // position yet and waits for tick to find its limb before it opens.
            var end = new Stump(entityId, part, blood, baby, random.m_188502_(), true);
            end.cause = cause;
            // Weaker than the body stump: 0.75 against 1, or 0.3 against 0.45 for a corpse. It
            // gets at most one beat, since a limb end never counts as beating.
            end.pressure = cause == Cause.CORPSE ? 0.3f : 0.75f;
            end.beatsLeft = cause == Cause.CORPSE ? 0 : 1;
            add(end);
        }

        var stump = new Stump(entityId, part, blood, baby, random.m_188502_(), false);
        // No pose for the body: nothing to bleed from.
        if (!place(level, stump)) return;

        // Start values: ALIVE gives pressure 1 with beating on and no reserved beats, since tick
        // grants LAST_BEATS when the beat stops. DEATH gives pressure 1 and 3 beats; CORPSE gives
        // 0.45 and none.
        stump.pressure = cause == Cause.CORPSE ? 0.45f : 1f;
        stump.beating = cause == Cause.ALIVE;
        stump.beatsLeft = cause == Cause.DEATH ? LAST_BEATS + 1 : 0;
        add(stump);
        open(level, stump, cause);
    }

    private void add(Stump stump) {
        // Evicts index 0, the oldest, since add always appends; a waiting limb end can be evicted
        // like any other.
        if (stumps.size() >= MAX_STUMPS) stumps.remove(0);
        stumps.add(stump);
    }

    /** The cut itself: burst, opening spray and sound, and a wound on the limb end or the body. */
    private void open(ClientLevel level, Stump stump, Cause cause) {
        var random = stump.random;
        var at = stump.at;
        var fresh = cause != Cause.CORPSE;
        if (CruorClientConfig.BURST.get())
            droplets.burst(at.f_82479_, at.f_82480_, at.f_82481_, fresh, random.m_188499_(), stump.blood.color());

        // With amount 1, a fresh cut throws 18 droplets and a corpse 6; with amount 0.5 that
        // becomes 9 and 3.
        int count = Math.round((fresh ? 18 : 6) * amount(stump));
        for (int i = 0; i < count; i++) {
            var d = SprayEmitter.cone(random, stump.out, 0.6f);
            float v = (fresh ? 0.1f : 0.03f) + random.m_188501_() * (fresh ? 0.14f : 0.05f);
            // Around 0.03 blocks, times exp of a random term scaled by 0.45, clamped to 0.012 to
            // 0.08 before the size setting.
            float size =
                Mth.m_14036_(0.03f * (float) Math.exp(random.m_188583_() * 0.45), 0.012f, 0.08f) * dropletSize();
            drop(stump, d, v, size, 1);
        }

        var volume = CruorClientConfig.volume(CruorClientConfig.SPURT_VOLUME);
        var sound = volume > 0 && fresh ? CruorSounds.Kind.SPURT.pick(random) : null;
        if (sound != null) level.m_7785_(
            at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.NEUTRAL, volume,
            0.8f + random.m_188501_() * 0.15f, false);

        // The wound sits 0.08 blocks back from the stump, against the outward direction.
        var wound = at.m_82546_(stump.out.m_82490_(0.08));
        // One wound per stump, chosen in order: a limb end gets a limb-end mark, a ragdoll body
        // gets a corpse hit, and only an ALIVE cause on a LivingEntity passing m_6084_ gets a hit
        // on itself.
        if (stump.limb) {
            ClientBlood.BODIES.limbEnd(stump.entityId, stump.blood, at, stump.out.m_82490_(-1), random.m_188502_());
        } else if (ragdolls.has(stump.entityId)) {
            ClientBlood.BODIES.hitCorpse(stump.entityId, stump.blood, wound, stump.out.m_82490_(-1), 6,
                 DamageCategory.SHARP, random.m_188502_());
        } else if (cause == Cause.ALIVE && level.m_6815_(stump.entityId) instanceof LivingEntity living
            && living.m_6084_()) {
            ClientBlood.BODIES.hit(living, wound, stump.out.m_82490_(-1), 6, DamageCategory.SHARP, random.m_188502_(),
                 stump.blood);
        }
    }

    @Override
    public void tick(ClientLevel level, long time) {
        if (stumps.isEmpty()) return;
        var on = CruorClientConfig.STUMPS.get();
        var lasts = CruorClientConfig.STUMP_TIME.get().floatValue();
        double range = CruorClientConfig.RENDER_DISTANCE.get();
        var camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        // Walks backward so removing index i doesn't skip the next stump.
        for (int i = stumps.size() - 1; i >= 0; i--) {
            var stump = stumps.get(i);
            // A limb end that hasn't found its limb yet keeps trying, up to LIMB_WAIT ticks,
            // and opens once it does.
            if (on && stump.limb && stump.limbId == 0) {
                if (!place(level, stump)) {
                    // waited counts failed ticks only, so an unfound end is dropped on its 41st
                    // failed tick.
                    if (++stump.waited > LIMB_WAIT) stumps.remove(i);
                    continue;
                }
                // First successful placement: opens with the cause it was created with, then
                // bleeds like any other stump from this same tick.
                open(level, stump, stump.cause);
            } else if (!on || !place(level, stump)) {
                stumps.remove(i);
                continue;
            }

            // Limb ends never beat; they only spend beatsLeft.
            boolean beating = !stump.limb && level.m_6815_(stump.entityId) instanceof LivingEntity living
                && living.m_6084_();
            // Stopped beating since the last tick: a few last beats.
            if (stump.beating && !beating) stump.beatsLeft = LAST_BEATS;
            stump.beating = beating;

            // Each tick keeps 1 - 1/(tau * lasts) of the pressure. With lasts 1, a beating stump
            // falls from 1 to the 0.04 cutoff in about 450 ticks, a dead one in about 90, and a
            // corpse starting at 0.45 in about 66.
            stump.pressure -= stump.pressure / ((beating ? ALIVE_TAU : DEAD_TAU) * lasts);
            if (stump.pressure < 0.04f) {
                stumps.remove(i);
                continue;
            }
            var random = stump.random;

            if (beating || stump.beatsLeft > 0) {
                if (--stump.nextBeat <= 0) {
                    stump.jet = JET_TICKS;
                    // nextBeat starts at 4, so the first beat fires on the fourth tick. Later
                    // intervals start from 9 ticks while beating and 13 once stopped, each plus a
                    // random term.
                    stump.nextBeat = beating ? 9 + random.m_188503_(4) : 13 + random.m_188503_(6);
                    if (!beating) stump.beatsLeft--;
                }
            }

            // Out of range: the jet runs out without spawning anything.
            if (stump.at.m_82557_(camera) > range * range) {
                stump.jet = Math.max(0, stump.jet - 1);
                continue;
            }

            float amount = amount(stump);
            if (stump.jet > 0) {
                // A beat's jet: fast, narrow and weakening over its ticks.
                float strength = stump.pressure * (0.55f + 0.45f * stump.jet / JET_TICKS);
                // With pressure 1 and amount 1 this adds 3.5 a tick: 3 droplets now with 0.5
                // carried, then 4 on the next tick.
                stump.carry += 3.5f * stump.pressure * amount;
                while (stump.carry >= 1f) {
                    stump.carry -= 1f;
                    var d = SprayEmitter.cone(random, stump.out, 0.14f);
                    float v = (0.08f + 0.2f * strength) * (0.85f + random.m_188501_() * 0.3f);
                    float size =
                        Mth.m_14036_(0.03f * (float) Math.exp(random.m_188583_() * 0.3), 0.016f, 0.06f)
                            * dropletSize();
                    drop(stump, d, v, size, 1);
                }
                stump.jet--;
            } else {
                // Between beats: a slow, wide seep.
                stump.carry += 0.5f * stump.pressure * amount;
                while (stump.carry >= 1f) {
                    stump.carry -= 1f;
                    var d = SprayEmitter.cone(random, stump.out, 0.5f);
                    float v = 0.015f + 0.04f * stump.pressure * random.m_188501_();
                    float size = (0.035f + random.m_188501_() * 0.02f) * dropletSize();
                    drop(stump, d, v, size, 3);
                }
            }
        }
    }

    /** Places the stump at its joint, from the ragdoll's torso or else the living entity:
        scale the offset, rotate it, then move it to the torso centre. */
    private boolean place(ClientLevel level, Stump stump) {
        var joint = new Vector3f();
        var rotation = new Quaternionf();
        if (stump.limb) return placeLimb(stump, joint, rotation);

        float scale;
        if (ragdolls.torso(stump.entityId, joint, rotation)) {
            // The ragdoll torso's frame already carries the body's size, so only the baby flag
            // scales these offsets.
            scale = stump.baby ? 0.5f : 1f;
        } else {
            // No ragdoll torso: read the socket off the entity.
            if (!(level.m_6815_(stump.entityId) instanceof LivingEntity living) || living.m_213877_())
                return false;
            // Scaled by height against a 1.8 block tall body.
            scale = living.m_20206_() / 1.8f;
            joint.set((float) living.m_20185_(), (float) living.m_20186_() + 1.125f * scale,
                    (float) living.m_20189_());
            rotation.rotateY((float) Math.toRadians(180.0 - living.m_213816_()));
        }

        // The offset is scaled, then rotated, then moved to the torso centre, in that order; mul
        // and add change the vectors in place.
        var end = rotation.transform(joint(stump.part).mul(scale)).add(joint);
        var out = rotation.transform(outward(stump.part));
        var at = new Vec3(end.x, end.y, end.z);
        // A jump of more than half a block is not carried into the droplets' motion.
        if (stump.at != null) {
            var moved = at.m_82546_(stump.at);
            stump.motion = moved.m_82556_() > 0.25 ? Vec3.f_82478_ : moved;
        }
        stump.at = at;
        stump.out = new Vec3(out.x, out.y, out.z);
        return true;
    }

    /** Places a limb end at the cut end of its severed limb; false while the limb isn't found. */
    private boolean placeLimb(Stump stump, Vector3f joint, Quaternionf rotation) {
        if (limbs == null) return false;
        // Passes the previous limbId (0 on the first search) and every id already claimed,
        // including this stump's own.
        int found = limbs.find(stump.limbId, stump.entityId, stump.part, takenLimbs(), joint, rotation);
        // 0 means not found, so 0 never stands for a real limb; the found id is kept for the next
        // search.
        if (found == 0) return false;
        stump.limbId = found;

        float scale = stump.baby ? 0.5f : 1f;
        boolean head = stump.part == Part.HEAD;
        // The cut end along the limb's local Y axis; a head's is below its centre.
        var end = rotation.transform(new Vector3f(0, (head ? -4f/16 : 6f/16) * scale, 0)).add(joint);
        var out = rotation.transform(new Vector3f(0, head ? -1 : 1, 0));
        var at = new Vec3(end.x, end.y, end.z);
        if (stump.at != null) {
            var moved = at.m_82546_(stump.at);
            stump.motion = moved.m_82556_() > 0.25 ? Vec3.f_82478_ : moved;
        }
        stump.at = at;
        stump.out = new Vec3(out.x, out.y, out.z);
        return true;
    }

    /** Joint offsets from the torso centre, in blocks. */
    private static Vector3f joint(Part part) {
        return switch (part) {
            case HEAD -> new Vector3f(0, 6f / 16, 0);
            case LEFT_ARM -> new Vector3f(-0.25f, 0.25f, 0);
            case RIGHT_ARM -> new Vector3f(0.25f, 0.25f, 0);
            // Legs sit 1.9/16, about 0.119 blocks, to either side and 0.375 below the torso
            // centre.
            case LEFT_LEG -> new Vector3f(-1.9f / 16, -0.75f / 2, 0);
            case RIGHT_LEG -> new Vector3f(1.9f / 16, -0.75f / 2, 0);
            default -> new Vector3f();
        };
    }

    /** The direction blood leaves a stump, in the torso's frame. */
    private static Vector3f outward(Part part) {
        return switch (part) {
            case HEAD -> new Vector3f(0, 1, 0);
            // Normalised, an arm's direction is about (±0.958, 0.287, 0) and a leg's about
            // (±0.243, -0.970, 0).
            case LEFT_ARM -> new Vector3f(-1, 0.3f, 0).normalize();
            case RIGHT_ARM -> new Vector3f(1, 0.3f, 0).normalize();
            case LEFT_LEG -> new Vector3f(-0.25f, -1, 0).normalize();
            case RIGHT_LEG -> new Vector3f(0.25f, -1, 0).normalize();
            default -> new Vector3f(0, 1, 0);
        };
    }

    /** Limb ids already claimed, so two stumps don't follow the same limb. */
    private int[] takenLimbs() {
        int[] taken = new int[stumps.size()];
        // Holds 0 for body stumps and for limb ends not yet found.
        for (int i = 0; i < taken.length; i++) taken[i] = stumps.get(i).limbId;
        return taken;
    }

    /** Spawns one droplet from the stump, lifted out of any block it starts in; none when
        there's no level or no free spot. */
    private void drop(Stump stump, Vec3 direction, float speed, float size, int kind) {
        var at = stump.at;
        var motion = stump.motion;
        var level = Minecraft.m_91087_().f_91073_;
        double y =
            level == null ? Double.NaN : ClientBlood.COLLIDER.lift(level, at.f_82479_, at.f_82480_, at.f_82481_, 0.5);
        if (Double.isNaN(y)) return;
        // The speed setting scales only the outgoing direction. The stump's own motion is added
        // unscaled, so droplets keep moving with the body.
        speed *= CruorClientConfig.STUMP_SPEED.get().floatValue();
        droplets.spawn(
            at.f_82479_, y, at.f_82481_,
            (float) (direction.f_82479_ * speed + motion.f_82479_),
            (float) (direction.f_82480_ * speed + motion.f_82480_),
            (float) (direction.f_82481_ * speed + motion.f_82481_),
            size, stump.blood.color(), stump.blood.dried(), kind, 0.85f + stump.random.m_188501_() * 0.25f, DROP_LIFETIME);
    }

    /** Droplet count multiplier from the config and the blood type. */
    private static float amount(Stump stump) {
        // Any factor of 0 means carry never reaches 1, so the stump spawns nothing though it still
        // decays and beats.
        return CruorClientConfig.AMOUNT.get().floatValue()
            * CruorClientConfig.QUALITY.get().droplets
            * CruorClientConfig.preset().bleed
            * CruorClientConfig.STUMP_AMOUNT.get().floatValue()
            * stump.blood.amount();
    }

    /** Lifetime handed to every spawned droplet. */
    private static final int DROP_LIFETIME = 120;

    private static float dropletSize() {
        return CruorClientConfig.DROPLET_SIZE.get().floatValue();
    }

    @Override
    public void clear() {
        // Only forgets the stumps; droplets already spawned stay with Droplets.
        stumps.clear();
    }
}
