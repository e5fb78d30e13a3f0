/*
 * Holds one shared instance of every blood simulation and drives them from a single per-tick entry
 * point. Server hits enter through hit, which spreads blood to spray, bodies and gear and plays
 * sounds. Block changes enter through blockChanged, and breaks wait a grace period before splatter
 * reacts to them. tick notices when the client level changes, and then saves, clears and reloads
 * stains for the new world and dimension. It also advances the private clock and steps every
 * simulation in a fixed order.
 */
package com.brarira.cruor.client;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.client.body.BodyBlood;
import com.brarira.cruor.client.body.GearBlood;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.client.decal.StainStore;
import com.brarira.cruor.client.decal.Surface;
import com.brarira.cruor.client.dev.Perf;
import com.brarira.cruor.client.sim.Clouds;
import com.brarira.cruor.client.sim.Droplets;
import com.brarira.cruor.client.sim.Flies;
import com.brarira.cruor.client.sim.Footprints;
import com.brarira.cruor.client.sim.Splatter;
import com.brarira.cruor.client.sim.SprayEmitter;
import com.brarira.cruor.client.sim.VoxelCollider;
import com.brarira.cruor.compat.Compat;
import com.brarira.cruor.hit.DamageCategory;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Owns every simulation and drives them (hits, blocks, ticks, level changes). */
public final class ClientBlood {
    private ClientBlood() {
    }

    public static final VoxelCollider COLLIDER = new VoxelCollider();
    public static final StainStore STAINS = new StainStore();
    public static final Droplets DROPLETS = new Droplets();
    public static final Clouds CLOUDS = new Clouds();
    /**
     * The simulations are wired by constructor: splatter writes into stains and droplets, and
     * spray, body and gear blood all emit droplets.
     */
    public static final Splatter SPLATTER = new Splatter(STAINS, DROPLETS);
    public static final SprayEmitter SPRAY = new SprayEmitter(DROPLETS);
    public static final BodyBlood BODIES = new BodyBlood(DROPLETS, SPLATTER, COLLIDER);
    public static final GearBlood GEAR = new GearBlood(DROPLETS);
    public static final Footprints FOOTPRINTS = new Footprints();
    /** Filled and ticked by the Ragdollified integration's CorpseFlies. */
    public static final Flies FLIES = new Flies();

    static {
        // Static initializers run in textual order, so every field above already exists when these
        // links are made.
        DROPLETS.setClouds(CLOUDS);
        // Droplets that hit a body are handed to body blood as spatter.
        DROPLETS.setCatcher(BODIES::spatter);
    }

    /**
     * Only used to vary sound choice and pitch.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Ticks a broken block's position waits before splatter sees its final state.
     */
    private static final int BREAK_GRACE = 10;

    /** A block that broke but has not yet settled. */
    private record Broken(BlockState oldState, long at) {
    }

    /**
     * Keyed by the packed long form of the block position, so there is at most one pending break
     * per position.
     */
    private static final Long2ObjectMap<Broken> BROKEN = new Long2ObjectOpenHashMap<>();

    /** The client's own tick counter. Outlives levels, which the world's time does not. */
    private static long time;

    private static ClientLevel level;
    private static StainSprites.Style style;

    /** Where the loaded stains belong. Resolved on arrival, not on leaving. */
    private static String world;
    private static ResourceLocation dimension;

    public static long time() {
        return time;
    }

