/*
 * Keeps per-creature blood state on the client and turns hits, spatter and elapsed ticks into
 * wounds, bleeding droplets, washing and death pools. Hits enter through hit, hitCorpse, hitLimb,
 * limbEnd and spatter, which find or create a Body and append Wound records under fixed caps. tick
 * must run every client tick: it sets the shared clock read by every other entry point, starts
 * tracking badly hurt creatures, drains bleed volume into droplets, fades, washes and drops
 * bodies, and moves revived creatures' bodies into remains. Wound and armour skins come from two
 * fixed slot tables that release hands back whenever a body is dropped, evicted, washed or
 * cleared.
 */
package com.brarira.cruor.client.body;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.client.sim.Droplets;
import com.brarira.cruor.client.sim.Splatter;
import com.brarira.cruor.client.sim.VoxelCollider;
import com.brarira.cruor.hit.DamageCategory;
import com.brarira.cruor.hit.HitResolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks wounded creatures: their wounds and spatter, their wound and armour
 * skins, ongoing bleeding as droplets, washing in water or rain, and the
 * blood pool laid under a fresh corpse.
 */
public final class BodyBlood {

    /** Number of wound skin slots, one per tracked body. */
    static final int MAX_BODIES = 96;
    /** Number of armour skin slots. */
    private static final int MAX_ARMOUR = 64;
    /**
     * Cap on real wounds per body; addWound drops the oldest real wound to stay under it, while
     * spatter is counted separately.
     */
    private static final int MAX_WOUNDS = 12;
    /**
     * Cap on unpainted spatter per body; together with MAX_WOUNDS it also bounds the whole wound
     * list at 36 entries.
     */
    private static final int MAX_SPATTER = 24;

    /**
     * Divisor for bleed loss: each tick a living body loses bleed / (60 * BLEED_TIME), so the
     * volume decays by a fixed fraction per tick.
     */
    private static final float BLEED_TAU = 60F;
    /** ticks after full healing before the blood starts to fade */
    private static final int HEAL_DELAY = 200;
    /**
     * Ticks the fade takes to go from 0 to 1 once it starts; fade divides the elapsed ticks by
     * this.
     */
    private static final int HEAL_FADE = 100;
    /**
     * Ticks in water to wash fully: each step adds 1/80 to the wash progress, against 1/500 in
     * rain.
     */
    private static final float WASH_TICKS = 80F;
    /** rain washes slower than being in water */
    private static final float RAIN_WASH_TICKS = 500F;

    /**
     * Receives bleeding droplets from drip.
     */
    private final Droplets droplets;

    /**
     * Receives death pools from pourUnder.
     */
    private final Splatter splatter;

    /**
     * Used by pourUnder to find the ground below a point; its hitFace and hitY are read right
     * after the sweep.
     */
    private final VoxelCollider collider;

    /** A registered hit. {@code world} is set only for hits on dead bodies,
     * whose {@code local} coords are then placeholders. */
    static final class Wound {
        /** position relative to the entity, rotated by its body yaw */
        final Vec3 local;
        /** body-space hit direction */
        final Vec3 direction;
        /** body-space slash direction for sharp wounds, else null */
        final Vec3 slash;
        /** world hit position for dead bodies, else null */
        Vec3 world;
        /**
         * Hit damage; it sets the bleed added on a living hit and whether a pierce gets an exit
         * wound (4 or more).
         */
        final float damage;
        /**
         * Seed that makes the slash tilt repeatable for the same hit; exit wounds use this seed
         * XORed with a constant so they differ from the entry.
         */
        final int seed;
        final DamageCategory category;
        /**
         * True for the far side of a pierce, whose direction points back against the hit.
         */
        final boolean exit;
        /** > 0 for spatter (its size), 0 for real wounds */
        float spatter;
        /**
         * Copied from the body's scale in addWound, or from the entity in spatter.
         */
        float scale = 1F;
        /** spatter carries its own colours; null for real wounds */
        BloodType blood;
        /** wound on a severed limb */
        boolean limb;
        /** already painted into its skin */
        boolean painted;
        /** armour check already done */
        boolean armourChecked;
        /** paint attempts */
        int tries;
        /** layers this wound was already tried on; allocated lazily */
        Set<ResourceLocation> layersTried;

        /**
         * world stays null here; only the dead-body paths set it after construction.
         */
        Wound(Vec3 local, Vec3 direction, Vec3 slash, float damage, int seed, DamageCategory category, boolean exit) {
            this.local = local;
            this.direction = direction;
            this.slash = slash;
            this.damage = damage;
            this.seed = seed;
            this.category = category;
            this.exit = exit;
        }

        void triedOn(ResourceLocation token) {
            // Most wounds are never tried on any layer, so the set is created on first use with a
            // small capacity.
            if (layersTried == null) layersTried = new HashSet<>(4);
            layersTried.add(token);
        }
    }

