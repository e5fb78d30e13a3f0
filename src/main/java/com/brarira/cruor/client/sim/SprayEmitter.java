/*
 * Turns one hit into blood droplets handed to Droplets, and keeps bleeding afterwards. emit seeds
 * a random source from the hit's seed and throws an immediate burst shaped by the damage category,
 * then adds fine mist and large gouts, and queues a Stream holding the rest of the droplet count.
 * tick must then be called once per client tick to drain every queued Stream, placing each wound
 * either by the body's yaw or on a posed part supplied through follow. Each group of spawns is
 * wrapped in droplets.emitting(id) … emitting(-1), so the droplets are tagged with the entity that
 * produced them.
 */
package com.brarira.cruor.client.sim;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.hit.DamageCategory;
import com.brarira.cruor.hit.HitResolver;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Throws blood droplets for a hit and keeps short bleeding streams going on
 * the wounded body afterwards.
 */
public final class SprayEmitter {
    /** Upper bound on droplets thrown by one hit. */
    private static final int MAX_PER_HIT = 220;

    /**
     * Streams queued beyond this are not created; the hit still throws its burst but skips the
     * trailing bleed.
     */
    private static final int MAX_STREAMS = 64;

    /** Pose slots sampled each tick when a stream follows the body. */
    private static final int MAX_PARTS = 16;

    /**
     * A wound that keeps bleeding for a few ticks after the hit, following the
     * body or, when poses are available, the part it was pinned to.
     */
    private static final class Stream {
        /**
         * The entity the wound follows, read fresh every tick for position, yaw and motion.
         */
        final LivingEntity victim;
        /**
         * Wound offset from the victim's position, rotated by the body yaw at hit time so it can
         * be rotated back each tick.
         */
        final Vec3 local;
        /**
         * Outward direction in the same yaw-free frame as local.
         */
        final Vec3 out;
        final BloodType blood;
        final RandomSource random;
        final int total;
        /** The posed part the wound is pinned to, or -1. */
        int part = -1;
        /**
         * Wound offset and direction in the pinned part's own frame, set by pin and then rotated
         * by the part's current rotation each tick.
         */
        Vector3f partLocal;
        Vector3f partOut;
        /** Where the wound was last tick. */
        Vec3 last;
        /**
         * Ticks still to run; counts down from total and ends the stream at zero.
         */
        int left;
        /**
         * Fractional droplets owed; whole ones are spawned and the remainder carries to the next
         * tick.
         */
        float carry;
        /**
         * Example: 20 drops over 10 ticks gives 4 per tick; strength runs 1.0, 0.9 … 0.1, summing
         * to 5.5, so about 22 drops come out in all.
         */
        final float perTick;
        final float power;

        Stream(LivingEntity victim, Vec3 local, Vec3 out, BloodType blood, int seed, int ticks, int drops,
                float power) {
            this.victim = victim;
            this.local = local;
            this.out = out;
            this.blood = blood;
            // Each stream owns its random source, so its drops are reproducible for a given seed
            // and independent of other streams.
            this.random = RandomSource.m_216335_(seed);
            this.total = ticks;
            this.left = ticks;
            this.power = power;
            // Doubled because emission is scaled by the remaining fraction,
            // which averages about one half over the stream's life.
            this.perTick = drops * 2f / ticks;
        }
    }

    /**
     * Live streams; tick walks this list and removes finished ones.
     */
    private final List<Stream> streams = new ArrayList<>();
    /** Pose source for following wounds; by default no parts are posed. */
    private Poses poses = (id, positions, rotations) -> 0;
    /**
     * Scratch buffers refilled by poses.pose for each stream's victim in turn: three floats per
     * part position and four per rotation quaternion, for up to MAX_PARTS parts.
     */
    private final float[] positions = new float[MAX_PARTS * 3];
    private final float[] rotations = new float[MAX_PARTS * 4];
    private final Droplets droplets;

    public SprayEmitter(Droplets droplets) {
        this.droplets = droplets;
    }

    /**
     * Fills part positions and rotations for an entity and returns how many
     * parts were written.
     */
    public interface Poses {
        int pose(int id, float[] positions, float[] rotations);
    }

    /**
     * Replaces the pose source; until this is called every stream follows the body, because the
     * default reports zero parts.
     */
    public void follow(Poses poses) {
        this.poses = poses;
    }