    /**
     * Stops early when the blood type does not bleed or the category is NONE. Only SHARP or BLUNT
     * hits with a known attacker bloody that attacker's gear and throw back-spatter.
     */
    public static void hit(LivingEntity entity, LivingEntity attacker, Vec3 point,
                           Vec3 worldDir, float damage, float speed, DamageCategory category,
                           boolean fatal, int seed) {
        BloodType blood = BloodTypes.of(entity);
        if (!blood.bleeds()) return;
        if (category == DamageCategory.NONE) return;

        if (!blood.flows()) {
            // Blood that doesn't flow only marks the body.
            BODIES.hit(entity, point, worldDir, damage, category, seed, blood);
            return;
        }

        SPRAY.emit(entity, point, worldDir, damage, speed, category, fatal, seed, blood);

        BODIES.hit(entity, point, worldDir, damage, category, seed, blood);

        if (attacker != null && (category == DamageCategory.SHARP || category == DamageCategory.BLUNT)) {
            GEAR.hit(attacker, blood, damage);
            SPRAY.backSpatter(attacker, entity.m_19879_(), point, damage, seed, blood);
        }

        float hitVolume = CruorClientConfig.volume(CruorClientConfig.HIT_VOLUME);
        if (hitVolume > 0) {
            // Loudness grows with damage and caps at 1. For example, 5 damage gives 0.3 + 0.3 =
            // 0.6 times the configured volume.
            play(entity, point, CruorSounds.Kind.HIT,
                    Math.min(1, 0.3f + damage * 0.06f) * hitVolume,
                    0.9f + RANDOM.m_188501_() * 0.2f);
        }
        float spurtVolume = CruorClientConfig.volume(CruorClientConfig.SPURT_VOLUME);
        // The spurt sound needs at least 4 damage unless the hit was fatal.
        if (spurtVolume > 0 && (damage >= 4 || fatal)) {
            float gush = Math.min(1, 0.2f + damage * 0.05f) * spurtVolume;
            // Heavier hits sound lower. 10 damage gives 1.1 - 0.2 = 0.9, plus up to 0.1 of random
            // variation. 1 damage clamps to 1.05.
            float pitch = Mth.m_14036_(1.1f - damage * 0.02f, 0.75f, 1.05f) + RANDOM.m_188501_() * 0.1f;
            play(entity, point, CruorSounds.Kind.SPURT, gush, pitch);
        }
    }