    /** One tracked creature: its wounds, skins and bleeding state. */
    static final class Body {
        /**
         * Entity id, also the key in bodies or remains.
         */
        final int id;
        /** refreshed periodically while the creature lives */
        BloodType blood;
        /**
         * Real wounds and spatter share one list in insertion order, so the oldest entries sit at
         * the front; the caps rely on that when they remove index-wise.
         */
        final List<Wound> wounds = new ArrayList<>();
        /** armour skins by armour texture */
        final Map<ResourceLocation, WoundSkin> armour = new HashMap<>();
        final Set<ResourceLocation> layers = new HashSet<>();
        /**
         * These sets and the layout are filled by other client code; release clears only
         * partTextures among them.
         */
        final Set<ResourceLocation> ownLayers = new HashSet<>();
        final Set<ResourceLocation> gear = new HashSet<>();
        final SharedUvs.Layout layout = new SharedUvs.Layout();
        final Set<ResourceLocation> partTextures = new HashSet<>();
        ResourceLocation baseSkin;
        /** texture drawn in place of {@link #baseSkin} */
        ResourceLocation drawnSkin;
        /** the entity's scale */
        float scale = 1F;
        /** remaining bleed volume, fractional drip carry-over, wash progress */
        float bleed, carry, wash;
        /** {@link #bleed} at the moment the body died */
        float bleedAtDeath;
        /**
         * Tick of the last hit or spatter; bodyFor evicts the body with the smallest value when
         * the table is full.
         */
        long lastHit;
        /** when spatter was last added */
        long spattered = Long.MIN_VALUE;
        /** -1 while hurt, else when the creature reached full health */
        long healedSince = -1;
        /** when it died */
        long diedAt;
        boolean died;
        WoundSkin skin;

        Body(int id, BloodType blood) {
            this.id = id;
            this.blood = blood;
        }

        /** any body wound not yet painted */
        boolean pending() {
            for (Wound wd : wounds) {
                // Limb wounds are left to pendingLimb, so these two checks split the unpainted
                // wounds without overlap.
                if (!wd.painted && !wd.limb) return true;
            }
            return false;
        }

        /** the texture to draw for {@code skin}: the drawn skin if it replaces the base skin */
        ResourceLocation drawn(ResourceLocation skin) {
            // Only the base skin is swapped; any other texture, or a null one, comes back
            // unchanged.
            return drawnSkin != null && skin != null && skin.equals(baseSkin) ? drawnSkin : skin;
        }

        boolean pendingLimb() {
            for (Wound wd : wounds) {
                if (!wd.painted && wd.limb) return true;
            }
            return false;
        }

        /** How far the body's blood has faded: 0 while hurt, rising to 1
         * after healing and the delay (or the spatter lifetime) has passed,
         * never below the wash progress. */
        float fade(long now) {
            // Example: healed at tick 1000 with no spatter gives fadeFrom 1200, so at tick 1250
            // fade is 50/100 = 0.5; before tick 1200 the ratio is negative and the result stays at
            // the wash progress.
            float gone = 0F;
            if (healedSince >= 0) {
                long fadeFrom = healedSince + HEAL_DELAY;
                /* let fresh spatter last its configured time before fading */
                if (spattered != Long.MIN_VALUE) {
                    // SPATTER_LASTS is in seconds and multiplied by 20 ticks, so recent spatter
                    // pushes the fade start later but never earlier.
                    fadeFrom = Math.max(fadeFrom,
                            spattered + CruorClientConfig.SPATTER_LASTS.get() * 20L);
                }
                gone = Mth.m_14036_((now - fadeFrom) / (float) HEAL_FADE, 0F, 1F);
            }
            return Math.max(gone, wash);
        }

        boolean wounded() {
            for (Wound wd : wounds) {
                // Only real, non-limb wounds count, so spatter alone never makes a corpse report
                // or a death pool.
                if (wd.spatter == 0F && !wd.limb) return true;
            }
            return false;
        }

        /** Drop spatter that is painted and armour-checked. */
        void settle() {
            // Real wounds are kept for dripping and corpse reports; only spatter that is fully
            // processed leaves the list.
            wounds.removeIf(wd ->
                    wd.spatter > 0F && wd.painted && wd.armourChecked);
        }
    }