    /**
     * Does nothing for blood that does not flow or for the NONE category. The victim's id is set
     * as the emitting source around the whole throw, and the finally block resets it to -1 even if
     * throwing fails.
     */
    public void emit(LivingEntity victim, Vec3 impact, Vec3 direction, float damage, float speed,
            DamageCategory category, boolean fatal, int seed, BloodType blood) {
        if (!blood.flows() || category == DamageCategory.NONE) {
            return;
        }
        droplets.emitting(victim.m_19879_());
        try {
            throwAll(victim, impact, direction, damage, speed, category, fatal, seed, blood);
        } finally {
            droplets.emitting(-1);
        }
    }

    /**
     * Throws a handful of droplets from the impact onto the attacker's bounding box. It is skipped
     * when spatter or spray is off, when the impact lies inside the attacker's box, or when the
     * box centre is past the distance limit.
     */
    public void backSpatter(LivingEntity attacker, int source, Vec3 impact, float strength, int seed,
            BloodType blood) {
        if (!blood.flows() || !CruorClientConfig.SPATTER.get() || !CruorClientConfig.SPRAY.get()) {
            return;
        }
        AABB box = attacker.m_20191_();
        if (box.m_82399_().m_82557_(impact) > 30.25 || box.m_82390_(impact)) {
            return;
        }
        // XOR with a constant gives a different sequence from the victim spray that uses the same
        // seed.
        RandomSource random = RandomSource.m_216335_(seed ^ 0xbac5);
        float amount = CruorClientConfig.AMOUNT.get().floatValue() * blood.amount() * CruorClientConfig.preset().spray;
        // Example: strength 2, amount 1 and a random factor of 1.0 give round(1.9) = 2 drops; the
        // result is clamped to 0–12.
        int count = Mth.m_14045_(Math.round((1 + strength * 0.45f) * amount * (0.5f + random.m_188501_())), 0, 12);
        droplets.emitting(source);
        for (int i = 0; i < count; i++) {
            // Targets fall in the middle 60% of the box horizontally and from 35% to 95% of its
            // height.
            Vec3 target = new Vec3(
                    Mth.m_14139_(0.2 + random.m_188500_() * 0.6, box.f_82288_, box.f_82291_),
                    Mth.m_14139_(0.35 + random.m_188500_() * 0.6, box.f_82289_, box.f_82292_),
                    Mth.m_14139_(0.2 + random.m_188500_() * 0.6, box.f_82290_, box.f_82293_));
            float size = 0.026f * (float) Math.exp(random.m_188583_() * 0.4);
            size = Mth.m_14036_(size, 0.014f, 0.06f) * dropletSize();
            // Flight time is distance divided by a speed of 0.30–0.45 per tick; e.g. 1.5 at 0.375
            // gives 4 ticks, clamped to 2–14.
            double travel = target.m_82554_(impact) / (0.3 + random.m_188500_() * 0.15);
            int ticks = Mth.m_14045_((int) Math.round(travel), 2, 14);
            // Droplets.aim gives a launch velocity meant to land on the target after that many
            // ticks; the cone then jitters only its direction, keeping its length.
            Vec3 v = Droplets.aim(impact, target, size, ticks);
            Vec3 d = cone(random, v.m_82541_(), 0.10f).m_82490_(v.m_82553_());
            droplets.spawn(impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_, size, blood.color(), blood.dried(), 1,
                    0.85f + random.m_188501_() * 0.25f, 120);
        }
        droplets.emitting(-1);
    }

