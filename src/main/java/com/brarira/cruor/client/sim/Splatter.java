/*
 * Turns blood droplet impacts into stain decals and the effects that follow from them. Depending
 * on impact angle and surface, it places splats or streaks, runs down walls, drops that hang from
 * ceilings, pools that grow from repeated drops, and copies that soak through porous blocks.
 * Callers set the clock with setTime before calling land, pour, footprint or tick. tick then
 * advances the queued work (hanging drops, runs, delayed falls, soaks) and prunes the lists. Every
 * decal goes through place, which maps the hit point into face-plane coordinates and adds the
 * Stain to the shared StainStore. All sounds draw on one token budget.
 */
package com.brarira.cruor.client.sim;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.CruorSounds;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.client.decal.Stain;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.client.decal.StainStore;
import com.brarira.cruor.client.decal.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class Splatter {
    private static final int MAX_HANGING = 512;
    private static final int MAX_PUDDLES = 128;
    private static final int MAX_RUNS = 256;
    private static final float MAX_RUN = 4f;
    /**
     * Size of the ring buffer of recent floor drops that gather inspects to decide when nearby
     * drops merge into a pool.
     */
    private static final int SPOTS = 64;
    private static final int SOUNDS_PER_SECOND = 6;
    private static final float PIXEL = 1f / 16f;
    /**
     * Multiplier in dropArea, so each drop adds three times its own disk area to a pool.
     */
    private static final float POOL_GAIN = 3f;
    /**
     * Converts a puddle radius into a spread level; callers cap the product at 1, so radius is
     * held at or below 1 / 1.1 ≈ 0.909.
     */
    private static final float POOL_REACH = 1.1f;
    /**
     * Horizontal radius within which earlier drops count toward forming a pool.
     */
    private static final double SPOT_RADIUS = 0.14;
    private static final int PUDDLE_IDLE = 1200;
    /**
     * Number of run slots per side of a puddle: slot 0 on the centre line and two offset to either
     * side.
     */
    private static final int SPILLS = 3;
    private static final int MAX_SOAKS = 512;
    /**
     * Area threshold shared by several checks: soaking through, gathering drips into pools, crown
     * splats and the higher opacity.
     */
    private static final float SOAK_AREA = 0.02f;

    /**
     * A drop forming under a surface. tick releases it once start + form has passed, then re-arms
     * it until left reaches zero.
     */
    public static final class Hanging {
        public final double x, y, z;
        /**
         * Packed key of the block the drop clings to; blockChanged removes the drop when that
         * block's collision boxes change.
         */
        final long anchor;
        /**
         * Packed key of the block 0.3 below the drop, which blockChanged also checks when that
         * block changes.
         */
        final long below;
        final long born;
        public final float size;
        public final int color;
        public final int dried;
        public final float shade;
        long start;
        int form;
        int left;
        public int light = -1;

        Hanging(double x, double y, double z, long anchor, float size, Stain source, float shade,
                long start, int form, int left) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.anchor = anchor;
            // The same packed key form is compared against pos.m_121878_() in blockChanged, so
            // both keys must be built the same way.
            this.below = BlockPos.m_121882_(Mth.m_14107_(x), Mth.m_14107_(y - 0.3), Mth.m_14107_(z));
            this.size = size;
            this.color = source.color;
            this.dried = source.dried;
            this.born = source.born;
            this.shade = shade;
            this.start = start;
            this.form = form;
            this.left = left;
        }

        /**
         * Ages the colour from the source stain's birth time, so the drop dries in step with the
         * stain it came from.
         */
        public int colorAt(float time) {
            return StainStore.colorAt(color, dried, time - born);
        }

        /**
         * Returns 0 before start, then rises linearly to 1 over form ticks; e.g. start 100, form
         * 40, time 120 gives 0.5.
         */
        public float progress(float time) {
            return time < start ? 0f : Math.min(1f, (time - start) / form);
        }
    }

    /**
     * A growing pool tied to one pool stain; area accumulates from drops and sets both the stain's
     * spread and the runs over its edges.
     */
    private static final class Puddle {
        final Stain stain;
        final double x, y, z;
        final int color;
        final int dried;
        /**
         * Indexed by horizontal direction index (0–3 as given to Direction.m_122407_) and then by
         * slot.
         */
        final Run[][] spills = new Run[4][SPILLS];
        float area;
        /**
         * Tick of the last feed; tick discards puddles idle for more than 1200 ticks.
         */
        long fed;

        Puddle(Stain stain, double x, double y, double z, float area, int color, int dried, long fed) {
            this.stain = stain;
            this.x = x;
            this.y = y;
            this.z = z;
            this.area = area;
            this.color = color;
            this.dried = dried;
            this.fed = fed;
        }

        float radius() {
            // Treats area as the area of a disk; e.g. area 0.5 gives a radius of about 0.399.
            return Mth.m_14116_(area / (float) Math.PI);
        }
    }

    /**
     * One vertical segment of blood running down a face. Longer runs are chained through next,
     * each segment covering at most one block.
     */
    private static final class Run {
        final Stain stain;
        final Direction face;
        final double x, y, z;
        /**
         * Length this segment actually covers, in steps of two texels down the supported face.
         */
        final float reach;
        final boolean drips;
        final float size;
        final int color;
        final int dried;
        final int drops;
        final boolean feeds;
        /**
         * Height of the upward face found under a run's lower end; only used when feeds is set, as
         * the pool height.
         */
        final double foot;
        final int width;
        final boolean heavy;
        /**
         * Total length wanted from this segment's top; it can only grow, through extend.
         */
        float want;
        /**
         * True when the face still supports a run right below this segment, so a further segment
         * may be chained.
         */
        final boolean wallBelow;
        Run next;
        boolean dripping;

        Run(Stain stain, Direction face, double x, double y, double z, float reach, boolean drips,
                float size, int color, int dried, int drops, boolean feeds, double foot, int width,
                boolean heavy, float want, boolean wallBelow) {
            this.stain = stain;
            this.face = face;
            this.x = x;
            this.y = y;
            this.z = z;
            this.reach = reach;
            this.drips = drips;
            this.size = size;
            this.color = color;
            this.dried = dried;
            this.drops = drops;
            this.feeds = feeds;
            this.foot = foot;
            this.width = width;
            this.heavy = heavy;
            this.want = want;
            this.wallBelow = wallBelow;
        }

        boolean continues() {
            // E.g. reach 1.0 and want 1.5 continues; want 1.05 does not, because the gap is under
            // one texel.
            return wallBelow && next == null && want > reach + PIXEL;
        }
    }

    /**
     * A stain that has detached and will be added back to the store at tick at, once it would have
     * landed.
     */
    private record Fall(Stain stain, long at) {
    }

    /**
     * A stain whose copy through the block is scheduled for tick at.
     */
    private record Soak(Stain stain, long at) {
    }

    private final RandomSource random = RandomSource.m_216327_();
    private final StainStore stains;
    private final Droplets droplets;
    private final List<Hanging> hanging = new ArrayList<>();
    private final List<Puddle> puddles = new ArrayList<>();
    private final List<Run> runs = new ArrayList<>();
    private final List<Fall> falls = new ArrayList<>();
    private final List<Soak> soaks = new ArrayList<>();
    private final List<Stain> pools = new ArrayList<>();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    /**
     * Ring buffer of recent floor drops (position, area, tick) read by gather; spotNext is the
     * slot to overwrite next.
     */
    private final double[] spotX = new double[SPOTS];
    private final double[] spotY = new double[SPOTS];
    private final double[] spotZ = new double[SPOTS];
    private final float[] spotArea = new float[SPOTS];
    private final long[] spotTime = new long[SPOTS];
    private int spotNext;
    private long now;
    /**
     * Sound budget, refilled to SOUNDS_PER_SECOND every 20 ticks in tick and spent by each sound
     * that plays.
     */
    private int soundTokens = SOUNDS_PER_SECOND;

    public Splatter(StainStore stains, Droplets droplets) {
        this.stains = stains;
        this.droplets = droplets;
        // Half of Long.MIN_VALUE marks a slot as empty: now minus it stays far above 400 without
        // overflowing, so empty slots never count in gather.
        Arrays.fill(spotTime, Long.MIN_VALUE / 2);
    }

    public void setTime(long now) {
        this.now = now;
    }

    public List<Hanging> hanging() {
        return hanging;
    }

    /**
     * Stains of pools that are still fresh. The list is shared, not copied, and tick prunes it.
     */
    public List<Stain> wetPools() {
        return pools;
    }

    public Stain wetSplat(double x, double y, double z, double reach, float minArea) {
        // Wet window is one third of DRY_TIME multiplied by 20, never below 1; e.g. DRY_TIME 30
        // gives 200.
        long wetTicks = Math.max(1L, CruorClientConfig.DRY_TIME.get().longValue() * 20L / 3L);
        return stains.wetSplat(x, y, z, reach, minArea, now, wetTicks);
    }

    public String stats() {
        return String.format("%d hanging, %d pools filling, %d wet, %d runs, %d soaking",
                hanging.size(), puddles.size(), pools.size(), runs.size(), soaks.size());
    }

    private Surface surface(Level level, Direction face, double x, double y, double z) {
        // Steps 0.001 against the face normal, so a point lying exactly on a block boundary
        // samples the block the face belongs to. For example, an UP hit at y = 64.0 probes y
        // 63.999, which is in block 63.
        this.probe.m_122178_(
                Mth.m_14107_(x - face.m_122429_() * 0.001),
                Mth.m_14107_(y - face.m_122430_() * 0.001),
                Mth.m_14107_(z - face.m_122431_() * 0.001));
        return Surface.of(level.m_8055_(this.probe));
    }

    /**
     * Handles one droplet impact on face. It feeds or starts a pool on floors, places a splat or
     * streak chosen by impact angle, then may start wall runs, a ceiling drip or spills over
     * nearby edges, and finally plays a sound.
     */
    public void land(Level level, VoxelCollider collider, Direction face, double hx, double hy, double hz,
            float vx, float vy, float vz, float size, int color, int dried, boolean drip, float fell) {
        StainSprites.Set sprites = StainSprites.current();
        if (sprites == null) {
            return;
        }
        float speed = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        // Too slow to have a direction, so the streak angle and impact ratio below cannot be
        // formed.
        if (speed < 1.0E-4f) {
            return;
        }
        if (face == Direction.UP) {
            // A drop landing inside an existing pool only feeds it and leaves no separate mark.
            Puddle puddle = puddleAt(hx, hy, hz);
            if (puddle != null) {
                feed(level, collider, puddle, dropArea(size));
                sound(level, hx, hy, hz, size, true, fell);
                return;
            }
            // If gather returns false, the drop falls through and leaves an ordinary mark.
            if (drip && size >= SOAK_AREA && gather(level, collider, hx, hy, hz, size, color, dried)) {
                sound(level, hx, hy, hz, size, true, fell);
                return;
            }
        }
        Surface surface = surface(level, face, hx, hy, hz);
        color = surface.color(color);
        dried = surface.dried(dried);
        float normalSpeed = Math.abs(vx * face.m_122429_() + vy * face.m_122430_() + vz * face.m_122431_());
        // Ratio of the velocity component along the face normal to the total speed: 1 for a
        // head-on hit, near 0 for a grazing one.
        float sinImpact = normalSpeed / speed;
        // Shallow impacts stretch the mark into a streak
        float elongation = Mth.m_14036_(1f / Math.max(sinImpact, 0.2f), 1f, 5f);
        float ts;
        float tt;
        // Picks the in-plane velocity components with the same axis mapping that place uses for s
        // and t, so travel is measured in the stain's own frame.
        switch (face.m_122434_()) {
            case Y -> {
                ts = vx;
                tt = vz;
            }
            case Z -> {
                ts = vx;
                tt = vy;
            }
            default -> {
                ts = vz;
                tt = vy;
            }
        }
        float travel = (float) Math.atan2(tt, ts);
        // E.g. size 0.05 at speed 1 gives 0.05 * (1.3 + 2.2) = 0.175 before the surface spread
        // factor; speeds above 1.5 add nothing more.
        float diameter = size * (1.3f + 2.2f * Mth.m_14116_(Math.min(speed, 1.5f))) * surface.spread();
        boolean crown = speed > 0.35f && size > SOAK_AREA && surface != Surface.SLICK;
        float opacity = size > SOAK_AREA ? 0.95f : 0.82f;
        boolean wall = face.m_122434_() != Direction.Axis.Y;
        Stain mark;
        if (sprites.pixel) {
            // Diameter in texels with 25% extra; e.g. 0.175 gives round(3.5) = 4.
            int texels = Math.max(1, Math.round(diameter * 16f * 1.25f));
            // Walls tolerate more elongation before a streak is used than floors and ceilings do.
            if (elongation < (wall ? 2.4f : 1.6f)) {
                StainSprites.Sprite sprite = sprites.nearest(crown && texels >= 4 ? "splat" : "drop", texels,
                        this.random);
                mark = placeOn(surface, sprites, face, hx, hy, hz, quarterTurn(), sprite, PIXEL, PIXEL,
                        center(sprite, true), center(sprite, false), color, dried, opacity, Stain.SPLAT, -1f, 0);
            } else {
                // Rounds the travel angle to one of eight 45° steps; e.g. travel 0.8 rad divided
                // by 0.785 rounds to octant 1.
                int octant = Math.floorMod(Math.round(travel / (float) (Math.PI / 4)), 8);
                boolean diagonal = (octant & 1) == 1;
                StainSprites.Sprite sprite = sprites.nearestStreak(diagonal ? "streak_diag" : "streak", texels,
                        (float) texels * elongation, this.random);
                // Odd octants use the diagonal sprite turned by the octant below, so one diagonal
                // sprite serves the four diagonal directions at right-angle rotations.
                float angle = (diagonal ? octant - 1 : octant) * ((float) Math.PI / 4f);
                mark = placeOn(surface, sprites, face, hx, hy, hz, angle, sprite, PIXEL, PIXEL,
                        anchorU(sprite), anchorV(sprite), color, dried, opacity, Stain.SPLAT, -1f, 0);
            }
        } else if (elongation < (wall ? 2.2f : 1.4f)) {
            StainSprites.Sprite sprite = sprites.random(crown ? "splat" : "drop", this.random);
            if (sprite == null) {
                return;
            }
            // Smooth sprites are scaled so their size matches the computed diameter, then given
            // any rotation.
            float scale = diameter / sprite.size();
            mark = placeOn(surface, sprites, face, hx, hy, hz, this.random.m_188501_() * 6.2831855f, sprite,
                    scale, scale, center(sprite, true), center(sprite, false), color, dried, opacity, Stain.SPLAT,
                    -1f, 0);
        } else {
            StainSprites.Sprite sprite = sprites.nearestRatio("streak", elongation, this.random);
            if (sprite == null) {
                return;
            }
            float scaleV = diameter / sprite.size();
            // Stretches the streak along U by elongation relative to the sprite's length, so its
            // aspect follows the impact angle.
            float scaleU = diameter * elongation / Math.max(sprite.length(), 1f);
            mark = placeOn(surface, sprites, face, hx, hy, hz, travel, sprite, scaleU, scaleV,
                    anchorU(sprite), anchorV(sprite), color, dried, opacity, Stain.SPLAT, -1f, 0);
        }
        boolean slick = surface == Surface.SLICK;
        // Wall runs need a non-soaking surface and a large enough drop; slick surfaces accept
        // smaller drops, always run, and run 1.8 times longer.
        if (wall && !surface.soaks() && size >= (slick ? SOAK_AREA : 0.035f)
                && CruorClientConfig.RUNS.get()
                && this.random.m_188501_() < (slick ? 1f : 0.7f)) {
            // E.g. size 0.05 gives 0.8, times a random 0.7–1.3.
            float length = Mth.m_14036_(size * 16f, 0.2f, 1.6f)
                    * (0.7f + this.random.m_188501_() * 0.6f) * (slick ? 1.8f : 1f);
            // Marks at least 3 texels wide get a two-texel run. The tick count is positive here,
            // unlike the negative counts spillRun passes.
            run(level, collider, face, hx, hy, hz, length, diameter * 16f >= 3f ? 2 : 1,
                    size, color, dried, 40 + this.random.m_188503_(60), false);
        }
        if (face == Direction.DOWN && mark != null && size >= 0.03f
                && CruorClientConfig.DRIPS.get()) {
            // The anchor is the block just above the hit, which holds the DOWN face; the drop
            // waits 20–79 ticks and falls 1–3 times.
            hang(hx, hy, hz, BlockPos.m_121882_(Mth.m_14107_(hx), Mth.m_14107_(hy + 0.001), Mth.m_14107_(hz)),
                    Math.min(size * 1.2f, 0.06f), mark, 1f, 20 + this.random.m_188503_(60),
                    1 + this.random.m_188503_(3));
        }
        if (face == Direction.UP && size >= 0.05f && !surface.soaks()
                && CruorClientConfig.RUNS.get()) {
            // Checks the four horizontal directions for a drop-off within half the mark's diameter
            // and spills a short run over each one found.
            for (int i = 0; i < 4; i++) {
                Direction side = Direction.m_122407_(i);
                float edge = edgeDistance(level, collider, hx, hy, hz, side, diameter * 0.5f);
                if (edge >= 0f) {
                    spillRun(level, collider, side, hx, hy, hz, edge, Math.min(0.5f, size * 6f), 1, size, color,
                            dried, false);
                }
            }
        }
        // Uses the drop sound for drips, or for slow and nearly vertical landings on floors;
        // otherwise it uses the splat sound.
        sound(level, hx, hy, hz, size, drip || face == Direction.UP && sinImpact > 0.9f && speed < 0.6f,
                fell);
    }

    private static float dropArea(float size) {
        // E.g. size 0.05 gives r 0.08 and π · 0.0064 · 3 ≈ 0.060.
        float r = size * 1.6f;
        return (float) Math.PI * r * r * POOL_GAIN;
    }

    private Puddle puddleAt(double x, double y, double z) {
        Puddle best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Puddle puddle : this.puddles) {
            // Only puddles within 0.02 of the drop's height count, so pools on other floors are
            // ignored.
            if (Math.abs(puddle.y - y) > 0.02) {
                continue;
            }
            double dx = puddle.x - x;
            double dz = puddle.z - z;
            double distance = dx * dx + dz * dz;
            // A drop one texel outside the pool's rim still joins it; the nearest matching centre
            // wins.
            double reach = puddle.radius() + PIXEL;
            if (distance < reach * reach && distance < bestDistance) {
                best = puddle;
                bestDistance = distance;
            }
        }
        return best;
    }

    // Several recent drops landing close together merge into a new pool
    private boolean gather(Level level, VoxelCollider collider, double x, double y, double z, float size,
            int color, int dried) {
        // Counts recent drops (within 400 ticks, within 0.02 in height and within SPOT_RADIUS
        // horizontally), summing their positions and areas together with this drop.
        if (!CruorClientConfig.POOLS.get()) {
            return false;
        }
        int count = 0;
        double cx = x;
        double cz = z;
        float area = dropArea(size);
        for (int i = 0; i < SPOTS; i++) {
            if (this.now - this.spotTime[i] > 400L || Math.abs(this.spotY[i] - y) > 0.02) {
                continue;
            }
            double dx = this.spotX[i] - x;
            double dz = this.spotZ[i] - z;
            if (dx * dx + dz * dz > SPOT_RADIUS * SPOT_RADIUS) {
                continue;
            }
            count++;
            cx += this.spotX[i];
            cz += this.spotZ[i];
            area += this.spotArea[i];
        }
        // Two earlier drops plus this one start a pool at their average position; count + 1
        // includes the current drop. The consumed slots are emptied so they cannot seed a second
        // pool.
        if (count >= 2) {
            for (int i = 0; i < SPOTS; i++) {
                double dx = this.spotX[i] - x;
                double dz = this.spotZ[i] - z;
                if (Math.abs(this.spotY[i] - y) <= 0.02 && dx * dx + dz * dz <= SPOT_RADIUS * SPOT_RADIUS) {
                    // This clearing ignores the age of a slot, so stale slots at the same spot are
                    // emptied too.
                    this.spotTime[i] = Long.MIN_VALUE / 2;
                }
            }
            return startPool(level, collider, cx / (count + 1), y, cz / (count + 1), area, color, dried) != null;
        }
        // Otherwise the drop is recorded, overwriting the oldest slot.
        this.spotX[this.spotNext] = x;
        this.spotY[this.spotNext] = y;
        this.spotZ[this.spotNext] = z;
        this.spotArea[this.spotNext] = dropArea(size);
        this.spotTime[this.spotNext] = this.now;
        this.spotNext = (this.spotNext + 1) % SPOTS;
        return false;
    }

    /**
     * Creates a pool and feeds it the given area scaled by the surface's pool factor; returns null
     * when pools are off or no pool could be placed.
     */
    public Stain startPool(Level level, VoxelCollider collider, double x, double y, double z, float area,
            int color, int dried) {
        Puddle puddle = newPool(level, collider, x, y, z, color, dried);
        if (puddle == null) {
            return null;
        }
        feed(level, collider, puddle, area * puddle.stain.surface.pool());
        return puddle.stain;
    }

    /**
     * Like startPool but sets the area directly, without the POOL_SIZE multiplier, and spreads
     * over the caller's ticks instead of feeding.
     */
    public Stain pour(Level level, VoxelCollider collider, double x, double y, double z, float area,
            int color, int dried, int ticks) {
        Puddle puddle = newPool(level, collider, x, y, z, color, dried);
        if (puddle == null) {
            return null;
        }
        puddle.area = area * puddle.stain.surface.pool();
        puddle.fed = this.now;
        puddle.stain.spread(Math.min(1f, puddle.radius() * POOL_REACH), ticks, this.now);
        this.stains.touch(puddle.stain);
        if (CruorClientConfig.RUNS.get()) {
            // Spill runs form at once from the poured radius.
            spill(level, collider, puddle, Math.min(puddle.radius(), 1f / POOL_REACH));
        }
        return puddle.stain;
    }

    private Puddle newPool(Level level, VoxelCollider collider, double x, double y, double z, int color,
            int dried) {
        if (!CruorClientConfig.POOLS.get()) {
            return null;
        }
        StainSprites.Set sprites = StainSprites.current();
        // Needs an upward face under the point; sprites may be null before they are loaded.
        if (sprites == null || !collider.supports(level, Direction.UP, x, y, z)) {
            return null;
        }
        StainSprites.Sprite sprite = sprites.random("pool", this.random);
        if (sprite == null) {
            return null;
        }
        Surface surface = surface(level, Direction.UP, x, y, z);
        float scale = sprites.spreadScale();
        float angle = sprites.pixel ? quarterTurn() : this.random.m_188501_() * 6.2831855f;
        // A pool with spreadTo 0 starts at zero spread; feed or pour then grows it.
        Stain stain = place(sprites, Direction.UP, x, y, z, angle, sprite, scale, scale,
                center(sprite, true), center(sprite, false), surface.color(color), surface.dried(dried),
                0.96f, Stain.POOL, 0f, 0);
        if (stain == null) {
            return null;
        }
        stain.surface = surface;
        // The puddle keeps the raw colour, not the surface-adjusted one; runs spilled from it
        // apply the surface colour again in run.
        Puddle puddle = new Puddle(stain, stain.x, stain.y, stain.z, 0f, color, dried, this.now);
        // Evicts the oldest puddle at 128 so the list stays bounded.
        if (this.puddles.size() >= MAX_PUDDLES) {
            this.puddles.remove(0);
        }
        this.puddles.add(puddle);
        this.pools.add(stain);
        soakLater(stain);
        return puddle;
    }

    /**
     * Places one footprint decal of the given sprite family and detail on a supported floor,
     * fading it on soaking surfaces and snow.
     */
    public void footprint(Level level, VoxelCollider collider, double x, double y, double z, float angle,
            String family, int detail, float scale, int color, int dried, float opacity) {
        StainSprites.Set sprites = StainSprites.current();
        if (sprites == null || !collider.supports(level, Direction.UP, x, y, z)) {
            return;
        }
        StainSprites.Sprite sprite = sprites.nearest(family, detail, this.random);
        if (sprite == null) {
            return;
        }
        Surface surface = surface(level, Direction.UP, x, y, z);
        if (surface.soaks() || surface == Surface.SNOW) {
            opacity *= 0.6f;
        }
        // Pixel sets always use one texel per sprite pixel and ignore the caller's scale.
        float texel = sprites.pixel ? PIXEL : scale;
        Stain stain = place(sprites, Direction.UP, x, y, z, angle, sprite, texel, texel,
                center(sprite, true), center(sprite, false), surface.color(color), surface.dried(dried),
                opacity, Stain.SPLAT, -1f, 0);
        if (stain != null) {
            stain.surface = surface;
            stain.print = true;
        }
    }

    /**
     * Lays the smear a body leaves when dragged from (x0, z0) to (x1, z1) across a floor at height
     * y: a streak across the stretch, as wide as {@code width} and as long as the stretch plus that
     * width, with {@code strength} as its opacity.
     */
    public void smear(Level level, VoxelCollider collider, double x0, double z0, double x1, double z1,
            double y, float width, int color, int dried, float strength) {
        StainSprites.Set sprites = StainSprites.current();
        double x = (x0 + x1) / 2, z = (z0 + z1) / 2;
        if (sprites == null || !collider.supports(level, Direction.UP, x, y, z)) {
            return;
        }
        float length = (float) Math.sqrt((x1 - x0) * (x1 - x0) + (z1 - z0) * (z1 - z0)) + width;
        float travel = (float) Math.atan2(z1 - z0, x1 - x0);
        StainSprites.Sprite sprite;
        float angle = travel, scaleU = PIXEL, scaleV = PIXEL;
        if (sprites.pixel) {
            // Eight 45° steps, turned as land turns its streaks.
            int octant = Math.floorMod(Math.round(travel / (float) (Math.PI / 4)), 8);
            boolean diagonal = (octant & 1) == 1;
            sprite = sprites.nearestStreak(diagonal ? "streak_diag" : "streak", Math.max(1, Math.round(width * 16f)),
                    length * 16f, this.random);
            angle = (diagonal ? octant - 1 : octant) * ((float) Math.PI / 4f);
        } else {
            sprite = sprites.nearestRatio("streak", length / width, this.random);
            if (sprite == null) {
                return;
            }
            scaleU = length / Math.max(sprite.length(), 1f);
            scaleV = width / sprite.size();
        }
        Surface surface = surface(level, Direction.UP, x, y, z);
        placeOn(surface, sprites, Direction.UP, x, y, z, angle, sprite, scaleU, scaleV, center(sprite, true),
                center(sprite, false), surface.color(color), surface.dried(dried), strength, Stain.SPLAT, -1f, 0);
    }

    public void sizzle(Level level, double x, double y, double z, float size) {
        // Smoke-type particle about 40% of the time; the sound below also needs a minimum size and
        // a free token.
        if (this.random.m_188501_() < 0.4f) {
            level.m_7106_(ParticleTypes.f_123762_, x, y + 0.05, z, 0.0, 0.04, 0.0);
        }
        if (size < 0.015f || this.soundTokens <= 0) {
            return;
        }
        this.soundTokens--;
        // E.g. size 0.05 gives 0.06 + 0.125 = 0.185, capped at 0.3, before the volume setting.
        float volume = Math.min(0.3f, 0.06f + size * 2.5f)
                * CruorClientConfig.volume(CruorClientConfig.SIZZLE_VOLUME);
        play(level, x, y, z, CruorSounds.Kind.SIZZLE.pick(this.random), volume,
                1.7f + this.random.m_188501_() * 0.5f);
    }

    private void feed(Level level, VoxelCollider collider, Puddle puddle, float area) {
        // The POOL_SIZE setting scales each contribution before it is added.
        area *= CruorClientConfig.POOL_SIZE.get().floatValue();
        puddle.area += area;
        puddle.fed = this.now;
        float radius = puddle.radius();
        // E.g. radius 0.5 gives a target of 0.55; larger pools are capped at 1.
        float target = Math.min(1f, radius * POOL_REACH);
        // Restarts the spread only when the target exceeds the current level by more than 0.004,
        // so tiny feeds do not keep restarting the animation.
        if (target > puddle.stain.level(this.now) + 0.004f) {
            puddle.stain.spread(target, -50, this.now);
            this.stains.touch(puddle.stain);
        }
        if (CruorClientConfig.RUNS.get()) {
            // Spill radius is capped at 1 / POOL_REACH, matching the cap on the spread target.
            spill(level, collider, puddle, Math.min(radius, 1f / POOL_REACH));
        }
    }

    // Grows existing runs over the pool's edges or starts new ones where the pool reaches a drop
    private void spill(Level level, VoxelCollider collider, Puddle puddle, float radius) {
        // For each side, slot 0 lies on the pool's centre line. Slots 1 and 2 sit on either side
        // of it at 0.6 of the chord at slot 0's edge distance, so they only exist once slot 0
        // does.
        for (int i = 0; i < 4; i++) {
            Direction side = Direction.m_122407_(i);
            boolean alongX = side.m_122434_() == Direction.Axis.X;
            for (int j = 0; j < SPILLS; j++) {
                Run spill = puddle.spills[i][j];
                if (spill != null && !spill.stain.isDead()) {
                    // For an existing run, over is how far the pool's rim now passes the run's
                    // edge along this side at the run's offset. E.g. radius 0.5, offset 0 and run
                    // 0.4 out gives over 0.1 and want 0.65.
                    double off = alongX ? spill.z - puddle.z : spill.x - puddle.x;
                    float reach = Mth.m_14116_(Math.max(0f, radius * radius - (float) (off * off)));
                    float over = reach - (float) Math.abs(alongX ? spill.x - puddle.x : spill.z - puddle.z);
                    extend(level, collider, spill, Math.min(MAX_RUN, over * 4f + 0.25f));
                    continue;
                }
                double off = 0.0;
                if (j > 0) {
                    Run first = puddle.spills[i][0];
                    if (first == null || first.stain.isDead()) {
                        // Without a live centre run the side slots have no chord to measure from,
                        // so this side is skipped.
                        break;
                    }
                    float edge = (float) Math.abs(alongX ? first.x - puddle.x : first.z - puddle.z);
                    float chord = Mth.m_14116_(Math.max(0f, radius * radius - edge * edge));
                    // E.g. radius 0.5 and edge 0.3 give chord 0.4, and slot 1 gets round(−0.24 ·
                    // 16) / 16 = −0.25.
                    off = Math.round((j == 1 ? -1 : 1) * chord * 0.6 * 16.0) / 16.0;
                    // Offsets under three texels would overlap the centre run, so that slot is
                    // skipped.
                    if (Math.abs(off) < 3.0 * PIXEL) {
                        continue;
                    }
                }
                double ox = puddle.x + (alongX ? 0.0 : off);
                double oz = puddle.z + (alongX ? off : 0.0);
                float reach = Mth.m_14116_(Math.max(0f, radius * radius - (float) (off * off)));
                float edge = edgeDistance(level, collider, ox, puddle.y, oz, side, reach);
                // A new spill needs the pool to reach at least two texels past the drop-off.
                if (edge < 0f || reach - edge < PIXEL * 2f) {
                    continue;
                }
                // The centre run is three texels wide and the side runs two; all are heavy, so
                // they may feed a pool where they land.
                puddle.spills[i][j] = spillRun(level, collider, side, ox, puddle.y, oz, edge,
                        Math.min(MAX_RUN, (reach - edge) * 4f + 0.25f), j == 0 ? 3 : 2,
                        0.06f, puddle.color, puddle.dried, true);
            }
        }
    }

    // Distance to the drop-off along side, snapped to the texel grid, or -1 if none or blocked
    private float edgeDistance(Level level, VoxelCollider collider, double x, double y, double z,
            Direction side, float reach) {
        // Walks outward in two-texel steps while the floor still supports. A blocked step returns
        // −1. The first unsupported step gives the midpoint between it and the last supported one,
        // snapped to 1/16. E.g. from x 10.5 eastward, supported up to 0.375 and open at 0.5, the
        // result is 10.9375 − 10.5 = 0.4375.
        float last = 0f;
        float d = PIXEL * 2f;
        while (d <= reach + PIXEL) {
            double px = x + side.m_122429_() * d;
            double pz = z + side.m_122431_() * d;
            if (collider.supports(level, Direction.UP, px, y, pz)) {
                last = d;
                d += PIXEL * 2f;
                continue;
            }
            // A solid block just above floor level means a wall, not a drop-off, so no run starts
            // here.
            if (collider.occupied(level, px, y + 0.05, pz)) {
                return -1f;
            }
            double along = (side.m_122434_() == Direction.Axis.X ? x : z)
                    + side.m_122421_().m_122540_() * (last + d) / 2.0;
            double snapped = Math.round(along * 16.0) / 16.0;
            return (float) Math.abs(snapped - (side.m_122434_() == Direction.Axis.X ? x : z));
        }
        // No drop-off found within reach plus one texel.
        return -1f;
    }

    private Run spillRun(Level level, VoxelCollider collider, Direction side, double x, double y, double z,
            float edge, float length, int width, float size, int color, int dried, boolean heavy) {
        // Starts the run at the drop-off, 0.002 below the floor so its top sits just under the
        // rim. It spreads over 40–79 ticks, passed as a negative count.
        double ex = x + side.m_122429_() * edge;
        double ez = z + side.m_122431_() * edge;
        return run(level, collider, side, ex, y - 0.002, ez, length, width, size, color, dried,
                -(40 + this.random.m_188503_(40)), heavy);
    }

    private Run run(Level level, VoxelCollider collider, Direction face, double x, double y, double z,
            float length, int width, float size, int color, int dried, int ticks, boolean heavy) {
        StainSprites.Set sprites = StainSprites.current();
        // At most 256 live runs; beyond that, new runs are silently skipped.
        if (sprites == null || this.runs.size() >= MAX_RUNS) {
            return null;
        }
        // Samples two texels below the start so a run at a floor rim takes the wall block's
        // surface, not the floor's.
        Surface surface = surface(level, face, x, y - PIXEL * 2f, z);
        if (surface.soaks()) {
            return null;
        }
        // Each segment covers at most one block; any longer length is carried on by carryOn as a
        // chained segment.
        float own = Math.min(length, 1f);
        float reach = 0f;
        while (reach < own && collider.supports(level, face, x, y - reach - PIXEL * 2f, z)) {
            reach += PIXEL * 2f;
        }
        // Nothing supports the run even one step down.
        if (reach < PIXEL) {
            return null;
        }
        // offEdge is set when support ran out within this segment, or when more length is wanted
        // but the face stops right below.
        boolean offEdge = reach < own
                || length > own && !collider.supports(level, face, x, y - reach - PIXEL * 2f, z);
        if (length > own) {
            // Scales the spread time by the covered reach, at least 20 ticks; e.g. ticks −60 and
            // reach 0.5 gives −30.
            ticks = -Math.max(20, Math.round(Math.abs(ticks) * reach));
        }
        StainSprites.Sprite sprite = sprites.pixel
                ? sprites.nearest("run", width, this.random)
                : sprites.random("run", this.random);
        if (sprite == null) {
            return null;
        }
        float scale = sprites.spreadScale();
        // A run rotated by π, anchored at the sprite's anchor, and spreading down to reach.
        Stain stain = place(sprites, face, x, y, z, (float) Math.PI, sprite, scale, scale,
                anchorU(sprite), anchorV(sprite), surface.color(color), surface.dried(dried), 0.95f,
                Stain.RUN, reach, ticks);
        if (stain == null) {
            return null;
        }
        stain.surface = surface;
        soakLater(stain);
        boolean drips = false;
        boolean feeds = false;
        double foot = 0.0;
        if (offEdge) {
            // At an open end, looks 0.03 out from the face, from 0.02 above the snapped bottom to
            // 0.12 below it. A result of 0 makes the run drip, and an upward face hit by a heavy
            // run makes it feed a pool at hitY.
            double bottom = Math.round((y - reach) * 16.0) / 16.0;
            double fx = x + face.m_122429_() * 0.03;
            double fz = z + face.m_122431_() * 0.03;
            int hit = collider.sweep(level, fx, bottom + 0.02, fz, fx, bottom - 0.12, fz);
            drips = hit == 0 && CruorClientConfig.DRIPS.get();
            feeds = heavy && hit == 1 && collider.hitFace == Direction.UP
                    && CruorClientConfig.POOLS.get();
            foot = collider.hitY;
        }
        Run run = new Run(stain, face, x, y, z, reach, drips, size, color, dried,
                heavy ? 3 + this.random.m_188503_(4) : 1 + this.random.m_188503_(2), feeds, foot,
                width, heavy, length, !offEdge);
        this.runs.add(run);
        return run;
    }

    private void extend(Level level, VoxelCollider collider, Run run, float want) {
        // want only grows; a request no larger than the current one does nothing.
        if (run == null || run.stain.isDead() || want <= run.want) {
            return;
        }
        run.want = want;
        if (run.next != null) {
            // Passes the remainder past this segment on to the next one; e.g. want 1.6 on a reach
            // of 1 asks the next segment for 0.6.
            extend(level, collider, run.next, want - run.reach);
            return;
        }
        carryOn(level, collider, run);
    }

    private void carryOn(Level level, VoxelCollider collider, Run run) {
        // Waits until the stain has spread to within two texels of its reach, so the next segment
        // starts only once blood arrives at the bottom.
        if (!run.continues() || run.stain.level(this.now) < run.reach - PIXEL * 2f) {
            return;
        }
        double bottom = Math.round((run.y - run.reach) * 16.0) / 16.0;
        // Chained segments may narrow by one texel with even odds, but never below one.
        int width = run.width > 1 && this.random.m_188501_() < 0.5f ? run.width - 1 : run.width;
        run.next = run(level, collider, run.face, run.x, bottom, run.z, run.want - run.reach,
                width, run.size, run.color, run.dried, -60, run.heavy);
        if (run.next == null) {
            // If no segment could be placed, want is held at reach so continues turns false and
            // this is not retried every tick.
            run.want = run.reach;
        }
    }

    private void hang(double x, double y, double z, long anchor, float size, Stain source, float shade,
            int delay, int count) {
        // At most 512 hanging drops; beyond that, new ones are dropped.
        if (this.hanging.size() >= MAX_HANGING) {
            return;
        }
        // Forming takes 40–79 ticks after delay, and start and form are both in ticks of now.
        this.hanging.add(new Hanging(x, y, z, anchor, size, source, shade, this.now + delay,
                40 + this.random.m_188503_(40), count));
    }

    public void blockChanged(Level level, VoxelCollider collider, BlockPos pos, BlockState oldState,
            BlockState newState) {
        // The store reports stain regions that lost support through the callback, and fall turns
        // them into droplets and fallen stains.
        this.stains.blockChanged(level, collider, pos, oldState, newState,
                (stain, minS, maxS, minT, maxT) -> fall(level, collider, stain, minS, maxS, minT, maxT));
        // If the block's collision boxes are unchanged, hanging drops and pools keep their
        // support.
        if (Arrays.equals(collider.boxes(level, pos, oldState), collider.boxes(level, pos, newState))) {
            return;
        }
        long key = pos.m_121878_();
        this.hanging.removeIf(h -> h.anchor == key
                || h.below == key && !newState.m_60812_(level, pos).m_83281_());
        this.puddles.removeIf(p -> p.stain.isDead() || p.stain.hasLost());
    }

    private void fall(Level level, VoxelCollider collider, Stain stain, double minS, double maxS,
            double minT, double maxT) {
        // An empty or inverted region has nothing to drop.
        if (minS >= maxS || minT >= maxT) {
            return;
        }
        float area = (float) ((maxS - minS) * (maxT - minT));
        double plane = stain.n();
        float extent = Math.min(stain.extentS(), stain.extentT());
        // Droplet count grows with the detached area, which is limited to four times the squared
        // smaller extent, and is clamped to 1–10. E.g. area 0.25 with extent 0.3 gives (int)(0.25
        // · 60) = 15, clamped to 10.
        int drops = Mth.m_14045_((int) (Math.min(area, extent * extent * 4f) * 60f), 1, 10);
        if (stain.face == Direction.UP) {
            double cs = Mth.m_14008_(stain.s(), minS, maxS);
            double ct = Mth.m_14008_(stain.t(), minT, maxT);
            // A floor stain whose support vanished looks straight down up to 24 blocks from its
            // clamped centre. If it finds an upward face, a fallen copy is scheduled there.
            if (collider.sweep(level, cs, plane - 0.001, ct, cs, plane - 24.0, ct) == 1
                    && collider.hitFace == Direction.UP) {
                double drop = plane - collider.hitY;
                // Fall time under a constant acceleration of 0.055 per tick squared, plus one;
                // e.g. a 1 block drop gives 6 + 1 = 7 ticks.
                long ticks = (long) Math.sqrt(2.0 * drop / 0.055) + 1L;
                this.falls.add(new Fall(stain.fallen(collider.hitY, minS, maxS, minT, maxT, this.now),
                        this.now + ticks));
            }
            for (int i = 0; i < drops; i++) {
                this.droplets.spawn(Mth.m_14139_(this.random.m_188500_(), minS, maxS), plane - 0.01,
                        Mth.m_14139_(this.random.m_188500_(), minT, maxT), 0f, -0.02f, 0f,
                        0.02f + this.random.m_188501_() * 0.02f, stain.color, stain.dried, 0);
            }
        } else {
            Direction face = stain.face;
            // Stains on other faces shed at most 4 droplets, placed 0.02 outside the plane on the
            // side the face points to.
            for (int i = 0; i < Math.min(drops, 4); i++) {
                double s = Mth.m_14139_(this.random.m_188500_(), minS, maxS);
                double t = Mth.m_14139_(this.random.m_188500_(), minT, maxT);
                double n = plane + (face.m_122421_() == Direction.AxisDirection.POSITIVE ? 0.02 : -0.02);
                double x;
                double y;
                double z;
                switch (face.m_122434_()) {
                    case Y -> {
                        x = s;
                        y = n;
                        z = t;
                    }
                    case X -> {
                        x = n;
                        y = t;
                        z = s;
                    }
                    default -> {
                        x = s;
                        y = t;
                        z = n;
                    }
                }
                this.droplets.spawn(x, y, z, 0f, -0.02f, 0f, 0.025f + this.random.m_188501_() * 0.02f,
                        stain.color, stain.dried, 1);
            }
        }
    }

    /**
     * Advances all queued work by one tick. Lists are walked backwards so entries can be removed
     * during the walk.
     */
    public void tick(Level level, VoxelCollider collider) {
        if (this.now % 20L == 0L) {
            this.soundTokens = SOUNDS_PER_SECOND;
        }
        for (int i = this.hanging.size() - 1; i >= 0; i--) {
            Hanging drop = this.hanging.get(i);
            // A drop releases once its forming time has run out.
            if (this.now < drop.start + drop.form) {
                continue;
            }
            this.droplets.drip(drop.x, drop.y - Droplets.releaseDepth(drop.size), drop.z, drop.size,
                    drop.colorAt(this.now), drop.dried, drop.shade);
            if (--drop.left <= 0) {
                this.hanging.remove(i);
            } else {
                // After each release the next drop starts 10–39 ticks later. form grows by 20–79,
                // and since progress measures form from start, each later drop takes longer to
                // form.
                drop.start = this.now + 10L + this.random.m_188503_(30);
                drop.form += 20 + this.random.m_188503_(60);
            }
        }
        for (int i = this.runs.size() - 1; i >= 0; i--) {
            Run run = this.runs.get(i);
            if (run.stain.isDead()) {
                this.runs.remove(i);
                continue;
            }
            // Chains the next segment once the stain has spread far enough.
            carryOn(level, collider, run);
            boolean ends = run.drips || run.feeds;
            // The end effect fires once, when the stain reaches within two texels of its bottom.
            if (ends && !run.dripping && run.stain.level(this.now) >= run.reach - PIXEL * 2f) {
                run.dripping = true;
                double bottom = Math.round((run.y - run.reach) * 16.0) / 16.0;
                // Places the drop or pool 0.03 off the face, on the side the face points to.
                double off = run.face.m_122421_() == Direction.AxisDirection.POSITIVE ? 0.03 : -0.03;
                double hx = run.x + (run.face.m_122434_() == Direction.Axis.X ? off : 0.0);
                double hz = run.z + (run.face.m_122434_() == Direction.Axis.Z ? off : 0.0);
                if (run.drips) {
                    // The anchor is the block at the bottom, 0.03 back from the run's position, so
                    // changing that wall block removes the drop.
                    hang(hx, bottom, hz,
                            BlockPos.m_121882_(Mth.m_14107_(run.x - (hx - run.x)), Mth.m_14107_(bottom + 0.01),
                                    Mth.m_14107_(run.z - (hz - run.z))),
                            Math.max(run.size, 0.035f), run.stain, 1f, 0, run.drops);
                } else {
                    // Feeding runs start a pool 0.1 out from the wall at the height of the floor
                    // found below, sized by half a drop area per unit of drops.
                    double px = run.x + run.face.m_122429_() * 0.1;
                    double pz = run.z + run.face.m_122431_() * 0.1;
                    startPool(level, collider, px, run.foot, pz, dropArea(run.size) * run.drops * 0.5f,
                            run.color, run.dried);
                }
            }
            // A run leaves the list once it has stopped growing, any end effect has fired, and no
            // further segment is pending.
            if (!run.stain.growing(this.now) && (!ends || run.dripping) && !run.continues()) {
                this.runs.remove(i);
            }
        }
        for (int i = this.falls.size() - 1; i >= 0; i--) {
            Fall fall = this.falls.get(i);
            if (this.now >= fall.at()) {
                this.falls.remove(i);
                // The fallen stain reappears and is heard only after its computed fall time.
                this.stains.add(fall.stain());
                sound(level, fall.stain().x, fall.stain().y, fall.stain().z, 0.06f, false, 3f);
            }
        }
        if (this.now % 10L == 0L) {
            // Due soaks are checked every 10 ticks.
            soak(level, collider);
        }
        if (this.now % 40L == 0L) {
            // Pruned every 40 ticks: puddles idle for over 1200 ticks or whose stain is gone, and
            // wet pools older than half of DRY_TIME times 20.
            this.puddles.removeIf(p -> this.now - p.fed > PUDDLE_IDLE || p.stain.isDead() || p.stain.hasLost());
            long tacky = CruorClientConfig.DRY_TIME.get().longValue() * 20L / 2L;
            this.pools.removeIf(p -> p.isDead() || this.now - p.born > tacky);
        }
    }

    public void clear() {
        this.hanging.clear();
        this.puddles.clear();
        this.runs.clear();
        this.falls.clear();
        this.soaks.clear();
        this.pools.clear();
        // Spot slots are reset to the empty marker, so drops from before clear cannot gather into
        // a pool.
        Arrays.fill(this.spotTime, Long.MIN_VALUE / 2);
    }

    private void soakLater(Stain stain) {
        // Only stains on surfaces that let blood through, with the setting on and an area of at
        // least SOAK_AREA, are scheduled.
        if (!stain.surface.through() || !CruorClientConfig.SOAK_THROUGH.get()
                || stain.area() < SOAK_AREA) {
            return;
        }
        // At 512 pending soaks the oldest is dropped.
        if (this.soaks.size() >= MAX_SOAKS) {
            this.soaks.remove(0);
        }
        // Delay is SOAK_TIME times 20 plus a random part up to a quarter of that; e.g. SOAK_TIME
        // 10 gives 200 to 249.
        long delay = CruorClientConfig.SOAK_TIME.get().longValue() * 20L;
        this.soaks.add(new Soak(stain, this.now + delay
                + this.random.m_188503_((int) Math.max(1L, delay / 4L))));
    }

    private void soak(Level level, VoxelCollider collider) {
        for (int i = this.soaks.size() - 1; i >= 0; i--) {
            Soak soak = this.soaks.get(i);
            if (this.now >= soak.at()) {
                this.soaks.remove(i);
                // The setting is checked again when the soak fires, so turning it off cancels
                // pending soaks.
                if (soak.stain().isDead()
                        || !CruorClientConfig.SOAK_THROUGH.get()) {
                    continue;
                }
                through(level, collider, soak.stain());
            }
        }
    }

    // Copies the stain onto the far side of thin porous blocks it covers
    private void through(Level level, VoxelCollider collider, Stain stain) {
        // sIndex, tIndex and nIndex pick the coordinate of each collision box (min xyz, then max
        // xyz) that matches place's s/t/n mapping for this axis.
        Direction face = stain.face;
        Direction back = face.m_122424_();
        Direction.Axis axis = face.m_122434_();
        boolean positive = face.m_122421_() == Direction.AxisDirection.POSITIVE;
        int sIndex = axis == Direction.Axis.X ? 2 : 0;
        int tIndex = axis == Direction.Axis.Y ? 2 : 1;
        int nIndex = axis.ordinal();
        double plane = stain.n();
        double cs = stain.s();
        double ct = stain.t();
        double loS = cs - stain.extentS();
        double hiS = cs + stain.extentS();
        double loT = ct - stain.extentT();
        double hiT = ct + stain.extentT();
        // Spreading stains only soak through what they cover so far. Runs cover from the
        // top down, and others cover a square around their centre.
        if (stain.spreads()) {
            float spread = stain.level(this.now);
            if (stain.kind == Stain.RUN) {
                loT = Math.max(loT, hiT - spread);
            } else {
                loS = Math.max(loS, cs - spread);
                hiS = Math.min(hiS, cs + spread);
                loT = Math.max(loT, ct - spread);
                hiT = Math.min(hiT, ct + spread);
            }
        }
        // The block the stain lies on: its plane is nudged 0.001 into that block before the block
        // coordinate is taken.
        int bn = Mth.m_14107_(positive ? plane - 0.001 : plane + 0.001);
        int ticks = Math.max(20, CruorClientConfig.SOAK_TIME.get() * 20);
        // Visits every block column the stain's bounds overlap, skipping parts the stain has lost
        // and blocks that do not let blood through.
        for (int bs = Mth.m_14107_(loS); bs <= Mth.m_14107_(hiS); bs++) {
            for (int bt = Mth.m_14107_(loT); bt <= Mth.m_14107_(hiT); bt++) {
                switch (axis) {
                    case Y -> this.probe.m_122178_(bs, bn, bt);
                    case Z -> this.probe.m_122178_(bs, bt, bn);
                    default -> this.probe.m_122178_(bn, bt, bs);
                }
                if (stain.lost(this.probe.m_121878_())) {
                    continue;
                }
                BlockState state = level.m_8055_(this.probe);
                if (!Surface.of(state).through()) {
                    continue;
                }
                double[] boxes = collider.boxes(level, this.probe, state);
                for (int k = 0; k < boxes.length; k += 6) {
                    // Only boxes whose near face lies within 0.003 of the stain's plane are under
                    // the stain.
                    double near = bn + (positive ? boxes[k + 3 + nIndex] : boxes[k + nIndex]);
                    if (Math.abs(near - plane) > 0.003) {
                        continue;
                    }
                    double far = bn + (positive ? boxes[k + nIndex] : boxes[k + 3 + nIndex]);
                    double minS = bs + boxes[k + sIndex];
                    double maxS = bs + boxes[k + 3 + sIndex];
                    double minT = bt + boxes[k + tIndex];
                    double maxT = bt + boxes[k + 3 + tIndex];
                    if (hiS <= minS || loS >= maxS || hiT <= minT || loT >= maxT) {
                        continue;
                    }
                    // If the box's far side reaches the block boundary, a full cube behind it
                    // would hide the copy, so none is made.
                    boolean boundary = positive ? boxes[k + nIndex] <= 0.0 : boxes[k + 3 + nIndex] >= 1.0;
                    if (boundary) {
                        BlockPos behind = this.probe.m_121945_(back);
                        if (collider.isFullCube(level, behind, level.m_8055_(behind))) {
                            continue;
                        }
                    }
                    Stain copy = stain.through(far, minS, maxS, minT, maxT, this.now, ticks);
                    this.stains.add(copy);
                    // Blood soaking down through a floor block may hang below it, clamped 0.1
                    // inside the overlap. Pools drip 2–4 times, other large stains once, after the
                    // soak time.
                    if (back == Direction.DOWN && CruorClientConfig.DRIPS.get()
                            && (stain.kind == Stain.POOL || stain.area() >= 0.06f)) {
                        double hx = Mth.m_14008_(stain.x, Math.max(minS, loS) + 0.1,
                                Math.min(maxS, hiS) - 0.1);
                        double hz = Mth.m_14008_(stain.z, Math.max(minT, loT) + 0.1,
                                Math.min(maxT, hiT) - 0.1);
                        hang(hx, far, hz, this.probe.m_121878_(), 0.04f, copy, 1f, ticks,
                                stain.kind == Stain.POOL ? 2 + this.random.m_188503_(3) : 1);
                    }
                    // One copy per block: the first matching box is used.
                    break;
                }
            }
        }
    }

    private void sound(Level level, double x, double y, double z, float size, boolean drop, float fell) {
        // Tokens are spent only when a sound actually plays.
        if (size < 0.03f || this.soundTokens <= 0) {
            return;
        }
        // Maps the fall height to 0–1; e.g. fell 1.35 gives 0.5, and anything from 2.5 up gives 1.
        float height = Mth.m_14036_((fell - 0.2f) / 2.3f, 0f, 1f);
        if (!drop) {
            // E.g. size 0.05 at height 0.5 gives 0.23 · 0.6 ≈ 0.138 before the volume setting.
            float volume = Math.min(0.5f, 0.08f + size * 3f) * (0.2f + 0.8f * height)
                    * CruorClientConfig.volume(CruorClientConfig.SPLAT_VOLUME);
            if (volume <= 0f) {
                return;
            }
            this.soundTokens--;
            play(level, x, y, z, CruorSounds.Kind.SPLAT.pick(this.random), volume,
                    0.8f + this.random.m_188501_() * 0.5f);
            return;
        }
        if (height <= 0f) {
            return;
        }
        // Drop sounds fade with the square of the height, so short falls are nearly silent and
        // very quiet ones are skipped.
        float volume = Math.min(0.3f, 0.05f + size * 1.8f) * height * height
                * CruorClientConfig.volume(CruorClientConfig.DRIP_VOLUME);
        if (volume < 0.005f) {
            return;
        }
        this.soundTokens--;
        // Drops from low heights use the softer set of drip sounds.
        SoundEvent sound = (height < 0.3f ? CruorSounds.Kind.SOFT_DRIP : CruorSounds.Kind.DRIP)
                .pick(this.random);
        play(level, x, y, z, sound, volume, 0.85f + this.random.m_188501_() * 0.35f + height * 0.1f);
    }

    public void plip(Level level, double x, double y, double z, float size, float speed) {
        if (size < 0.02f || this.soundTokens <= 0) {
            return;
        }
        this.soundTokens--;
        // Loudness factor from speed: 0 at 0.1, full at 0.45 and above.
        float fall = Mth.m_14036_((speed - 0.1f) / 0.35f, 0f, 1f);
        float volume = Math.min(0.3f, 0.05f + size * 1.8f) * (0.3f + 0.7f * fall)
                * CruorClientConfig.volume(CruorClientConfig.DRIP_VOLUME);
        play(level, x, y, z, CruorSounds.Kind.WATER_DRIP.pick(this.random), volume,
                0.85f + this.random.m_188501_() * 0.35f);
    }

    private float quarterTurn() {
        // One of four right-angle rotations, so pixel sprites stay on the texel grid.
        return this.random.m_188503_(4) * ((float) Math.PI / 2f);
    }

    /**
     * Half the sprite's width or height in sprite pixels; 0 for a null sprite.
     */
    private static float center(StainSprites.Sprite sprite, boolean u) {
        return sprite == null ? 0f : (u ? sprite.w() : sprite.h()) / 2f;
    }

    private static float anchorU(StainSprites.Sprite sprite) {
        return sprite == null ? 0f : sprite.ax();
    }

    private static float anchorV(StainSprites.Sprite sprite) {
        return sprite == null ? 0f : sprite.ay();
    }

    /**
     * Adds one decal and returns it, or returns null for a null sprite. The anchor point in sprite
     * pixels is placed at the hit after rotation. Pixel sets are snapped to the texel grid,
     * colours get a random tone, and a spread starts when spreadTo is not negative.
     */
    private Stain place(StainSprites.Set sprites, Direction face, double hx, double hy, double hz,
            float angle, StainSprites.Sprite sprite, float scaleU, float scaleV, float anchorU,
            float anchorV, int color, int dried, float opacity, byte kind, float spreadTo, int spreadTicks) {
        if (sprite == null) {
            return null;
        }
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Offset of the anchor from the sprite centre in world units; rotating it and subtracting
        // it moves the centre so the anchor lands on the hit point.
        float ou = (anchorU - sprite.w() / 2f) * scaleU;
        float ov = (anchorV - sprite.h() / 2f) * scaleV;
        double s;
        double t;
        double n;
        switch (face.m_122434_()) {
            case Y -> {
                s = hx;
                t = hz;
                n = hy;
            }
            case Z -> {
                s = hx;
                t = hy;
                n = hz;
            }
            default -> {
                s = hz;
                t = hy;
                n = hx;
            }
        }
        s -= cos * ou - sin * ov;
        t -= sin * ou + cos * ov;
        if (sprites.pixel) {
            // Snap to the texel grid so pixel sprites line up with block textures
            boolean turned = Math.abs(sin) > 0.5f;
            int extentS = turned ? sprite.h() : sprite.w();
            int extentT = turned ? sprite.w() : sprite.h();
            // Puts the sprite's edges on 1/16 lines; e.g. extent 3 and s 0.52 gives round(8.32 −
            // 1.5) = 7, then (7 + 1.5) / 16 = 0.53125.
            s = (Math.round(s * 16.0 - extentS / 2.0) + extentS / 2.0) / 16.0;
            t = (Math.round(t * 16.0 - extentT / 2.0) + extentT / 2.0) / 16.0;
        }
        double x;
        double y;
        double z;
        switch (face.m_122434_()) {
            case Y -> {
                x = s;
                y = n;
                z = t;
            }
            case Z -> {
                x = s;
                y = t;
                z = n;
            }
            default -> {
                x = n;
                y = t;
                z = s;
            }
        }
        // Random tone 0.86–1.10 scales both colours, so neighbouring marks differ slightly.
        float tone = 0.86f + this.random.m_188501_() * 0.24f;
        Stain stain = new Stain(face, x, y, z, angle, sprite.w() * scaleU / 2f, sprite.h() * scaleV / 2f,
                sprite, BloodTypes.scale(color, tone), BloodTypes.scale(dried, tone), opacity,
                this.now, kind);
        // Callers pass −1 for stains that appear at full size at once.
        if (spreadTo >= 0f) {
            stain.spread(spreadTo, spreadTicks, this.now);
        }
        this.stains.add(stain);
        return stain;
    }

    private Stain placeOn(Surface surface, StainSprites.Set sprites, Direction face, double hx,
            double hy, double hz, float angle, StainSprites.Sprite sprite, float scaleU, float scaleV,
            float anchorU, float anchorV, int color, int dried, float opacity, byte kind, float spreadTo,
            int spreadTicks) {
        Stain stain = place(sprites, face, hx, hy, hz, angle, sprite, scaleU, scaleV, anchorU, anchorV,
                color, dried, opacity, kind, spreadTo, spreadTicks);
        // Stains placed through here also record their surface and may be scheduled to soak
        // through.
        if (stain != null) {
            stain.surface = surface;
            soakLater(stain);
        }
        return stain;
    }

    private static void play(Level level, double x, double y, double z, SoundEvent sound, float volume,
            float pitch) {
        // Silent or missing sounds are skipped, so the volume settings can mute a kind.
        if (volume <= 0f || sound == null) {
            return;
        }
        level.m_7785_(x, y, z, sound, SoundSource.NEUTRAL, volume, pitch, false);
    }
}