    /**
     * Bodies of creatures currently tracked, keyed by entity id and capped at MAX_BODIES by
     * bodyFor.
     */
    private final Int2ObjectMap<Body> bodies = new Int2ObjectOpenHashMap<>();
    /** Bodies of creatures that came back alive after dying, kept while {@link #keep} wants them. */
    private final Int2ObjectMap<Body> remains = new Int2ObjectOpenHashMap<>();
    /** wound skin slots in use */
    private final boolean[] slots = new boolean[MAX_BODIES];
    /**
     * One flag per armour skin slot, shared by all bodies; armourFor takes the first free one and
     * release gives it back.
     */
    private final boolean[] armourSlots = new boolean[MAX_ARMOUR];
    /**
     * Unseeded source for droplet jitter, spatter seeds and drip rolls; hit geometry uses seeded
     * sources instead.
     */
    private final RandomSource random = RandomSource.m_216327_();
    /** time of the last {@link #tick} */
    private long now;
    /** Bodies that must not be dropped when their entity is gone. */
    private IntPredicate keep = id -> false;
    private static final double CORPSE_EXIT_REACH = 1.0;
    private static final double EXIT_SEARCH_BACK = 0.75;

    public BodyBlood(Droplets droplets, Splatter splatter, VoxelCollider collider) {
        this.droplets = droplets;
        this.splatter = splatter;
        this.collider = collider;
    }

    Body body(int id) {
        return bodies.get(id);
    }

    /** the kept remains for an id, else its tracked body */
    Body dead(int id) {
        // Remains win over the tracked body, so hits on the corpse of a creature that came back
        // alive paint the old body, not the new one.
        Body b = remains.get(id);
        return b != null ? b : bodies.get(id);
    }

    /** the living entity behind a tracked body, or null */
    LivingEntity creature(Body body, Level level) {
        // The identity check makes a body moved to remains, or replaced under the same id, report
        // no creature.
        return level != null && bodies.get(body.id) == body
                && level.m_6815_(body.id) instanceof LivingEntity e ? e : null;
    }

    public void keepWhile(IntPredicate keep) {
        // Replaces the whole predicate; by default nothing is kept, so gone entities' bodies are
        // dropped at once and remains never outlive one tick.
        this.keep = keep;
    }

    /** A corpse's blood, bleed volume, wound positions and pool area. */
    public record Corpse(BloodType blood, float bleed, List<Vec3> wounds, float poolArea) {}

    /** Blood state for a creature's corpse, or null if it has no body wound. */
    public Corpse corpse(LivingEntity entity) {
        // Only tracked bodies are looked at here, not remains.
        Body body = bodies.get(entity.m_19879_());
        if (body == null || !body.wounded()) return null;
        List<Vec3> positions = new ArrayList<>(body.wounds.size());
        for (Wound w : body.wounds) {
            if (w.spatter > 0F || w.limb) continue;
            // Living-hit positions are stored rotated by the body yaw; rotating by the negative
            // current yaw and adding the entity position turns them back into world coordinates.
            positions.add(w.world != null ? w.world
                    : entity.m_20182_().m_82549_(
                    w.local.m_82524_(-entity.f_20883_ * 0.017453292F)));
        }
        /* a dead body reports the volume it had when it died */
        return new Corpse(body.blood, body.died ? body.bleedAtDeath : body.bleed, positions,
                poolArea(entity, body.blood));
    }

    long now() {
        return now;
    }

    /** One-line status for the stats overlay. */
    public String stats() {
        // Skin counts cover both maps, while the first figure counts tracked bodies only.
        int skins = 0, armourSkins = 0;
        for (Body b : bodies.values()) {
            skins += b.skin != null ? 1 : 0;
            armourSkins += b.armour.size();
        }
        for (Body b : remains.values()) {
            skins += b.skin != null ? 1 : 0;
            armourSkins += b.armour.size();
        }
        return String.format("%d bleeding bodies, %d wound skins, %d armour skins",
                bodies.size(), skins, armourSkins);
    }

