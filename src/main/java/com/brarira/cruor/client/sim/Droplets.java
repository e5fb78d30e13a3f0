/*
 * Simulates and draws client-side blood droplets, with each droplet's state held in parallel
 * arrays packed into slots 0..count-1. Each tick, tick() ages bursts, updates plant stains every
 * 20 game ticks and gathers living targets near the previous tick's droplet bounds. It then steps
 * each droplet and settles it in a fixed order: fluid at birth, an entity strike, a plant hit, a
 * landing or fluid entry, expiry, or survival with refreshed bounds and light. render() and
 * renderPlants() both fill one shared quad builder through vertex() and hand it to draw(), which
 * closes and submits it. The pack flag and flatSprites are set before any vertex is emitted,
 * because vertex() reads them for every vertex.
 */
package com.brarira.cruor.client.sim;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorShaders;
import com.brarira.cruor.client.ShaderPacks;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.client.dev.Perf;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side blood droplets: sprites moving under gravity and drag (or, for mist, relaxing toward the
 * air around them), each swept against the world by a {@link VoxelCollider}. State lives in parallel
 * arrays so the per-tick loop runs without allocating. Droplets that land are handed to the
 * {@link Splatter}, droplets that enter water or lava to the fluid effects, and droplets that strike a
 * living entity to the {@link Catcher}.
 */
public final class Droplets {

    /**
     * Droplet kind flags: {@code STAIN} leaves marks where it lands, {@code DRIP} marks a drip falling
     * off a surface, {@code MIST} follows the aerosol model instead of plain gravity and drag.
     */
    public static final int PLAIN = 0;
    /**
     * Kinds are bit flags combined with |, so a drip is STAIN | DRIP (3) and a marking mist
     * droplet is MIST | STAIN (5); each droplet stores them in one byte.
     */
    public static final int STAIN = 1;
    public static final int DRIP = 2;
    public static final int MIST = 4;

    /** Per-tick gravity and drag of a falling droplet. */
    private static final float GRAVITY = 0.055f, DRAG = 0.0022f;
    /**
     * Upper bound on any droplet's life in ticks; spawn clamps the requested lifetime to it, so
     * the value fits the short life array.
     */
    private static final int MAX_AGE = 120;
    /**
     * World size of one sprite texel, 1/16 of a block; pixel sprites, streaks, trails and hanging
     * drips are all measured in multiples of it.
     */
    private static final float TEXEL = 0.0625f;

    /**
     * A burst lives BURST_TICKS ticks, counted in tick(), and renderBursts spreads its animation
     * frames over that same span.
     */
    private static final int MAX_BURSTS = 64, BURST_TICKS = 6;
    /** Linear streak term, so a fast droplet doesn't display as its own sprite-sized point. */
    private static final float STRETCH = 0.5f;
    /**
     * Ticks over which a drip's tint blends from its face shade to the droplet brightness, and over
     * which mist fades out at the end of its life.
     */
    private static final float LEAVE_TICKS = 6f;

    /** Settling pull on a mist droplet per tick of its relaxation time, capped at {@link #MAX_SINK}. */
    private static final float AIR_GRAVITY = 0.024525002f, MAX_SINK = 0.06f;
    /** Per-tick decay of the air velocity a mist droplet relaxes toward. */
    private static final float AIR_DECAY = 0.85f;
    /** Random stir added to that air each tick, so the cloud spreads as it goes. */
    private static final float STIR = 0.0025f;

    /**
     * Length of every per-droplet array; only resize changes it, and resize also empties the
     * arrays.
     */
    private int capacity;
    /**
     * Live droplets fill slots 0..count-1 with no gaps, because remove() moves the last slot into
     * the freed one.
     */
    private int count;
    /**
     * It advances only when the arrays are full, wrapping at capacity.
     */
    private int cursor; // ring overwrite when full
    /**
     * px, py and pz hold the position at the start of the last tick, so render can interpolate
     * toward x, y, z with partialTick.
     */
    private double[] x, y, z, px, py, pz, top;
    /**
     * Velocities are in blocks per tick. leave holds a drip's starting face shade and is -1 for
     * every other droplet. tau is the mist relaxation time in ticks and is 0 for droplets that are
     * not mist.
     */
    private float[] vx, vy, vz, size, shade, leave, tau;
    /** Air velocity the droplet's drag relaxes toward: the plume's own air. */
    private float[] airX, airY, airZ;
    /**
     * color and dried are passed on to landings, plant marks and catches; light is packed light,
     * -1 until first sampled; source is the emitter's entity id.
     */
    private int[] color, dried, light, source;

    /** Entity id of the emitter that droplets spawned now are tagged with, or -1; a droplet never strikes its own source. */
    private int emitting = -1;
    /**
     * age counts the ticks survived; the droplet expires once age passes life.
     */
    private short[] age, life;
    private byte[] flags;

    /**
     * Kept oldest first, so removing index 0 drops the oldest burst.
     */
    private final List<Burst> bursts = new ArrayList<>();
    private Clouds clouds;
    /**
     * One mutable position reused for every light and fluid lookup, so no BlockPos is allocated
     * per droplet.
     */
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

    /** One vertex builder reused every frame instead of allocating a new one. */
    private final BufferBuilder builder = new BufferBuilder(1 << 16);

    /**
     * Created on the first draw and released by close().
     */
    private VertexBuffer buffer;
    /**
     * Whether to emit shader-pack geometry, latched once per render; see {@link #vertex}.
     */
    private boolean pack;

    /** Wetness handed to the pack's band for the vertices emitted next; set by {@link #wet(float)}. */
    private float wet = 1f;

    /** The sprite set whose flat layout the shader-pack vertices are mapped into. */
    private StainSprites.Set flatSprites;

    /** Cap on living targets scanned per tick. */
    private static final int MAX_TARGETS = 48;

    /**
     * Receives droplets that strike a living entity; returns true if it took the droplet.
     */
    public interface Catcher {
        /**
         * strike passes the world point where the move enters the entity's box, the droplet
         * velocity, its size, its shaded fresh color and its dried color.
         */
        boolean caught(LivingEntity entity, Vec3 point, Vec3 direction, float size, int color, int dried);
    }

    private Catcher catcher;

    /** The boxes of bodies on the ground, which droplets run off rather than pass through. */
    private final BodyShields shields = new BodyShields();

    public BodyShields shields() { return shields; }

    /**
     * Stains on plants: marked from tick(), updated every 20 game ticks, and drawn by
     * renderPlants, which passes this instance to it.
     */
    private final PlantBlood plants = new PlantBlood();

    public PlantBlood plants() { return plants; }

    /** Tags the droplets spawned from now on with the emitting entity's id. */
    public void emitting(int id) { this.emitting = id; }
    /**
     * Filled by findTargets at the same indices, so strike reads each entity's box once per tick
     * instead of once per droplet.
     */
    private final List<LivingEntity> targets = new ArrayList<>();
    private final List<AABB> targetBoxes = new ArrayList<>();
    /** Bounds of the live droplets, used to query nearby targets at the start of the next tick. */
    private double lowX = Double.MAX_VALUE, lowY = Double.MAX_VALUE, lowZ = Double.MAX_VALUE;
    private double highX = -Double.MAX_VALUE, highY = -Double.MAX_VALUE, highZ = -Double.MAX_VALUE;