    /**
     * Works through the stages in order: count, burst effect, category spray, mist, gouts, then
     * the queued stream. The shared random is drawn in that order, so reordering stages changes
     * every later droplet for the same seed.
     */
    private void throwAll(LivingEntity victim, Vec3 impact, Vec3 direction, float damage, float speed,
            DamageCategory family, boolean downed, int seed, BloodType blood) {
        RandomSource random = RandomSource.m_216335_(seed);

        float amount = CruorClientConfig.AMOUNT.get().floatValue() * CruorClientConfig.QUALITY.get().droplets * blood.amount() * CruorClientConfig.preset().spray;
        // Example: damage 8 with amount 1 gives 40 drops, or 60 when downed; zero amount or damage
        // gives 0 and returns before anything is spawned.
        int count = Mth.m_14045_(Math.round(damage * 5f * amount * (downed ? 1.5f : 1f)), 0, MAX_PER_HIT);
        if
        (count == 0) {
            return;
        }

        // Throw speed grows with the square root of damage, capped at 40.
        float power = (0.09f + 0.035f * Mth.m_14116_(Math.min(damage, 40f)))
                * CruorClientConfig.SPRAY_SPEED.get().floatValue();

        // A near-zero hit direction falls back to +Z so later cross products and cones stay
        // defined.
        Vec3 dir = direction.m_82556_() > 1e-6 ? direction.m_82541_() : new Vec3(0, 0, 1);
        AABB box = victim.m_20191_();
        Vec3 centre = box.m_82399_();
        // Outward is taken horizontally from the box centre to the impact; for an impact right
        // above the centre it falls back to the reverse hit direction. It is then tilted upward.
        Vec3 out = new Vec3(impact.f_82479_ - centre.f_82479_, 0, impact.f_82481_ - centre.f_82481_);
        out = out.m_82556_() < 1e-4 ? dir.m_82490_(-1) : out.m_82541_();
        out = out.m_82520_(0, 0.35, 0).m_82541_();

        // Three fifths of the count is thrown now; the remainder becomes the stream. Example: 40
        // gives burst 24 and stream 16. At least one drop is thrown even if count is 1.
        int burst = Math.max(1, count * 3 / 5);

        if (family != DamageCategory.FALL && CruorClientConfig.BURST.get()) {
            droplets.burst(impact.f_82479_, impact.f_82480_, impact.f_82481_, damage >= 6f || downed,
                    random.m_188499_(), blood.color());
        }

        if (CruorClientConfig.SPRAY.get()) {
            switch (family) {
                case SHARP: {
                    // Cast off to one side of the swing, with a slower drip below.
                    Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
                    side = side.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
                    if (random.m_188499_()) {
                        side = side.m_82490_(-1);
                    }
                    // Two thirds of the burst go sideways; the rest drip downward and back along
                    // the hit.
                    int castOff = burst * 2 / 3;
                    for (int i = 0; i < castOff; i++) {
                        float along = random.m_188501_();
                        Vec3 d = side.m_82490_(0.8 + along * 0.4).m_82549_(dir.m_82490_(0.35))
                                .m_82520_(0, 0.15 + random.m_188501_() * 0.35, 0);
                        throwDrop(random, blood, impact, cone(random, d.m_82541_(), 0.3f),
                                power * (0.8f + along * 0.7f), 1f);
                    }
                    Vec3 down = dir.m_82490_(-0.4).m_82520_(0, 0.5, 0).m_82541_();
                    for (int i = castOff; i < burst; i++) {
                        throwDrop(random, blood, impact, cone(random, down, 1.1f),
                                power * (0.25f + random.m_188501_() * 0.35f), 0.8f);
                    }
                    break;
                }
                case BLUNT: {
                    Vec3 spray = dir.m_82490_(-0.5).m_82520_(0, 0.6, 0).m_82541_();
                    for (int i = 0; i < burst; i++) {
                        throwDrop(random, blood, impact, cone(random, spray, 1.2f),
                                power * (0.3f + random.m_188501_() * 0.5f), 0.9f);
                    }
                    break;
                }
                case PIERCE: {
                    // Forward spray from the exit point, back spray from the entry.
                    Vec3 exit = HitResolver.exit(box, impact, dir);
                    // GunshotMist decides from speed, damage and the entry-to-exit distance
                    // whether the shot passes through; the exit is used only then.
                    boolean through = GunshotMist.exits(speed, damage, exit.m_82554_(impact));
                    GunshotMist.emit(droplets, impact, through ? exit : null, dir, speed, damage, blood, random);
                    // Forward spray from the exit needs damage of at least 4, and either a slow
                    // hit or a pass-through; otherwise the whole burst sprays back from the entry.
                    int forward = damage >= 4f && (speed < 4f || through) ? burst * 3 / 5 : 0;
                    for (int i = 0; i < forward; i++) {
                        throwDrop(random, blood, exit, cone(random, dir, 0.32f),
                                power * (1.2f + random.m_188501_() * 0.8f), 1.1f);
                    }
                    for (int i = forward; i < burst; i++) {
                        throwDrop(random, blood, impact, cone(random, dir.m_82490_(-1), 0.6f),
                                power * (0.25f + random.m_188501_() * 0.25f), 0.55f);
                    }
                    break;
                }
                case EXPLOSION:
                    // Explosions ignore burst and throw 1.5 × count from random points within the
                    // whole box, capped at MAX_PER_HIT.
                    for (int i = 0; i < Math.min(MAX_PER_HIT, count * 3 / 2); i++) {
                        Vec3 from = new Vec3(
                                Mth.m_14139_(random.m_188500_(), box.f_82288_, box.f_82291_),
                                Mth.m_14139_(random.m_188500_(), box.f_82289_, box.f_82292_),
                                Mth.m_14139_(random.m_188500_(), box.f_82290_, box.f_82293_));
                        Vec3 d = new Vec3(random.m_188583_(), random.m_188583_() + 0.6, random.m_188583_());
                        throwDrop(random, blood, from, d.m_82541_(), power * (0.8f + random.m_188501_() * 1.2f), 1.1f);
                    }
                    break;
                case FALL: {
                    // A ring of splashes at the feet.
                    Vec3 feet = new Vec3(victim.m_20185_(), box.f_82289_ + 0.1, victim.m_20189_());
                    // Drops leave in random horizontal directions with a small upward part, at
                    // least one even on tiny counts.
                    for (int i = 0; i < Math.max(1, count / 2); i++) {
                        float a = random.m_188501_() * 6.2831855f;
                        Vec3 d = new Vec3(Mth.m_14089_(a), 0.15 + random.m_188501_() * 0.3, Mth.m_14031_(a))
                                .m_82541_();
                        throwDrop(random, blood, feet, d, power * (0.3f + random.m_188501_() * 0.4f), 0.9f);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Falls and explosions get no mist, gouts or stream.
        if (family == DamageCategory.FALL || family == DamageCategory.EXPLOSION) {
            return;
        }

        // Fine mist, only when no gunshot mist covers this hit.
        int mist = CruorClientConfig.MIST.get() && GunshotMist.strength(speed, damage) <= 0f
                ? Math.min(40, count / 2 + 4) : 0;
        for (int i = 0; i < mist; i++) {
            Vec3 d = cone(random, out.m_82549_(dir.m_82490_(-0.3)).m_82541_(), 1.4f);
            float v = 0.03f + random.m_188501_() * 0.07f;
            droplets.spawn(impact.f_82479_, impact.f_82480_, impact.f_82481_, (float) d.f_82479_ * v,
                    (float) d.f_82480_ * v, (float) d.f_82481_ * v, 0.006f + random.m_188501_() * 0.005f,
                    blood.color(), blood.dried(), 4, 0.85f + random.m_188501_() * 0.3f, 8 + random.m_188503_(12));
        }

        // A few large gouts on heavier hits.
        int gobs = damage >= 5f && CruorClientConfig.GOUTS.get()
                ? 1 + (damage >= 10f ? 1 : 0) + random.m_188503_(2) : 0;
        for (int i = 0; i < gobs; i++) {
            Vec3 d = cone(random, out.m_82520_(0, 0.3, 0).m_82541_(), 0.6f);
            float v = power * (0.45f + random.m_188501_() * 0.3f);
            droplets.spawn(impact.f_82479_, impact.f_82480_, impact.f_82481_, (float) d.f_82479_ * v,
                    (float) d.f_82480_ * v, (float) d.f_82481_ * v,
                    (0.065f + random.m_188501_() * 0.035f) * dropletSize(), blood.color(), blood.dried(), 1,
                    0.85f + random.m_188501_() * 0.15f, 120);
        }

        // The rest bleeds out over the following ticks, stored in the body's frame.
        int stream = count - burst;
        // A stream is queued only while the list is below MAX_STREAMS, and only if drops remain
        // after the burst.
        if (stream > 0 && streams.size() < MAX_STREAMS && CruorClientConfig.STREAM.get()) {
            // Body yaw converted from degrees to radians.
            float yaw = victim.f_20883_ * 0.017453292f;
            Vec3 local = impact.m_82546_(victim.m_20182_()).m_82524_(yaw);
            // Pierce wounds of damage 4 or more bleed along the shot direction; others bleed
            // outward.
            Vec3 streamOut = family == DamageCategory.PIERCE && damage >= 4f ? dir : out;
            // Stream length is 4 plus 0.6 × damage, clamped to 4–14 ticks; damage 8 gives 9 ticks
            // and damage 20 is capped at 14.
            streams.add(new Stream(victim, local, streamOut.m_82524_(yaw), blood, seed ^ 0x5eed,
                    Mth.m_14045_(4 + Math.round(damage * 0.6f), 4, 14), stream, power * 0.75f));
        }
    }

    public void tick() {
        // Walks backwards so removing index i does not skip the next stream.
        for (int i = streams.size() - 1; i >= 0; i--) {
            Stream stream = streams.get(i);
            LivingEntity victim = stream.victim;
            // Refills the shared buffers for this victim, so pin and the part branch below read
            // this victim's poses and not the previous stream's.
            int parts = poses.pose(victim.m_19879_(), positions, rotations);
            // A stream ends when its ticks run out, or when the victim check passes while no parts
            // are posed.
            if (victim.m_213877_() && parts == 0 || stream.left <= 0) {
                streams.remove(i);
                continue;
            }

            Vec3 at;
            Vec3 out;
            Vec3 motion;
            // A stream pins once, on the first tick parts are available, and keeps that part
            // afterwards; without parts it follows the body.
            if (parts > 0 && (stream.part >= 0 || pin(stream, parts))) {
                int p = stream.part;
                // A NaN position marks a part that is no longer posed.
                if (Float.isNaN(positions[p * 3])) {
                    streams.remove(i);
                    continue;
                }
                Quaternionf turn = new Quaternionf(rotations[p * 4], rotations[p * 4 + 1], rotations[p * 4 + 2],
                        rotations[p * 4 + 3]);
                Vector3f offset = turn.transform(new Vector3f(stream.partLocal));
                Vector3f dir = turn.transform(new Vector3f(stream.partOut));
                at = new Vec3(positions[p * 3] + offset.x, positions[p * 3 + 1] + offset.y, positions[p * 3 + 2] + offset.z);
                out = new Vec3(dir.x, dir.y, dir.z);
                // Carry the part's movement into the drops, unless it jumped
                // too far in one tick.
                Vec3 stepped = stream.last == null ? Vec3.f_82478_ : at.m_82546_(stream.last);
                motion = stepped.m_82556_() > 0.25 ? Vec3.f_82478_ : stepped;
            } else {
                at = bodyAt(stream);
                out = stream.out.m_82524_(-victim.f_20883_ * 0.017453292f);
                // Without a part, follow the body's horizontal motion.
                Vec3 moving = victim.m_20184_();
                motion = new Vec3(moving.f_82479_, 0, moving.f_82481_);
            }
            // Stored every tick in both branches, so pin and the next step measure from the latest
            // position.
            stream.last = at;
            droplets.emitting(victim.m_19879_());
            // Emission eases off as the stream runs out.
            float strength = (float) stream.left / stream.total;
            // Later ticks add less, so the flow tapers to nothing.
            stream.carry += stream.perTick * strength;
            RandomSource random = stream.random;
            while (stream.carry >= 1f) {
                stream.carry -= 1f;
                Vec3 d = cone(random, out, 0.25f);
                // Throw speed falls from full power at the start to 35% near the end, with a
                // random 0.75–1.15 factor.
                float speed = stream.power * (0.35f + strength * 0.65f) * (0.75f + random.m_188501_() * 0.4f);
                float size = 0.032f * (float) Math.exp(random.m_188583_() * 0.35);
                size = Mth.m_14036_(size, 0.015f, 0.07f) * dropletSize();
                droplets.spawn(at.f_82479_, at.f_82480_, at.f_82481_,
                        (float) (d.f_82479_ * speed + motion.f_82479_), (float) (d.f_82480_ * speed + motion.f_82480_),
                        (float) (d.f_82481_ * speed + motion.f_82481_), size, stream.blood.color(), stream.blood.dried(), 1, 0.85f + random.m_188501_() * 0.25f, 120);
            }
            droplets.emitting(-1);
            stream.left--;
        }
    }

    /**
     * Rotates the stored yaw-free offset back by the current body yaw and adds it to the body
     * position, so the wound turns with the body.
     */
    private static Vec3 bodyAt(Stream stream) {
        return stream.victim.m_20182_().m_82549_(stream.local.m_82524_(-stream.victim.f_20883_ * 0.017453292f));
    }

    /**
     * Pins the stream to the nearest posed part, storing the wound position
     * and direction in that part's local frame.
     */
    private boolean pin(Stream stream, int parts) {
        // Uses the last tick's wound position if there is one, otherwise the body-frame position.
        Vec3 at = stream.last != null ? stream.last : bodyAt(stream);
        Vec3 out = stream.out.m_82524_(-stream.victim.f_20883_ * 0.017453292f);
        int best = -1;
        double score = Double.MAX_VALUE;
        // Picks the posed part whose origin is nearest the wound, skipping NaN slots and never
        // reading past MAX_PARTS.
        for (int p = 0; p < Math.min(parts, MAX_PARTS); p++) {
            if (Float.isNaN(positions[p * 3])) continue;
            double d = at.m_82531_(positions[p * 3], positions[p * 3 + 1], positions[p * 3 + 2]);
            if (d < score) {
                score = d;
                best = p;
            }
        }
        if (best < 0) return false;
        // The conjugate is the inverse rotation for a unit quaternion, taking world offsets into
        // the part's frame; tick applies the unconjugated rotation to bring them back.
        Quaternionf turn = new Quaternionf(rotations[best * 4], rotations[best * 4 + 1], rotations[best * 4 + 2],
                rotations[best * 4 + 3]).conjugate();
        stream.part = best;
        stream.partLocal = turn.transform(new Vector3f((float) at.f_82479_ - positions[best * 3], (float) at.f_82480_ - positions[best * 3 + 1],
                (float) at.f_82481_ - positions[best * 3 + 2]));
        stream.partOut = turn.transform(new Vector3f((float) out.f_82479_, (float) out.f_82480_, (float) out.f_82481_));
        return true;
    }

    /**
     * Drops all pending streams; droplets already spawned are untouched.
     */
    public void clear() {
        streams.clear();
    }

    /**
     * Size grows with weight and a log-normal factor, clamped to 0.008–0.14 before the size
     * setting. Drops of 0.012 or more get the long 120 lifetime; smaller ones get 10–19.
     */
    private void throwDrop(RandomSource random, BloodType blood, Vec3 from, Vec3 throwDir, float speed, float weight) {
        float size = 0.028f * weight * (float) Math.exp(random.m_188583_() * 0.55);
        size = Mth.m_14036_(size, 0.008f, 0.14f) * dropletSize();
        // Larger drops leave slower.
        speed *= Mth.m_14036_(1.15f - size * 4f, 0.55f, 1.15f);
        droplets.spawn(from.f_82479_, from.f_82480_, from.f_82481_, (float) throwDir.f_82479_ * speed,
                (float) throwDir.f_82480_ * speed, (float) throwDir.f_82481_ * speed, size, blood.color(), blood.dried(),
                size >= 0.012f ? 1 : 4, 0.85f + random.m_188501_() * 0.25f, size >= 0.012f ? 120 : 10 + random.m_188503_(10));
    }

    private static float dropletSize() {
        return CruorClientConfig.DROPLET_SIZE.get().floatValue();
    }

    /** Uniform direction within {@code maxAngle} radians of the given axis. */
    public static Vec3 cone(RandomSource random, Vec3 axis, float maxAngle) {
        // The helper axis is chosen so it is never nearly parallel to the axis, keeping the cross
        // product non-zero.
        Vec3 helper = Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = axis.m_82537_(helper).m_82541_();
        Vec3 w = axis.m_82537_(u);
        float cosMax = Mth.m_14089_(maxAngle);
        // Drawing the cosine uniformly between cosMax and 1 spreads directions evenly over the
        // spherical cap; phi picks the angle around the axis.
        float cos = 1f - random.m_188501_() * (1f - cosMax);
        float sin = Mth.m_14116_(1f - cos * cos);
        float phi = random.m_188501_() * 6.2831855f;
        return axis.m_82490_(cos)
                .m_82549_(u.m_82490_(sin * Mth.m_14089_(phi)))
                .m_82549_(w.m_82490_(sin * Mth.m_14031_(phi)));
    }
}