    public void hit(LivingEntity entity, Vec3 pos, Vec3 direction, float damage,
                    DamageCategory damageCategory, int seed, BloodType blood) {
        // Reuses the tracked body or creates one, evicting the least recently hit body if the
        // table is full.
        Body body = bodyFor(entity, blood);
        if (body == null) return;
        // Stored before addWound so the new wounds take the entity's current scale.
        body.scale = entity.m_6134_();
        // Body yaw in degrees converted to radians; every stored vector is rotated by it so wounds
        // stay fixed to the body as it turns.
        float yaw = entity.f_20883_ * 0.017453292F;
        // A near-zero direction falls back to +Z so the normalization and the cross products below
        // stay defined.
        Vec3 dir = direction.m_82556_() > 1.0e-6 ? direction.m_82541_() : new Vec3(0, 0, 1);

        Vec3 slash = null;
        if (damageCategory == DamageCategory.SHARP) {
            // the cut runs sideways to the hit direction, tilted by a seeded random angle
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            // When the hit is almost vertical its cross product with up vanishes, so the X axis is
            // used as the side instead.
            side = side.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
            // The seeded value is centred by subtracting 0.5 and scaled by 1.4, so one seed always
            // yields the same tilt.
            float tilt = (RandomSource.m_216335_(seed).m_188501_() - 0.5f) * 1.4f;
            // Combines the side vector with the vector perpendicular to both it and the hit
            // direction, weighted by the tilt, so the slash stays across the hit direction.
            slash = side.m_82490_(Mth.m_14089_(tilt)).m_82549_(dir.m_82537_(side).m_82490_(Mth.m_14031_(tilt)));
        }
        addWound(body, new Wound(pos.m_82546_(entity.m_20182_()).m_82524_(yaw),
                dir.m_82524_(yaw), slash == null ? null : slash.m_82524_(yaw),
                damage, seed, damageCategory, false));

        // strong pierces leave an exit wound along the same trajectory (without a slash)
        if (damageCategory == DamageCategory.PIERCE && damage >= 4) {
            // The exit point is found from the hitbox, the entry point and the normalized
            // direction.
            Vec3 exit = HitResolver.exit(entity.m_20191_(), pos, dir);
            // Skipped when the exit lies too close to the entry, so thin hitboxes don't get two
            // wounds on the same spot.
            if (exit.m_82557_(pos) > 0.04) {
                addWound(body, new Wound(exit.m_82546_(entity.m_20182_()).m_82524_(yaw),
                        dir.m_82490_(-1).m_82524_(yaw), null, damage, seed ^ 0x2b1d, damageCategory, true));
            }
        }

        /* bleed volume scales with damage and the amount settings */
        float amount = CruorClientConfig.AMOUNT.get().floatValue() * blood.amount()
                * CruorClientConfig.preset().bleed
                * CruorClientConfig.BLEED_AMOUNT.get().floatValue();
        // Only flowing blood gains volume, capped at 100; example: damage 5 with a combined amount
        // of 1 adds 5 * 4 * 1 = 20.
        if (blood.flows()) body.bleed = Math.min(100f, body.bleed + damage * 4F * amount);
        body.lastHit = now;
        // Resetting healedSince makes fade return to 0 until the creature is at full health again
        // and the delay has passed.
        body.healedSince = -1; // hurt again, fading restarts later
    }

    /** Wash a dead body's blood a step, faster in water than in rain. */
    public void rinse(int id, boolean water) {
        // Acts on remains first, so a revived creature's old corpse is the one washed.
        Body body = dead(id);
        if (body == null || !bloody(body)) return;
        // Example: in water it takes 80 calls to reach 1, in rain 500.
        body.wash = Math.min(1f, body.wash + 1f / (water ? WASH_TICKS : RAIN_WASH_TICKS));
        if (body.wash >= 1f) {
            // Skins go back to the slot tables and wounds are dropped; resetting wash to 0 then
            // makes bloody false so washing reports done.
            release(body);
            body.wounds.clear();
            body.wash = 0f;
        }
    }

    /** whether the body still has blood to wash off */
    public boolean washing(int id) {
        Body body = dead(id);
        return body != null && bloody(body);
    }

    private static boolean bloody(Body body) {
        // Partial wash progress alone keeps the body counted as bloody so washing runs to
        // completion.
        return !body.wounds.isEmpty() || body.skin != null
                || !body.armour.isEmpty() || body.wash > 0f;
    }

    /** Register a hit on a dead body at a world position. */
    public void hitCorpse(int id, BloodType blood, Vec3 pos, Vec3 direction, float damage,
                          DamageCategory category, int seed) {
        hitDead(id, blood, pos, direction, damage, category, seed, false);
    }

    /** Register a hit on a severed limb at a world position. */
    public void hitLimb(int id, BloodType blood, Vec3 pos, Vec3 direction, float damage,
                        DamageCategory category, int seed) {
        // hitCorpse has no such check; only limb hits are gated by the wounds setting here.
        if (!CruorClientConfig.WOUNDS.get()) return;
        hitDead(id, blood, pos, direction, damage, category, seed, true);
    }

    private void hitDead(int id, BloodType blood, Vec3 pos, Vec3 direction, float damage,
                         DamageCategory category, int seed, boolean limb) {
        // Unlike hit, no bleed volume is added for dead bodies; only wounds and lastHit change.
        Body body = dead(id);
        if (body == null) body = bodyFor(id, blood);
        // With no usable direction the wound points straight down.
        Vec3 dir = direction.m_82556_() > 1.0e-6 ? direction.m_82541_() : new Vec3(0, -1, 0);

        Vec3 slash = null;
        if (category == DamageCategory.SHARP) {
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            side = side.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
            float tilt = (RandomSource.m_216335_(seed).m_188501_() - 0.5f) * 1.4f;
            slash = side.m_82490_(Mth.m_14089_(tilt)).m_82549_(dir.m_82537_(side).m_82490_(Mth.m_14031_(tilt)));
        }

        // The local position is a zero placeholder; the world field carries the real position and
        // is what corpse reports.
        Wound wound = new Wound(Vec3.f_82478_, dir, slash, damage, seed, category, false);
        wound.world = pos;
        wound.limb = limb;
        // Marked as checked so armour handling never considers wounds on dead bodies or limbs.
        wound.armourChecked = true;
        addWound(body, wound);
        if (category == DamageCategory.PIERCE && damage >= 4) {
            Wound through = new Wound(Vec3.f_82478_, dir.m_82490_(-1), null, damage, seed ^ 0x2b1d, category, true);
            /* exit a quarter block further along the hit direction */
            through.world = pos.m_82549_(dir.m_82490_(0.25));
            through.limb = limb;
            through.armourChecked = true;
            addWound(body, through);
        }
        body.lastHit = now;
    }