    /**
     * Starts at the config default; the first tick() resizes to the current config value if the
     * two differ.
     */
    public Droplets() { resize(CruorClientConfig.MAX_DROPLETS.getDefault()); }

    public void setClouds(Clouds clouds) { this.clouds = clouds; }

    public void setCatcher(Catcher catcher) { this.catcher = catcher; }
    /**
     * Reallocates every per-droplet array at newCapacity and forgets all live droplets; bursts and
     * plant stains are kept.
     */
    private void resize(int newCapacity) {
        capacity = newCapacity;
        x = new double[capacity]; y = new double[capacity]; z = new double[capacity];
        px = new double[capacity]; py = new double[capacity]; pz = new double[capacity];
        top = new double[capacity]; // highest Y reached: the fall height on landing
        vx = new float[capacity]; vy = new float[capacity]; vz = new float[capacity];
        size = new float[capacity]; shade = new float[capacity];
        leave = new float[capacity];
        tau = new float[capacity]; airX = new float[capacity]; airY = new float[capacity]; airZ = new float[capacity];
        color = new int[capacity]; dried = new int[capacity]; light = new int[capacity];
        source = new int[capacity];
        age = new short[capacity]; life = new short[capacity]; flags = new byte[capacity];
        count = 0; cursor = 0;
    }

    public int count() { return count; }