    private static void play(LivingEntity entity, Vec3 at, CruorSounds.Kind kind,
                             float volume, float pitch) {
        SoundEvent sound = kind.pick(RANDOM);
        // A kind may have no sound to pick, and then nothing plays.
        if (sound == null) return;
        // The sound plays locally at the hit point rather than at the entity's position.
        entity.m_9236_().m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound,
                SoundSource.NEUTRAL, volume, pitch, false);
    }

    public static void blockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || oldState == newState) return;

        long key = pos.m_121878_();
        Broken broken = BROKEN.get(key);

        // While a position waits to settle, later changes there are ignored. The settle step
        // compares against whatever state is present once the grace period ends.
        if (broken != null) return;

        // A block that turns to air is deferred instead of splattered at once.
        if (newState.m_60795_()) {
            BROKEN.put(key, new Broken(oldState, time));
            return;
        }

        SPLATTER.blockChanged(level, COLLIDER, pos, oldState, newState);
    }

    private static void settleBreaks() {
        var it = BROKEN.long2ObjectEntrySet().iterator();

        while (it.hasNext()) {
            Long2ObjectMap.Entry<Broken> entry = it.next();
            Broken broken = entry.getValue();

            // A break recorded at time 100 is settled on the tick when time reaches 110.
            if (time - broken.at() < BREAK_GRACE) continue;
            BlockPos pos = BlockPos.m_122022_(entry.getLongKey());
            // The entry is removed before the block is looked up, so each break settles exactly
            // once.
            it.remove();
            BlockState now = level.m_8055_(pos);
            // If the original block has returned by now, splatter is never told.
            if (now != broken.oldState())
                SPLATTER.blockChanged(level, COLLIDER, pos, broken.oldState(), now);
        }
    }

    public static void tick(ClientLevel current) {
        // This includes the first non-null level and a level going away. Either way the old level
        // is saved and cleared through leave before the caches reset.
        if (current != level) {
            leave();
            level = current;
            BloodTypes.INSTANCE.clearCache();
            Surface.clearCache();
            if (level != null) arrive(level);
        }
        if (level == null) return;

        var sprites = StainSprites.current();
        if (sprites != null && sprites.style != style) {
            // The first time style is set, loaded stains are kept. A later style change drops
            // stains and splatter, because they were made for the previous style's sprites.
            if (style != null) {
                STAINS.clear();
                SPLATTER.clear();
            }
            style = sprites.style;
        }
        // The clock advances before any simulation runs, so every system sees the same new value
        // this tick.
        time++;
        SPLATTER.setTime(time);

        // Pending breaks settle before droplets and splatter step, so those steps already see the
        // settled blocks.
        if (!BROKEN.isEmpty()) settleBreaks();

        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        SpecularMaps.tick();
        SPRAY.tick();
        long perf = Perf.start();
        BODIES.tick(level, time, camera);
        Perf.end(Perf.TICK_BODIES, perf);
        perf = Perf.start();
        GEAR.tick(level, time);
        Perf.end(Perf.TICK_GEAR, perf);
        Compat.tick(level, time);
        // Collider models are checked before droplets, splatter and footprints use the collider.
        COLLIDER.checkModels();
        perf = Perf.start();
        DROPLETS.tick(level, COLLIDER, SPLATTER);
        Perf.end(Perf.TICK_DROPLETS, perf);
        CLOUDS.tick(level);
        perf = Perf.start();
        SPLATTER.tick(level, COLLIDER);
        Perf.end(Perf.TICK_SPLATTER, perf);
        perf = Perf.start();
        FOOTPRINTS.tick(level, COLLIDER, SPLATTER, time, camera);
        Perf.end(Perf.TICK_FOOTPRINTS, perf);

        // Every 20 ticks.
        if (time % 20 == 0) {
            perf = Perf.start();
            STAINS.slowTick(level, time);
            Perf.end(Perf.TICK_STAINS, perf);
        }
    }

    private static void arrive(ClientLevel current) {
        // World and dimension are recorded even when stains are not kept, so that wipe can still
        // forget this world's saves.
        world = StainSaves.worldKey(Minecraft.m_91087_());
        dimension = current.m_46472_().m_135782_();

        var sprites = StainSprites.current();
        if (!CruorClientConfig.KEEP_STAINS.get() || sprites == null) return;

        // Setting style here keeps the style check in tick from clearing the stains that were just
        // loaded.
        style = sprites.style;
        StainSaves.load(STAINS, DROPLETS.plants(), world, dimension, sprites, time);
    }

    public static void leave() {
        // Only a level that was active saves anything. A second call after the level is gone just
        // clears.
        if (level != null && CruorClientConfig.KEEP_STAINS.get()) {
            StainSaves.save(STAINS, DROPLETS.plants(), world, dimension,
                    StainSprites.current(), time);
        }
        level = null;
        world = null;
        dimension = null;
        // Clearing leaves the clock and the style alone.
        clear();
    }

    /**
     * Three lines for the debug screen.
     */
    public static List<String> stats() {
        return List.of(
                String.format("Cruor: %d droplets, %d clouds, %d bloody feet, %d bloody weapons",
                        DROPLETS.count(), CLOUDS.count(), FOOTPRINTS.count(), GEAR.count()),
                "Cruor: " + STAINS.stats(),
                "Cruor: " + BODIES.stats() + ", " + SPLATTER.stats());
    }

    /**
     * Removes everything Cruor has put down, and forgets this world's saved stains.
     */
    public static void wipe() {
        // clear leaves world set, so this world's saved stains can still be found and forgotten.
        clear();
        if (world != null) StainSaves.forget(world);
    }

    public static void clear() {
        BROKEN.clear();
        DROPLETS.clear();
        CLOUDS.clear();
        STAINS.clear();
        SPLATTER.clear();
        SPRAY.clear();
        BODIES.clear();
        GEAR.clear();
        FOOTPRINTS.clear();
        COLLIDER.clear();
        Compat.clear();
    }
}