    /** A wound at the severed end of a limb. */
    public void limbEnd(int id, BloodType blood, Vec3 pos, Vec3 direction, int seed) {
        if (!CruorClientConfig.WOUNDS.get()) return;
        Body body = dead(id);
        if (body == null) body = bodyFor(id, blood);
        // Severed ends get a fixed damage of 6 and the blunt category regardless of what cut the
        // limb.
        Wound wound = new Wound(Vec3.f_82478_, direction, null, 6f, seed,
                DamageCategory.BLUNT, false);
        wound.world = pos;
        wound.limb = true;
        wound.armourChecked = true;
        addWound(body, wound);
    }

    /**
     * Floor blood a dragged body picks up where it touches the floor at {@code pos}: spatter of
     * the given colours, smeared along {@code motion}, smaller by half for each unit of
     * {@code fade}. The body is made when there is none yet.
     */
    public void coat(int id, Vec3 pos, Vec3 motion, float load, float fade, int freshColor, int driedColor) {
        if (!CruorClientConfig.WOUNDS.get()) return;
        BloodType blood = new BloodType("spatter", freshColor, driedColor, 1f, true);
        Body body = dead(id);
        if (body == null) body = bodyFor(id, blood);
        // A full list takes no more.
        if (body.wounds.size() >= MAX_WOUNDS + MAX_SPATTER) return;
        // From below, into the body, streaked the way it was dragged.
        Vec3 slash = motion.m_82556_() > 1.0e-8 ? motion.m_82541_() : null;
        Wound wound = new Wound(Vec3.f_82478_, new Vec3(0, 1, 0), slash, 0f, random.m_188502_(),
                DamageCategory.NONE, false);
        wound.world = pos;
        wound.spatter = (0.02f + 0.04f * load) * (float) Math.pow(0.5, fade);
        wound.blood = blood;
        wound.scale = body.scale;
        wound.armourChecked = true;
        body.wounds.add(wound);
        body.spattered = now;
        body.lastHit = Math.max(body.lastHit, now);
    }

    /** Register blood spatter landing on a creature, in the given fresh and
     * dried colours. Returns false only when wounds are off or no body is
     * available; a full spatter queue still counts as handled. */
    public boolean spatter(LivingEntity entity, Vec3 impact, Vec3 motion,
                           float size, int freshColor, int driedColor) {
        if (!CruorClientConfig.WOUNDS.get()) return false;
        Body body = bodyFor(entity, BloodTypes.of(entity));
        if (body == null) return false;
        // Counts spatter not yet painted; at 24 the new spatter is dropped but still reported as
        // handled.
        int pending = 0;
        for (Wound wd : body.wounds) {
            if (wd.spatter > 0F && !wd.painted) {
                pending++;
            }
        }
        if (pending >= MAX_SPATTER) return true;
        // Same body-space conversion as hit; the flight direction doubles as the slash so the
        // spatter streaks along its motion.
        float yaw = entity.f_20883_ * 0.017453292F;
        Vec3 fly = motion.m_82556_() > 1.0e-8 ? motion.m_82541_() : new Vec3(0, -1, 0);
        Wound wound = new Wound(impact.m_82546_(entity.m_20182_()).m_82524_(yaw),
                fly.m_82524_(yaw), fly.m_82524_(yaw),
                0f, random.m_188502_(), DamageCategory.NONE, false);
        wound.spatter = size;
        wound.scale = entity.m_6134_();
        // Each spatter carries its own blood type built from the given colours, so it keeps those
        // colours whatever the body's blood.
        wound.blood = new BloodType("spatter", freshColor, driedColor,
                1f, true);
        /* when full, the new spatter replaces the oldest spatter; real wounds stay */
        if (body.wounds.size() >= MAX_WOUNDS + MAX_SPATTER) {
            int oldest = -1;
            // The first spatter in list order is the oldest because wounds are only appended.
            for (int i = 0; i < body.wounds.size() && oldest < 0; i++) {
                if (body.wounds.get(i).spatter > 0F) oldest = i;
            }
            // With no spatter in a full list there is nothing to replace; the new spatter is
            // dropped.
            if (oldest < 0) return true;
            body.wounds.remove(oldest);
        }
        body.wounds.add(wound);
        body.spattered = now;
        // Math.max keeps lastHit from moving backwards if it is already later than the current
        // clock.
        body.lastHit = Math.max(body.lastHit, now);
        return true;
    }