    /** Live drips (droplets flagged {@code DRIP}) whose position lies inside the given box. */
    public int dripsIn(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            if ((flags[i] & DRIP) != 0 && x[i] >= minX && x[i] <= maxX && y[i] >= minY && y[i] <= maxY
                    && z[i] >= minZ && z[i] <= maxZ) n++;
        }
        return n;
    }

    /** Live droplets lying deeper than {@code margin} inside the bodies' boxes ({@link BodyShields#depth}). */
    public int insideBodies(float margin) {
        int n = 0;
        for (int i = 0; i < count; i++) if (shields.depth(x[i], y[i], z[i]) > margin) n++;
        return n;
    }

    /**
     * How many bodies are pouring blood now: the distinct emitting entities of droplets thrown
     * within the last tick, drips left out.
     */
    public int pours() {
        IntSet sources = new IntOpenHashSet();
        for (int i = 0; i < count; i++) if (source[i] >= 0 && age[i] <= 1 && (flags[i] & DRIP) == 0) sources.add(source[i]);
        return sources.size();
    }

    /** Live bursts: the splash sprites animating in place where blood struck. */
    public int ripples() { return bursts.size(); }

    /**
     * Empties droplets, bursts and plant stains; the arrays keep their capacity.
     */
    public void clear() { count = 0; bursts.clear(); plants.clear(); }

    /**
     * An animated sprite fixed at one position. tick() advances its age, and because light starts
     * at -1 it is sampled once, on the first render.
     */
    private static final class Burst {
        final double x, y, z;
        final boolean big, flip;
        final int color;
        int age, light = -1;
        Burst(double x, double y, double z, boolean big, boolean flip, int color) {
            this.x = x; this.y = y; this.z = z; this.big = big; this.flip = flip; this.color = color;
        }
    }

    /**
     * Queues an animated burst sprite; the oldest is dropped once {@link #MAX_BURSTS} are live.
     */
    public void burst(double bx, double by, double bz, boolean big, boolean flip, int color) {
        // Removing the head of an ArrayList shifts the rest, and the 64-entry cap bounds that
        // cost.
        if (bursts.size() >= MAX_BURSTS) bursts.remove(0);
        bursts.add(new Burst(bx, by, bz, big, flip, color));
    }

    public void spawn(double sx, double sy, double sz, float svx, float svy, float svz,
                      float dropSize, int fresh, int dry, int kind) {
        // Uses full shade and the maximum lifetime of 120 ticks.
        spawn(sx, sy, sz, svx, svy, svz, dropSize, fresh, dry, kind, 1f, MAX_AGE);
    }

    /**
     * Spawns a drip falling off a surface; its tint blends in from {@code faceShade} over its first ticks.
     */
    public void drip(double sx, double sy, double sz, float dropSize, int fresh, int dry, float faceShade) {
        // A drip starts with a fixed downward speed of 0.03 blocks per tick. Setting leave after
        // spawn makes render blend its tint and, with pixel sprites, draw it as a streak.
        int i = spawn(sx, sy, sz, 0f, -0.03f, 0f, dropSize, fresh, dry, STAIN | DRIP, 1f, MAX_AGE);
        leave[i] = faceShade;
    }

    /**
     * Returns the slot index so callers can set more per-droplet fields afterwards, as drip and
     * mist do.
     */
    public int spawn(double sx, double sy, double sz, float svx, float svy, float svz,
                      float dropSize, int fresh, int dry, int kind, float dropShade, int lifetime) {
        int i;
        // While there is room the next free slot is appended. Once the arrays are full, the
        // droplet at cursor is overwritten in whatever state it was in.
        if (count < capacity) i = count++;
        else { i = cursor; cursor = (cursor + 1) % capacity; } // overwrite in ring order
        // Previous and current positions start equal, so the first frame draws the droplet in
        // place. top starts at the spawn height and only rises, which gives the fall height on
        // landing.
        px[i] = x[i] = sx; py[i] = y[i] = top[i] = sy; pz[i] = z[i] = sz;
        vx[i] = svx; vy[i] = svy; vz[i] = svz;
        size[i] = dropSize; shade[i] = dropShade; leave[i] = -1f;
        // Mist relaxation time from the droplet size expressed in microns.
        float microns = 100f * dropSize / 0.008f;
        // Example: dropSize 0.008 gives 100 microns and, through stokesTau, tau 0.65 ticks;
        // mist() then overwrites this with a tau from its own micron value.
        tau[i] = (kind & MIST) != 0 ? stokesTau(microns) : 0f;
        airX[i] = airY[i] = airZ[i] = 0f;
        // Example: a requested lifetime of 200 is stored as 120.
        color[i] = fresh; dried[i] = dry; age[i] = 0; life[i] = (short) Math.min(lifetime, MAX_AGE);
        // light -1 forces a light sample on the droplet's first surviving tick.
        flags[i] = (byte) kind; light[i] = -1; source[i] = emitting;
        // Widening the bounds here lets findTargets, at the next tick, cover droplets spawned
        // since the last tick.
        lowX = Math.min(lowX, sx); lowY = Math.min(lowY, sy); lowZ = Math.min(lowZ, sz);
        highX = Math.max(highX, sx); highY = Math.max(highY, sy); highZ = Math.max(highZ, sz);
        return i;
    }

    /**
     * Spawns a mist droplet of {@code microns} diameter that relaxes toward the air velocity
     * {@code (ax, ay, az)}; with {@code marks} it leaves stains where it lands.
     */
    public int mist(double sx, double sy, double sz, float svx, float svy, float svz,
                     float microns, float ax, float ay, float az,
                     int fresh, int dry, boolean marks, float dropShade, int lifetime) {
        // Render size grows with the droplet diameter, capped at 400 microns.
        float radius = 0.006f + Math.min(microns, 400f) * 1e-5f;
        // Example: 100 microns gives a radius of 0.006 + 0.001 = 0.007; anything above 400 microns
        // renders at 0.01.
        int i = spawn(sx, sy, sz, svx, svy, svz, radius, fresh, dry,
                MIST | (marks ? STAIN : PLAIN), dropShade, lifetime);
        // Replaces the tau that spawn derived from the render radius with one based on the real
        // diameter.
        tau[i] = stokesTau(microns);
        airX[i] = ax; airY[i] = ay; airZ[i] = az;
        return i;
    }

    /**
     * Droplet relaxation time in ticks for Stokes drag, growing with the square of the diameter.
     */
    private static float stokesTau(float microns) {
        // d is the diameter in units of 100 microns. Example: 100 microns gives 0.65 ticks, and 10
        // microns gives 0.0065, which is raised to the 0.02 floor so exp(-1/tau) in aerosol stays
        // tiny but finite.
        float d = microns / 100f;
        return Math.max(0.02f, 0.65f * d * d);
    }

    /**
     * One tick of a mist droplet: its velocity relaxes exponentially toward the surrounding air (minus a
     * settling sink), {@code step} receives the displacement over the tick, and the air itself decays
     * and is stirred a little. The relaxation time is shortened by a Schiller-Naumann correction when
     * the Reynolds number is significant.
     */
    private void aerosol(int i, float[] step) {
        // rx, ry and rz are the droplet's velocity relative to the air it relaxes toward.
        float dt = tau[i];
        float rx = vx[i] - airX[i], ry = vy[i] - airY[i], rz = vz[i] - airZ[i];
        float speed = Mth.m_14116_(rx * rx + ry * ry + rz * rz);
        // Recovers the diameter by inverting stokesTau's 0.65·d² (apart from its 0.02 floor): tau
        // 0.65 gives back 100 microns.
        float microns = 100f * Mth.m_14116_(dt / 0.65f);
        // Example: a relative speed of 0.1 at 100 microns gives re 13.26, so the correction
        // divides tau by about 1.89, from 0.65 to about 0.34. At re 0.1 or below, the plain Stokes
        // time is kept.
        float re = speed * microns * 1.326f;
        if (re > 0.1f) dt /= 1f + 0.15f * (float) Math.pow(re, 0.687);
        // k is the fraction of the velocity gap left after one tick. Example: tau 0.65 gives k ≈
        // 0.215 and span ≈ 0.51.
        float k = (float) Math.exp(-1f / dt);
        float span = dt * (1f - k); // displacement factor of the exponential over one tick
        // The settling speed grows with tau up to the cap: tau 0.65 sinks about 0.016 blocks per
        // tick, and any tau above about 2.45 sinks the full 0.06.
        float sink = Math.min(MAX_SINK, AIR_GRAVITY * dt);
        float tx = airX[i], ty = airY[i] - sink, tz = airZ[i];
        // The step is the exact integral of the exponential approach over one tick, so movement
        // stays consistent even when tau is far shorter than a tick.
        step[0] = tx + (vx[i] - tx) * span; step[1] = ty + (vy[i] - ty) * span; step[2] = tz + (vz[i] - tz) * span;
        // Velocity is updated after the step, because the step has to start from the velocity at
        // the beginning of the tick.
        vx[i] = tx + (vx[i] - tx) * k; vy[i] = ty + (vy[i] - ty) * k; vz[i] = tz + (vz[i] - tz) * k;
        // The air keeps 85% each tick, so an initial push falls to about half within four ticks
        // (0.85^4 ≈ 0.52), while the random term scaled by STIR keeps the cloud spreading.
        airX[i] = airX[i] * AIR_DECAY + (float) random.m_188583_() * STIR;
        airY[i] = airY[i] * AIR_DECAY + (float) random.m_188583_() * STIR;
        airZ[i] = airZ[i] * AIR_DECAY + (float) random.m_188583_() * STIR;
    }

    private final float[] step = new float[3];
    private final RandomSource random = RandomSource.m_216327_();

    /**
     * Advances every droplet by one tick.
     */
    public void tick(Level level, VoxelCollider collider, Splatter splatter) {
        // The config is read every tick, so a changed droplet cap takes effect on the next tick.
        int wanted = CruorClientConfig.MAX_DROPLETS.get();
        if (wanted != capacity) resize(wanted); // resizing drops every live droplet
        // Each burst ages once per tick and is dropped on reaching BURST_TICKS, so it lives six
        // ticks.
        for (var it = bursts.iterator(); it.hasNext(); ) { if (++it.next().age >= BURST_TICKS) it.remove(); }
        // Plant stains are updated only when the level's game time is a multiple of 20.
        if (level.m_46467_() % 20L == 0L) plants.tick(level);
        // This has to run before the bounds are reset below, because it queries around the bounds
        // gathered during the last tick and by spawns since.
        findTargets(level);
        // The bounds restart empty and are rebuilt only from survivors. If none survive, low stays
        // above high and findTargets skips its query next tick.
        lowZ = lowY = lowX = Double.MAX_VALUE;
        highZ = highY = highX = -Double.MAX_VALUE;
        // Droplets whose next Y falls under this floor, 8 below the value the level reports, are
        // removed.
        int minY = level.m_141937_() - 8;

        // i advances only when droplet i survives. remove moves the last droplet into slot i, and
        // it is processed in the same pass, so every droplet is stepped exactly once.
        for (int i = 0; i < count; ) {
            px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
            boolean mist = (flags[i] & MIST) != 0;
            double nx, ny, nz;
            if (mist) {
                aerosol(i, step);
                nx = x[i] + step[0]; ny = y[i] + step[1]; nz = z[i] + step[2];
            } else {
                // Drag is stronger for smaller droplets.
                float d = 1f - Math.min(0.5f, DRAG / size[i]);
                // Example: size 0.02 gives d = 1 - 0.11 = 0.89, while size 0.004 would give 0.45
                // and is held at 0.5 by the cap. Gravity is subtracted before drag is applied, the
                // order aim() inverts.
                vx[i] *= d; vy[i] = (vy[i] - GRAVITY) * d; vz[i] *= d;
                nx = x[i] + vx[i]; ny = y[i] + vy[i]; nz = z[i] + vz[i];
            }

            // A droplet born inside a fluid enters it at once.
            if (age[i] == 0 && !mist) {
                // Only a non-mist droplet checks this, and only on its first tick. A spawn point
                // inside fluid goes straight to enterFluid with lava picked by the fluid's tag,
                // with no sweep at all.
                lightPos.m_122169_(x[i], y[i], z[i]);
                if (!level.m_6425_(lightPos).m_76178_()) {
                    enterFluid(level, splatter, i, x[i], y[i], z[i],
                            level.m_6425_(lightPos).m_205070_(FluidTags.f_13132_));
                    remove(i);
                    continue;
                }
            }

            // Only staining droplets can strike entities, and only when findTargets found some. A
            // strike ends the droplet before any block or plant test.
            if (!targets.isEmpty() && (flags[i] & STAIN) != 0 && strike(i, nx, ny, nz)) { remove(i); continue; }

            // A result of 1 is handled as a landing and 2 as fluid entry, both using the
            // collider's hit fields; any other value lets the droplet fly on.
            int result = collider.sweep(level, x[i], y[i], z[i], nx, ny, nz);
            // A body's box met before any block turns the droplet aside: it runs along the box and
            // goes on from its edge at a crawl, so the next ticks drop it from there.
            if (!mist && shields.deflect(x[i], y[i], z[i], nx, ny, nz, result == 0 ? 1 : collider.hitFraction)) {
                nx = shields.outX; ny = shields.outY; nz = shields.outZ;
                vx[i] = shields.runX * 0.02f; vy[i] = 0f; vz[i] = shields.runZ * 0.02f;
                result = collider.sweep(level, x[i], y[i], z[i], nx, ny, nz);
            }
            // A staining droplet that reaches a plant before any block stains the plant instead.
            if ((flags[i] & STAIN) != 0 && (flags[i] & DRIP) == 0) {
                // Drips skip plants. A negative hit means no plant; the plant wins when the sweep
                // hit nothing or the plant lies at a smaller fraction of the move than
                // collider.hitFraction.
                float hit = plants.hit(level, collider, x[i], y[i], z[i], nx, ny, nz);
                if (hit >= 0 && (result == 0 || hit < collider.hitFraction)) {
                    plants.mark(level, size[i], shaded(color[i], shade[i]), dried[i], ClientBlood.time());
                    remove(i);
                    continue;
                }
            }
            if (result == 1) {
                // Droplets that do not stain vanish without a mark. The fall height is top minus
                // the hit Y, so a droplet that rose before falling reports its drop from the peak.
                long landing = Perf.start();
                if ((flags[i] & STAIN) != 0) splatter.land(level, collider, collider.hitFace, collider.hitX, collider.hitY, collider.hitZ,
                        vx[i], vy[i], vz[i], size[i], shaded(color[i], shade[i]), dried[i], (flags[i] & DRIP) != 0, (float) (top[i] - collider.hitY));
                Perf.end(Perf.DROP_LAND, landing);
                remove(i); // spent on landing
            } else if (result == 2) {
                enterFluid(level, splatter, i, collider.hitX, collider.hitY, collider.hitZ, collider.hitLava);
                remove(i);
            } else if (++age[i] > life[i]
                    || ny < minY) remove(i);
            else {
                // A survivor commits its move, raises top, widens the bounds for the next tick's
                // target search and, now and then, resamples its light.
                x[i] = nx; y[i] = ny; z[i] = nz;
                if (ny > top[i]) top[i] = ny;
                lowX = Math.min(lowX, nx); lowY = Math.min(lowY, ny); lowZ = Math.min(lowZ, nz);
                highX = Math.max(highX, nx); highY = Math.max(highY, ny); highZ = Math.max(highZ, nz);
                // Light is resampled every fourth tick, staggered across droplets.
                if (light[i] < 0 || ((age[i] + i) & 3) == 0) {
                    // Example: the droplet in slot 1 samples at ages 3, 7 and 11, and the one in
                    // slot 2 at ages 2, 6 and 10, which spreads the lookups across ticks.
                    lightPos.m_122169_(nx, ny, nz);
                    light[i] = LevelRenderer.m_109541_(level, lightPos);
                }
                i++;
            }
        }
    }

    /**
     * Refills the target list with living, non-spectating, visible entities near the droplets, up to
     * {@link #MAX_TARGETS}.
     */
    private void findTargets(Level level) {
        targets.clear();
        targetBoxes.clear();
        // With no catcher, no droplets or empty bounds (low above high) the lists stay empty, so
        // tick never calls strike.
        if (catcher == null || count == 0 || lowX > highX) return;
        if (!CruorClientConfig.SPATTER.get()) return;
        AABB area = new AABB(lowX, lowY, lowZ, highX, highY, highZ).m_82400_(1.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area,
                candidate -> candidate.m_6084_() && !candidate.m_5833_() && !candidate.m_20145_())) {
            // Entities beyond the 48th, in the order the level returns them, are ignored for this
            // tick.
            if (targets.size() >= MAX_TARGETS) break;
            targets.add(e);
            targetBoxes.add(e.m_20191_());
        }
    }

    /**
     * Whether droplet {@code i}, moving to {@code (tx, ty, tz)}, struck a target other than its source
     * and was taken by the catcher.
     */
    private boolean strike(int i, double tx, double ty, double tz) {
        // Bounds of the droplet's move segment, used for a cheap overlap test against each box
        // before the exact clip.
        double lo1 = Math.min(x[i], tx), lo2 = Math.min(y[i], ty), lo3 = Math.min(z[i], tz);
        double hi1 = Math.max(x[i], tx), hi2 = Math.max(y[i], ty), hi3 = Math.max(z[i], tz);
        Vec3 from = null, to = null;
        for (int k = 0; k < targets.size(); k++) {
            LivingEntity target = targets.get(k);
            if (target.m_19879_() == source[i]) continue;
            AABB b = targetBoxes.get(k);
            if (hi1 < b.f_82288_ || lo1 > b.f_82291_ || hi2 < b.f_82289_ || lo2 > b.f_82292_
                    || hi3 < b.f_82290_ || lo3 > b.f_82293_) continue;
            // The two vectors are built only once some box passes the overlap test, and then at
            // most once per droplet.
            if (from == null) { from = new Vec3(x[i], y[i], z[i]); to = new Vec3(tx, ty, tz); }
            if (b.m_82390_(from)) continue; // origin inside the box: no crossing to measure
            // A point comes back only when the move segment reaches the box. The first target
            // whose catcher accepts the droplet consumes it, and a refusal lets later targets try.
            Vec3 hit = b.m_82371_(from, to).orElse(null);
            if (hit != null && catcher.caught(target, hit, new Vec3(vx[i], vy[i], vz[i]),
                    size[i], shaded(color[i], shade[i]), dried[i])) return true;
        }
        return false;
    }

    /**
     * The launch velocity that carries a droplet of {@code size} from {@code muzzle} to {@code to} in
     * {@code ticks}, inverting {@link #tick}'s gravity and drag update in closed form.
     */
    public static Vec3 aim(Vec3 muzzle, Vec3 to, float size, int ticks) {
        // d is the same per-tick drag factor tick() applies at this size, so the aim matches a
        // flight that hits nothing.
        float d = 1f - Math.min(0.5f, DRAG / size);
        double sum, drop;
        // With negligible drag a droplet moves v0 per tick, and gravity adds up to g·n(n+1)/2
        // because the first tick already subtracts g.
        if (d > 0.9999f) { sum = ticks; drop = GRAVITY * ticks * (ticks + 1) * 0.5; }
        else {
            // Otherwise the displacement after n ticks is v0·sum − drop, with sum = d + d² + … +
            // dⁿ. Example: d 0.89 over 10 ticks gives sum ≈ 5.57 and drop ≈ 1.97 blocks.
            sum = d * (1 - Math.pow(d, ticks)) / (1 - d);
            drop = GRAVITY * d / (1 - d) * (ticks - sum);
        }
        Vec3 span = to.m_82546_(muzzle);
        // Solving displacement = v0·sum − drop per axis: only Y carries the drop, so it is added
        // back before dividing.
        return new Vec3(span.f_82479_ / sum, (span.f_82480_ + drop) / sum, span.f_82481_ / sum);
    }

    /**
     * A droplet reaching water or lava: lava sizzles, water plips and gains a cloud. Mist and a
     * disabled water setting leave no effect.
     */
    private void enterFluid(Level level, Splatter splatter, int i,
                             double fx, double fy, double fz, boolean lava) {
        // When this returns early nothing is drawn or spawned, but both callers still remove the
        // droplet.
        if (!CruorClientConfig.WATER.get() || (flags[i] & MIST) != 0) return;
        if (lava) splatter.sizzle(level, fx, fy, fz, size[i]);
        else {
            splatter.plip(level, fx, fy, fz, size[i],
                    (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i]));
            // The cloud starts 0.05 below the entry point and carries the droplet's horizontal
            // velocity.
            if (clouds != null) clouds.add(fx, fy - 0.05, fz, size[i], shaded(color[i], shade[i]), vx[i], vz[i]);
        }
    }

    /**
     * Bakes {@code shade} into an RGB color, clamping each channel.
     */
    private static int shaded(int rgb, float shade) {
        // Full shade returns the color unchanged. Example: 0x804020 at shade 2 gives red 256
        // clamped to 255, green 128 and blue 64, which is 0xFF8040.
        if (shade == 1f) return rgb;
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
        int b = Math.min(255, (int) ((rgb & 0xFF) * shade));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * O(1) removal by moving the last element over the removed slot.
     */
    private void remove(int i) {
        // Every per-droplet array has to be copied here; any array left out would keep the removed
        // droplet's value in slot i.
        int last = --count;
        if (i != last) {
            x[i] = x[last]; y[i] = y[last]; z[i] = z[last];
            px[i] = px[last]; py[i] = py[last]; pz[i] = pz[last];
            top[i] = top[last];
            vx[i] = vx[last]; vy[i] = vy[last]; vz[i] = vz[last];
            size[i] = size[last]; shade[i] = shade[last]; leave[i] = leave[last]; tau[i] = tau[last];
            airX[i] = airX[last]; airY[i] = airY[last]; airZ[i] = airZ[last];
            color[i] = color[last]; dried[i] = dried[last]; light[i] = light[last];
            source[i] = source[last];
            age[i] = age[last]; life[i] = life[last]; flags[i] = flags[last];
        }
        // Resets cursor to 0 when removals leave it past the last live slot.
        if (cursor > count) cursor = 0;
    }

    /**
     * Renders live droplets, hanging drips and bursts; no-op if the sprite set is unavailable.
     */
    public void render(PoseStack poseStack, Matrix4f projection, Camera camera, float partialTick,
                       Level level, List<Splatter.Hanging> hanging, long now) {
        // Returns before touching sprites, shaders or the builder when there is nothing to draw.
        if (count == 0 && hanging.isEmpty() && bursts.isEmpty()) return;
        StainSprites.Set sprites = StainSprites.current();
        if (sprites == null || sprites.family("droplet").length == 0) return;
        ShaderInstance shader = CruorShaders.stain();
        // The pack state is read once per render into a field, because vertex() checks it for
        // every vertex. With neither a stain shader nor a pack there is no way to draw.
        pack = ShaderPacks.active();
        if (shader == null && !pack) return;
        // flatSprites is set before the first vertex, since the pack path of vertex() remaps every
        // UV through it.
        if (pack) { sprites.flat(); flatSprites = sprites; }
        // Droplets always draw fully wet; renderPlants restores this value after its plants emit.
        wet = 1f;

        Vec3 cam = camera.m_90583_();
        Vector3f left = camera.m_252775_(); // camera left axis (cheap billboard)
        Vector3f up = camera.m_253028_();
        // The range is squared once, so each item is culled by comparing squared distances.
        double range = CruorClientConfig.RENDER_DISTANCE.get();
        double rangeSq = range * range;
        float brightness = CruorClientConfig.DROPLET_BRIGHTNESS.get().floatValue();

        StainSprites.Sprite[] drops = sprites.family("droplet");
        StainSprites.Sprite smallest = drops[0];
        StainSprites.Sprite largest = drops[drops.length - 1];
        // bu, bv is the center of the smallest droplet sprite. Streaks, trail ends and necks
        // sample this single point, so they take a flat color however far they stretch.
        float bu = smallest.u0() + smallest.du() * 0.5f, bv = smallest.v0() + smallest.dv() * 0.5f;

        // Opens the shared batch; droplets, hanging drips and bursts all go into it before draw()
        // closes it.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        for (int i = 0; i < count; i++) {
            // Positions are interpolated between the last two ticks and made relative to the
            // camera, which keeps the float values small near the viewer.
            float cx = (float) (px[i] + (x[i] - px[i]) * partialTick - cam.f_82479_);
            float cy = (float) (py[i] + (y[i] - py[i]) * partialTick - cam.f_82480_);
            float cz = (float) (pz[i] + (z[i] - pz[i]) * partialTick - cam.f_82481_);
            if (cx * cx + cy * cy + cz * cz > rangeSq) continue;

            int rgb = color[i];
            float tint = shade[i] * brightness;
            // A light value not yet sampled (-1) draws as 0.
            int lit = Math.max(light[i], 0);

            // A drip blends from the shade of the face it left up to the droplet brightness.
            if (leave[i] >= 0f) {
                float gather = Math.min(1f, (age[i] + partialTick) / LEAVE_TICKS);
                // Example: leave 0.6, brightness 1 and age 3 give gather 0.5, so the tint is
                // halfway between the two, 0.8 times the droplet's shade.
                tint = shade[i] * Mth.m_14179_(gather, leave[i], brightness);
            }
            float r = ((rgb >> 16) & 0xFF) / 255f * tint;
            float g = ((rgb >> 8) & 0xFF) / 255f * tint;
            float b = (rgb & 0xFF) / 255f * tint;
            // Mist fades with age and over the end of its life.
            float alpha = 0.95f;
            if ((flags[i] & MIST) != 0) {
                float lived = age[i] + partialTick;
                // Example: after 4 ticks alpha is 0.85 / 2^1.3 ≈ 0.35, and the last factor ramps
                // it down to 0 over the final 6 ticks of life.
                alpha = 0.85f / (float) Math.pow(1f + lived / 4f, 1.3) * Mth.m_14036_((life[i] - lived) / LEAVE_TICKS, 0f, 1f);
            }

            float speed = (float) Math.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i]);

            if (sprites.pixel && leave[i] >= 0) {
                // A falling drip is drawn as a streak along its travel.
                line(cx, cy, cz, vx[i], vy[i], vz[i], speed, dripTexels(size[i]), bu, bv, r, g, b, alpha, lit);
            } else if (sprites.pixel) {
                // Pixel sprites are sized in whole texels of 0.0625 world units; mist is always one texel.
                int texels = (flags[i] & MIST) != 0 ? 1
                    : Math.min(drops.length, Math.max(1, Math.round(size[i] * 40f)));
                // Example: size 0.05 rounds to 2 texels and picks the second droplet sprite; the
                // count is clamped between 1 and the number of sprites.
                StainSprites.Sprite sprite = drops[Math.min(texels, drops.length) - 1];

                float half = texels * TEXEL * 0.5f; // world size = texels × 0.0625
                square(cx, cy, cz, left, up, half,
                        sprite.u0(), sprite.v0(), sprite.u0() + sprite.du(), sprite.v0() + sprite.dv(),
                        r, g, b, alpha, lit);
                // Fast droplets trail up to three fading squares behind them.
                int trail = Math.min(3, (int) (speed * 16f * 0.5f));
                // trail is speed × 8, truncated and capped at 3, so a speed of 0.3 gives 2
                // squares; mist never trails.
                if (trail > 0 && (flags[i] & MIST) == 0) {
                    float step = TEXEL * Math.max(1, texels - 1) / speed;
                    float seam = Math.max(1, texels - 1) * TEXEL * 0.5f;
                    for (int k = 1; k <= trail; k++) {
                        // Example: a 2-texel droplet with three trail squares places them 1.5, 2.5
                        // and 3.5 texels behind its center, at 3/4, 1/2 and 1/4 of its alpha.
                        float back = step * (k + 0.5f * (texels - 1));
                        square(cx - vx[i] * back, cy - vy[i] * back, cz - vz[i] * back, left, up,
                                k == trail ? TEXEL * 0.5f : seam, bu, bv, bu, bv, r, g, b, alpha * (1f - k / (trail + 1f)), lit);
                    }
                }
            } else {
                // Mist grows 12% of its size per tick.
                float half = size[i] * 0.5f;
                // Example: after 10 ticks a mist droplet is drawn at 2.2 times its size.
                if ((flags[i] & MIST) != 0) half *= 1f + (age[i] + partialTick) * 0.12f;
                float u0 = largest.u0(), v0 = largest.v0(), u1 = u0 + largest.du(), v1 = v0 + largest.dv();
                // Moving droplets are stretched along their velocity instead of a flat camera billboard.
                if (speed > 0.02f) {
                    // Example: half 0.01 at speed 0.2 gives a half-length of 0.11 along the
                    // velocity, while the width stays 0.01.
                    float len = half + speed * STRETCH; // half-length of the stretch axis
                    float tx = vx[i] / speed * len, ty = vy[i] / speed * len, tz = vz[i] / speed * len;
                    // Width axis perpendicular to both the velocity and the view direction.
                    float ox = ty * cz - tz * cy, oy = tz * cx - tx * cz, oz = tx * cy - ty * cx;
                    float os = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
                    if (os < 1e-6f) { // view-aligned droplet: fall back to the camera's left axis
                        ox = left.x() * half; oy = left.y() * half; oz = left.z() * half;
                    } else {
                        // Scaling the cross product to length half keeps the width the same at any
                        // distance or angle to the camera.
                        float scale = half / os;
                        ox *= scale; oy *= scale; oz *= scale;
                    }
                    quad(cx, cy, cz, tx, ty, tz, ox, oy, oz, u0, v0, u1, v1, r, g, b, alpha, lit);
                } else {
                    square(cx, cy, cz, left, up, half, u0, v0, u1, v1, r, g, b, alpha, lit);
                }
            }
        }
        // Hanging drips are timed with now plus partialTick, so they animate smoothly between
        // ticks.
        renderHanging(sprites, cam, hanging, level, now + partialTick, rangeSq, bu, bv);
        renderBursts(sprites, cam, left, up, level, partialTick, rangeSq);
        // draw() runs even when every item was culled, and it returns early on an empty batch.
        draw(poseStack, projection, sprites, shader);
    }

    /**
     * Renders every stained plant through this droplet batch, or returns before a builder opens.
     */
    public void renderPlants(PoseStack poseStack, Matrix4f projection, Camera camera, Level level, long now) {
        // Repeats render's setup checks, so plant stains can be drawn in their own pass through
        // the same shared builder.
        if (plants.isEmpty()) return;
        StainSprites.Set sprites = StainSprites.current();
        if (sprites == null || sprites.family("droplet").length == 0) return;
        ShaderInstance shader = CruorShaders.stain();
        pack = ShaderPacks.active();
        if (shader == null && !pack) return;
        if (pack) { sprites.flat(); flatSprites = sprites; }

        double range = CruorClientConfig.RENDER_DISTANCE.get();
        StainSprites.Sprite smallest = sprites.family("droplet")[0];
        float bu = smallest.u0() + smallest.du() * 0.5f, bv = smallest.v0() + smallest.dv() * 0.5f;
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        // The plants emit into the open batch through this instance, with the squared range, the
        // droplet-center UV and the pack flag.
        plants.render(this, level, camera.m_90583_(), range * range, now, bu, bv, pack);
        // Restores full wetness after the plants, which may have changed it through wet().
        wet = 1f;
        draw(poseStack, projection, sprites, shader);
    }

    /** Closes the shared quad batch and draws it, through the shader pack or the stain shader. */
    private void draw(PoseStack poseStack, Matrix4f projection, StainSprites.Set sprites, ShaderInstance shader) {
        // An empty batch yields no buffer.
        BufferBuilder.RenderedBuffer mesh = builder.m_231168_();
        if (mesh == null) return;

        // Created lazily and reused by both render passes; close() releases it.
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        // The pack path uploads the mesh and lets ShaderPacks draw it between begin and end, and
        // end runs even if the draw throws.
        if (pack) {
            buffer.m_85921_();
            buffer.m_231221_(mesh);
            RenderType type = ShaderPacks.begin(sprites.flat());
            try { ShaderPacks.draw(buffer, poseStack.m_85850_().m_252922_(), projection); }
            finally { ShaderPacks.end(type); }
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The depth test state found on entry is restored afterwards.
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        // Blending on with depth writes off lets overlapping translucent quads show through each
        // other while the depth test still hides them behind terrain. Culling off keeps quads
        // visible whichever way they face.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderTexture(0, sprites.texture);
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        CruorShaders.light(shader);
        // Every state change made above is undone in finally, so a failed draw leaves no blending
        // or depth-write change behind for later rendering.
        try {
            buffer.m_85921_();
            buffer.m_231221_(mesh);
            buffer.m_253207_(poseStack.m_85850_().m_252922_(), projection, shader);
            VertexBuffer.m_85931_();
        } finally {
            Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            if (!depthTest) RenderSystem.disableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    /**
     * A streak along travel {@code (dx,dy,dz)}, widened perpendicular to both the travel and the view
     * direction so it keeps its width from any side.
     */
    private void line(float cx, float cy, float cz, float dx, float dy, float dz, float speed,
                      int texels, float bu, float bv, float r, float g, float b, float alpha, int light) {
        float ax, ay, az; // along: toward -movement (behind the head)
        // A streak with no motion defaults to pointing up.
        if (speed > 1e-4f) { ax = -dx / speed; ay = -dy / speed; az = -dz / speed; }
        else { ax = 0f; ay = 1f; az = 0f; }

        // Perpendicular to the streak and the view direction.
        float px = ay * cz - az * cy, py = az * cx - ax * cz, pz = ax * cy - ay * cx;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 1e-6f) return; // straight at the camera: nothing to draw
        // The perpendicular is not normalized, so dividing by its length here gives a half-width
        // of half a texel: one texel wide in total.
        float across = 0.5f * TEXEL / pl;

        // Example: 2 texels at speed 0.4 give a length of 0.125 + 0.2 = 0.325, centered about 0.13
        // behind the head so the front edge sits half a texel ahead of it.
        float len = texels * TEXEL + speed * STRETCH;
        float along = len * 0.5f - TEXEL * 0.5f; // center the streak just behind the head

        quad(cx + ax * along, cy + ay * along, cz + az * along,
                ax * len * 0.5f, ay * len * 0.5f, az * len * 0.5f, // half extent along travel
                px * across, py * across, pz * across, // one texel wide
                bu, bv, bu, bv, r, g, b, alpha, light);
    }

    /**
     * Texel length of a drip's bead: 3 for large drops, 2 otherwise.
     */
    public static int dripTexels(float size) {
        // The same count sets the bead length in renderHanging and, through releaseDepth, where a
        // hanging drip lets go.
        return size >= 0.045f ? 3 : 2;
    }

    /**
     * Texel length of a hanging drip, growing with its {@code progress}.
     */
    public static float hangTexels(float size, float progress) {
        // Example: below size 0.045 at progress 0.5 this gives 1 + 2·0.379 ≈ 1.76 texels, and at
        // progress 1 it reaches 1 + dripTexels.
        return 1f + dripTexels(size) * (float) Math.pow(progress, 1.4);
    }

    /**
     * Depth below the hang point at which a drip of this size is released.
     */
    public static double releaseDepth(float size) {
        // Example: a 3-texel drip is released 3.5 texels, about 0.219 blocks, below its hang
        // point.
        return (dripTexels(size) + 0.5) * TEXEL;
    }

    /**
     * Renders drips hanging under surfaces as vertical strands turned toward the camera: a thinning
     * neck, a shoulder and the bead at the bottom.
     */
    private void renderHanging(StainSprites.Set sprites, Vec3 cam, List<Splatter.Hanging> hanging,
                               Level level, float time, double rangeSq, float bu, float bv) {
        if (hanging.isEmpty()) return;
        StainSprites.Sprite[] drops = sprites.family("droplet");
        // With pixel sprites bead is null and every band samples the single bu, bv point, so the
        // strand is one flat color.
        StainSprites.Sprite bead = sprites.pixel ? null : drops[drops.length - 1]; // the bead's slice of the strip

        for (Splatter.Hanging s : hanging) {
            float cx = (float) (s.x - cam.f_82479_), cy = (float) (s.y - cam.f_82480_), cz = (float) (s.z - cam.f_82481_);
            // Horizontal distance from the camera: the strand faces it around the vertical axis.
            float sx = (float) Math.sqrt(cx * cx + cz * cz);
            // An sx near zero means the camera is straight above or below the strand, where no
            // facing direction exists.
            if (cx * cx + cy * cy + cz * cz > rangeSq || sx < 1e-4f) continue;

            // Light is resampled every 16th tick.
            if (s.light < 0 || ((int) time & 15) == 0) {
                // Because time includes partialTick, every frame in such a tick resamples, and all
                // strands resample together; light is taken 0.1 below the hang point.
                lightPos.m_122169_(s.x, s.y - 0.1, s.z);
                s.light = LevelRenderer.m_109541_(level, lightPos);
            }

            float progress = s.progress(time);
            float length = hangTexels(s.size, progress) * TEXEL;
            // Horizontal half-width perpendicular to the view.
            float ux = -cz / sx * TEXEL * 0.5f, uz = cx / sx * TEXEL * 0.5f;
            int rgb = s.colorAt(time);
            float r = ((rgb >> 16) & 0xFF) / 255f * s.shade, g = ((rgb >> 8) & 0xFF) / 255f * s.shade, b = (rgb & 0xFF) / 255f * s.shade;

            // The bead takes the bottom of the strand; the rest is a neck that thins as the drip grows.
            float beadLength = Math.min(length, dripTexels(s.size) * TEXEL);
            // Example: progress 1 below size 0.045 gives a length of 3 texels, a 2-texel bead, a
            // 1-texel neck, a 0.7-texel shoulder and a neck width factor of 0.6.
            float neck = length - beadLength;
            float thin = 1f - 0.4f * smoothstep(0.3f, 1f, progress);
            // With no neck there is no shoulder either, and the bead fills the whole strand.
            float shoulder = neck > 0f ? beadLength * 0.35f : 0f;

            float u0 = bead != null ? bead.u0() : bu;
            float du = bead != null ? bead.du() : 0f;
            float v0 = bead != null ? bead.v0() : bv;
            float dv = bead != null ? bead.dv() : 0f;
            float uM = u0 + 0.5f * du;
            float uT = 0.5f * du * thin;
            // The shoulder ends at 0.35 of the bead's texture slice, the same fraction it covers
            // of the bead's length, so the texture is not stretched.
            float vMid = v0 + dv * shoulder / beadLength; // where the shoulder ends on the bead's slice

            if (neck > 0f) {
                // Neck: a flat strip narrowing toward the shoulder.
                band(cx, cz, ux, uz, cy, 1f, cy - neck, thin,
                        r, g, b, bu, bu, bv, bu, bu, bv, s.light);
                // Shoulder: widens from the neck back to the full bead width.
                band(cx, cz, ux, uz, cy - neck, thin, cy - neck - shoulder, 1f,
                        r, g, b, uM - uT, uM + uT, v0, u0, u0 + du, vMid, s.light);
            }
            // The bead band runs from below the shoulder down to the bottom of the strand, length
            // below the hang point.
            band(cx, cz, ux, uz, cy - neck - shoulder, 1f, cy - length, 1f,
                    r, g, b, u0, u0 + du, vMid, u0, u0 + du, v0 + dv, s.light);
        }
    }

    /**
     * One quad between two horizontal cross-sections of a strand, each scaled by its own width factor.
     */
    private void band(float cx, float cz, float ux, float uz, float top, float tk, float bottom, float bk,
                      float r, float g, float b, float u, float u1, float v,
                      float b0, float b1, float vBead, int light) {
        // Corners go top-left, top-right, bottom-right, bottom-left at a fixed alpha of 0.97; the
        // half-width ux, uz is scaled by tk at the top and bk at the bottom.
        vertex(cx - ux * tk, top, cz - uz * tk, r, g, b, 0.97f, u, v, light);
        vertex(cx + ux * tk, top, cz + uz * tk, r, g, b, 0.97f, u1, v, light);
        vertex(cx + ux * bk, bottom, cz + uz * bk, r, g, b, 0.97f, b1, vBead, light);
        vertex(cx - ux * bk, bottom, cz - uz * bk, r, g, b, 0.97f, b0, vBead, light);
    }

    /**
     * Smooth ease that is 0 at or below from and 1 at or above to. Example: smoothstep(0.3, 1,
     * 0.65) is 0.5.
     */
    private static float smoothstep(float from, float to, float x) {
        float t = Mth.m_14036_((x - from) / (to - from), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Renders burst sprites as billboards, stepping through their animation frames over
     * {@link #BURST_TICKS}.
     */
    private void renderBursts(StainSprites.Set sprites, Vec3 cam, Vector3f left, Vector3f up, Level level,
                              float partialTick, double rangeSq) {
        StainSprites.Sprite[] family = sprites.family("burst");
        if (family.length == 0 || bursts.isEmpty()) return;
        // Pixel sets size bursts in 1/16-block texels, and other sets use the set's spread scale
        // per unit of sprite width.
        float texel = sprites.pixel ? TEXEL : sprites.spreadScale();
        for (Burst b : bursts) {
            float cx = (float) (b.x - cam.f_82479_), cy = (float) (b.y - cam.f_82480_), cz = (float) (b.z - cam.f_82481_);
            if (cx * cx + cy * cy + cz * cz > rangeSq) continue;
            // Big bursts use the last sprite of the family and small ones the first.
            StainSprites.Sprite sprite = family[b.big ? family.length - 1 : 0];

            // Example: 4 frames at age 3 with partialTick 0 give frame 2; the clamp keeps the last
            // tick's frame within the count.
            int frame = Math.min(sprite.frames() - 1, (int) ((b.age + partialTick) / BURST_TICKS * sprite.frames()));

            if (b.light < 0) {
                lightPos.m_122169_(b.x, b.y, b.z);
                b.light = LevelRenderer.m_109541_(level, lightPos);
            }

            // A flipped burst then swaps u0 and u1, which mirrors the frame.
            float u0 = sprite.u0() + frame * sprite.du(), u1 = u0 + sprite.du(); // frames laid out along U
            if (b.flip) { float t = u0; u0 = u1; u1 = t; }

            int rgb = b.color;
            float brightness = CruorClientConfig.DROPLET_BRIGHTNESS.get().floatValue();
            float r = ((rgb >> 16) & 0xFF) / 255f * brightness, g = ((rgb >> 8) & 0xFF) / 255f * brightness, blu = (rgb & 0xFF) / 255f * brightness;
            float half = sprite.w() * texel * 0.5f;
            square(cx, cy, cz, left, up, half, u0, sprite.v0(), u1, sprite.v0() + sprite.dv(),
                    r, g, blu, 0.95f, b.light);
        }
    }

    /**
     * Emits a camera-facing billboard quad.
     */
    private void square(float cx, float cy, float cz, Vector3f left, Vector3f up, float half,
                        float u0, float v0, float u1, float v1, float r, float g, float b, float a, int light) {
        // up is passed as the first axis, so v runs vertically on screen, and left as the second,
        // so u0 lies on the camera's left.
        quad(cx, cy, cz, up.x() * half, up.y() * half, up.z() * half,
                left.x() * half, left.y() * half, left.z() * half, u0, v0, u1, v1, r, g, b, a, light);
    }

    /**
     * Emits a quad from its center and two half-extent axes.
     */
    private void quad(float cx, float cy, float cz, float ax, float ay, float az, float sx, float sy, float sz,
                      float u0, float v0, float u1, float v1, float r, float g, float b, float a, int light) {
        // Corners go −a−s, +a−s, +a+s, −a+s; u follows the second axis (u0 at +s) and v the first
        // (v0 at +a).
        vertex(cx - ax - sx, cy - ay - sy, cz - az - sz, r, g, b, a, u1, v1, light);
        vertex(cx + ax - sx, cy + ay - sy, cz + az - sz, r, g, b, a, u1, v0, light);
        vertex(cx + ax + sx, cy + ay + sy, cz + az + sz, r, g, b, a, u0, v0, light);
        vertex(cx - ax + sx, cy - ay + sy, cz - az + sz, r, g, b, a, u0, v1, light);
    }

    /**
     * Emits one vertex. The shader-pack path gets a normal pointing back toward the camera; the stain
     * shader path gets a fixed marker normal.
     */
    void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v, int light) {
        // On the pack path color is scaled by ShaderPacks.lift and UVs are remapped into the flat
        // layout with the current wetness band. The normal is the unit vector from the vertex back
        // to the camera, since coordinates are camera-relative.
        if (pack) {
            float lift = ShaderPacks.lift(r, g, b);
            float away = Mth.m_14116_(x * x + y * y + z * z);
            // A vertex exactly at the camera would divide by zero, so it gets the upward normal
            // (0, 1, 0) instead.
            float scale = away < 1e-4f ? 0f : -1f / away;
            builder.m_5954_(x, y, z, r * lift, g * lift, b * lift, a, flatSprites.flatU(u),
                flatSprites.band(flatSprites.flatV(v), wet), OverlayTexture.f_118083_, light,
                x * scale, away < 1e-4f ? 1f : y * scale, z * scale);
            return;
        }
        // The stain shader path keeps atlas UVs and unlifted color, and writes the constant normal
        // (-2, -1, 1), which differs from the (-1, -1, wet) the other overload writes.
        builder.m_5954_(x, y, z, r, g, b, a, u, v, 0, light, -2f, -1f, 1f);
    }

    /**
     * Emits one vertex with an explicit normal for the shader-pack path; the stain shader path carries
     * {@link #wet} in the normal instead.
     */
    void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                int light, float nx, float ny, float nz) {
        // Unlike the first overload, the pack path passes the caller's normal through unchanged.
        if (pack) {
            float lift = ShaderPacks.lift(r, g, b);
            builder.m_5954_(x, y, z, r * lift, g * lift, b * lift, a, flatSprites.flatU(u),
                flatSprites.band(flatSprites.flatV(v), wet), OverlayTexture.f_118083_, light, nx, ny, nz);
            return;
        }
        // wet rides in the normal's third component, so the stain shader path receives it with
        // every vertex.
        builder.m_5954_(x, y, z, r, g, b, a, u, v, 0, light, -1f, -1f, wet);
    }

    /** Sets how wet the surfaces emitted from here on read — see {@link #wet}. */
    void wet(float wet) { this.wet = wet; }

    /**
     * Releases the buffer and clears the field, so a second call does nothing and a later draw
     * creates a new buffer.
     */
    public void close() { if (buffer != null) { buffer.close(); buffer = null; } }
}