    private static void addWound(Body body, Wound wound) {
        // All wounds of a body take its scale at the time they are added.
        wound.scale = body.scale;
        /* cap real wounds only, dropping the oldest; spatter is not counted */
        int plain = 0;
        for (Wound wd : body.wounds) {
            if (wd.spatter == 0F) plain++;
        }
        // Example: with 12 real wounds present the first real wound in the list is removed, then
        // the new one appended, leaving 12.
        if (plain >= MAX_WOUNDS) {
            for (int i = 0; i < body.wounds.size(); i++) {
                if (body.wounds.get(i).spatter == 0F) { body.wounds.remove(i); break; }
            }
        }
        body.wounds.add(wound);
    }

    private Body bodyFor(LivingEntity entity, BloodType blood) {
        Body body = bodies.get(entity.m_19879_());
        // The id overload is reached only when the entity is not tracked yet.
        return body != null ? body : bodyFor(entity.m_19879_(), blood);
    }

    private Body bodyFor(int id, BloodType blood) {
        // Remains are not counted here, so only tracked bodies are evicted.
        if (bodies.size() >= MAX_BODIES) {
            // full: evict the least recently hit body
            Body oldest = null;
            for (Body candidate : bodies.values()) {
                if (oldest == null || candidate.lastHit < oldest.lastHit) oldest = candidate;
            }
            if (oldest != null) {
                // The evicted body's skin slots go back to the tables before it leaves the map.
                release(oldest);
                bodies.remove(oldest.id);
            }
        }
        Body body = new Body(id, blood);
        // Starting at the current clock keeps a new body from being the next one evicted.
        body.lastHit = now;
        bodies.put(id, body);
        return body;
    }

    WoundSkin skinFor(Body body, int width, int height) {
        // Reused only when the requested size matches; a size change frees the old slot and
        // texture first.
        if (body.skin != null && body.skin.width == width && body.skin.height == height) return body.skin;
        if (body.skin != null) {
            slots[body.skin.slot] = false;
            body.skin.close();
            body.skin = null;
        }
        for (int i = 0; i < MAX_BODIES; i++) {
            if (!slots[i]) {
                slots[i] = true;
                // The slot index names the texture, so each slot always maps to the same texture
                // id.
                body.skin = new WoundSkin(i, Cruor.id("wound/" + i), width, height, body.blood);
                return body.skin;
            }
        }
        // Slots are shared by tracked bodies and remains, so all 96 can be taken even with room in
        // the map.
        return null; // no free slot
    }

    /** the body's skin for one armour texture, created on demand; null if no slot is free */
    WoundSkin armourFor(Body body, ResourceLocation key, int width, int height) {
        // One skin per armour texture per body; the 64 slots are shared across all bodies.
        WoundSkin skin = body.armour.get(key);
        if (skin != null) return skin;
        for (int i = 0; i < MAX_ARMOUR; i++) {
            if (!armourSlots[i]) {
                armourSlots[i] = true;
                skin = new WoundSkin(i, Cruor.id("wound/armour_" + i), width, height, body.blood);
                body.armour.put(key, skin);
                return skin;
            }
        }
        return null;
    }

    /**
     * Frees textures and slots but leaves the wounds; the wash paths clear wounds themselves
     * afterwards.
     */
    private void release(Body body) {
        if (body.skin != null) {
            slots[body.skin.slot] = false;
            body.skin.close();
            body.skin = null;
        }
        for (WoundSkin armourSkin : body.armour.values()) {
            armourSlots[armourSkin.slot] = false;
            armourSkin.close();
        }
        body.armour.clear();
        // Cleared so the part textures are gathered again if the body gets a new skin.
        body.partTextures.clear();
    }

    /**
     * Per-tick update: starts tracking badly hurt creatures, bleeds, heals,
     * washes and drops bodies, and lays death pools.
     */
    public void tick(ClientLevel level, long now, Vec3 eye) {
        this.now = now;
        // Used squared against squared distances, both for starting to track and for dripping.
        double reach = CruorClientConfig.RENDER_DISTANCE.get();
        boolean bleedOut = CruorClientConfig.BLEEDING.get();
        float bleedCut = CruorClientConfig.BLEED_HEALTH.get().floatValue();
        /* once a second, start tracking living creatures in range below the bleed health fraction */
        if (bleedOut && bleedCut > 0f && (now % 20L == 0L)) {
            for (Entity e : level.m_104735_()) {
                if (!(e instanceof LivingEntity le) || !le.m_6084_()
                        || bodies.containsKey(e.m_19879_())) continue;
                // Example: with a fraction of 0.5 a creature with 8 of 20 health qualifies, since
                // 8 < 10.
                if (le.m_21223_() < le.m_21233_() * bleedCut && e.m_20238_(eye) < reach * reach) {
                    BloodType type = BloodTypes.of(le);
                    if (type.flows()) bodyFor(le, type);
                }
            }
        }
        for (var it = bodies.values().iterator(); it.hasNext(); ) {
            Body body = it.next();
            // A missing entity, or one that is not living, counts as gone.
            if (!(level.m_6815_(body.id) instanceof LivingEntity entity) || entity.m_213877_()) {
                /* entity gone: drop the body unless it is still needed */
                if (!keep.test(body.id)) { release(body); it.remove(); }
                continue;
            }
            if (body.died && entity.m_6084_()) {
                /* alive again after dying: the old body moves to the remains if still needed */
                it.remove();
                if (keep.test(body.id)) {
                    Body old = remains.put(body.id, body);
                    // An earlier body stored under the same id is replaced and its slots freed.
                    if (old != null) release(old);
                    continue;
                }
                release(body);
                continue;
            }
            if (now % 20L == 0L) {
                BloodType fresh = BloodTypes.of(entity);
                // The type is replaced only when the new one bleeds, so a non-bleeding reading
                // keeps the last blood.
                if (fresh.bleeds()) body.blood = fresh;
            }
            // At least 1 so the health fraction below never divides by zero.
            float max = Math.max(entity.m_21233_(), 1f);
            // Health within 0.01 of the maximum counts as full, absorbing float error.
            if (entity.m_21223_() >= max - 0.01f) {
                // Set only on the first healed tick; later ticks keep the original time so fade
                // advances.
                if (body.healedSince < 0) body.healedSince = now;
                /* fully faded: drop the body */
                if (body.fade(now) >= 1f) {
                    release(body);
                    it.remove();
                    continue;
                }
            } else {
                body.healedSince = -1;
            }
            /* water or rain washes the blood off, faster in water */
            if (entity.m_20070_() && bloody(body)) {
                boolean water = entity.m_20069_();
                body.wash = Math.min(1f, body.wash + 1f / (water ? WASH_TICKS : RAIN_WASH_TICKS));
                // A random roll against 0.25 in water or 0.04 in rain sheds a small droplet while
                // washing is still under way.
                if (body.wash < 1f && body.blood.flows()
                        && this.random.m_188501_() < (water ? 0.25f : 0.04f)) {
                    drip(entity, body, 0.02f);
                }
                if (body.wash >= 1f) {
                    release(body);
                    body.wounds.clear();
                    body.wash = 0f;
                }
            }
            if (!entity.m_6084_()) {
                // Death is recorded once; bleedAtDeath preserves the volume before it is zeroed
                // below, which is what corpse reports.
                if (!body.died) {
                    body.died = true;
                    body.diedAt = now;
                    body.bleedAtDeath = body.bleed;
                    Body old = remains.remove(body.id);
                    // A new death supersedes remains from an earlier life under the same id.
                    if (old != null) release(old);
                }
                /* lay the death pool two ticks after death */
                if (now - body.diedAt == 2L && CruorClientConfig.DEATH_POOLS.get()
                        && body.wounded() && body.blood.flows()
                        && !keep.test(body.id)) {
                    deathPool(level, entity, body);
                }
                body.bleed = 0;
                continue;
            }
            if (bleedOut && body.blood.flows()) {
                // Example: bleed 60 with BLEED_TIME 1 gives out = 60 / 60 = 1, leaving 59.
                float out = body.bleed / (BLEED_TAU * CruorClientConfig.BLEED_TIME.get().floatValue());
                body.bleed -= out;
                /* below the bleed health fraction, keep dripping at a minimum rate */
                float hp = entity.m_21223_() / max;
                if (bleedCut > 0f && hp < bleedCut) {
                    // The minimum affects dripping only, since bleed was already reduced; example:
                    // health 0.1 with fraction 0.5 gives 0.01 + 0.05 * 0.8 = 0.05.
                    out = Math.max(out, 0.01f + 0.05f * (1f - hp / bleedCut));
                }
                // Far bodies still lose volume but neither accumulate carry nor spawn droplets.
                if (entity.m_20238_(eye) > reach * reach) continue;
                body.carry += out;
                // Fractions build up across ticks: out 0.3 per tick yields a droplet roughly every
                // three to four ticks.
                while (body.carry >= 1f) {
                    body.carry -= 1f;
                    drip(entity, body, 0.032f + this.random.m_188501_() * 0.028f);
                }
            } else {
                // With bleeding off or non-flowing blood, any stored volume is discarded.
                body.bleed = 0f;
            }
        }
        for (var it = remains.values().iterator(); it.hasNext(); ) {
            Body body = it.next();
            // Remains survive only as long as keep wants them, rechecked every tick.
            if (keep.test(body.id)) continue;
            release(body);
            it.remove();
        }
        CorpseSkins.tick(now);
    }

    /** Lay a pool under a fresh corpse. */
    private void deathPool(ClientLevel level, LivingEntity entity, Body body) {
        // Starts 0.3 above the entity's position so the downward sweep begins above the ground it
        // lands on.
        pourUnder(level, entity.m_20185_(), entity.m_20186_() + 0.3,
                entity.m_20189_(), body.blood, poolArea(entity, body.blood));
    }

    /** Pool area: the clamped hitbox footprint scaled by the amount and pool settings. */
    private static float poolArea(LivingEntity entity, BloodType blood) {
        AABB box = entity.m_20191_();
        float gain = CruorClientConfig.AMOUNT.get().floatValue() * blood.amount()
                * CruorClientConfig.preset().pool
                * CruorClientConfig.DEATH_POOL_SIZE.get().floatValue();
        // The hitbox's width times its depth, bounded to 0.15 and 3, times the combined amount and
        // pool settings.
        return Mth.m_14036_((float) (box.m_82362_() * box.m_82385_()),
                0.15f, 3f) * gain;
    }

    /** Pour a pool onto the ground below a world position. */
    public void pourUnder(ClientLevel level, double x, double y, double z,
                          BloodType blood, float poolArea) {
        // Tiny or zero areas are skipped before any sweep is done.
        if (poolArea <= 0.01f) return;
        /* only onto an upward face found within 2.8 blocks below */
        boolean ground = collider.sweep(level, x, y, z,
                x, y - 2.8, z) == 1 && collider.hitFace == Direction.UP;
        // Nothing is poured over a drop deeper than the sweep, or when the first face hit is not
        // an upward one.
        if (!ground) return;
        splatter.pour(level, collider, x, collider.hitY, z,
                poolArea, blood.color(), blood.dried(), 260);
    }

    /** Drop one droplet from a wound, or from a random point on the hitbox
     * if the body has no open wound. */
    private void drip(LivingEntity entity, Body body, float size) {
        // Some entities get no droplets at all, checked before any work.
        if (entity.m_5833_()) return;
        /* wounds with a world position belong to dead bodies; they don't drip here */
        List<Wound> active = new ArrayList<>(body.wounds.size());
        for (Wound wound : body.wounds) {
            // Spatter, limb wounds and dead-body wounds are left out; only living-hit wounds serve
            // as drip points.
            if (wound.spatter == 0F && !wound.limb && wound.world == null) active.add(wound);
        }
        Vec3 anchor;
        if (!active.isEmpty()) {
            /* favour the most recent wounds */
            int i = active.size() - 1
                    - Math.min(active.size() - 1, (int) (this.random.m_188501_() * this.random.m_188501_() * active.size()));
            Wound wound = active.get(i);
            anchor = entity.m_20182_().m_82549_(
                    wound.local.m_82524_(-entity.f_20883_ * 0.017453292F));
        } else {
            // With no usable wound a point is picked around the hitbox at a random angle and a
            // height within its vertical bounds.
            AABB box = entity.m_20191_();
            float a = this.random.m_188501_() * 6.2831855F;
            anchor = new Vec3(entity.m_20185_() + Mth.m_14089_(a) * box.m_82362_() * 0.5,
                    Mth.m_14139_(0.2 + this.random.m_188500_() * 0.4, box.f_82289_, box.f_82292_),
                    entity.m_20189_() + Mth.m_14031_(a) * box.m_82385_() * 0.5);
        }
        Vec3 vel = entity.m_20184_();
        // The emitting id is set only around this spawn and reset to -1 afterwards, so spawns
        // elsewhere are not tied to this entity.
        droplets.emitting(entity.m_19879_());
        // Small horizontal jitter and a start just below the anchor; the entity's horizontal
        // motion is partly passed on so drops trail a moving creature.
        droplets.spawn(anchor.f_82479_ + (this.random.m_188501_() - 0.5F) * 0.06,
                anchor.f_82480_ - 0.05,
                anchor.f_82481_ + (this.random.m_188501_() - 0.5F) * 0.06,
                (float) vel.f_82479_ * 0.6f, -0.02f, (float) vel.f_82481_ * 0.6f,
                size, body.blood.color(), body.blood.dried(), 3,
                0.85f + this.random.m_188501_() * 0.2f, 120);
        droplets.emitting(-1);
    }

    public void clear() {
        // Every body in both maps returns its slots before the maps are emptied, leaving all slot
        // flags free.
        for (Body body : bodies.values()) {
            release(body);
        }
        bodies.clear();
        for (Body body : remains.values()) {
            release(body);
        }
        remains.clear();
        // Shared mask and corpse skin caches are cleared alongside the bodies.
        SkinMasks.clear();
        CorpseSkins.clear();
    }
}
