package com.brarira.cruor.client.decal;

import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.signum;

public final class Stain {

    public final Direction face;
    public final double x;
    public final double y;
    public final double z;

    // rotation kept as its cosine and sine, snapped to exact 0 / ±1 near the axis angles
    public final float cos;
    public final float sin;

    public final float halfLength;
    public final float halfWidth;
    public final StainSprites.Sprite sprite;
    public final int color;
    public final int dried;
    public final float opacity;
    public final long born;
    // tick the stain's look (drying, wetness) is timed from; StainStore times it from birth
    public final long freshFrom;

    public static final byte SPLAT = 0;
    public static final byte POOL = 1;
    public static final byte RUN = 2;

    public final byte kind;

    public final long section;

    // spread level; a negative levelTo means the stain does not spread
    float levelFrom = -1;
    float levelTo = -1;
    long rampStart;
    int rampTicks;

    // clip rectangle in face-plane coordinates, unbounded by default
    double clipMinS = Double.NEGATIVE_INFINITY;
    double clipMaxS = Double.POSITIVE_INFINITY;
    double clipMinT = Double.NEGATIVE_INFINITY;
    double clipMaxT = Double.POSITIVE_INFINITY;

    long fadeStart;
    int fadeTicks;

    // packed block positions this stain no longer covers, or null
    private long[] lost;

    float wash;

    boolean dead;

    public Surface surface = Surface.PLAIN;
    public boolean print;

    public Stain(Direction face, double x, double y, double z,
                 float angle, float halfLength, float halfWidth,
                 StainSprites.Sprite sprite, int color, int dried,
                 float opacity, long born, byte kind) {
        this(face, x, y, z, snap((float) Math.cos(angle)), snap((float) Math.sin(angle)),
                halfLength, halfWidth, sprite, color, dried, opacity, born, kind);
    }

    Stain(Direction face, double x, double y, double z,
          float cos, float sin, float halfLength, float halfWidth,
          StainSprites.Sprite sprite, int color, int dried,
          float opacity, long born, byte kind) {
        this.face = face;
        this.x = x;
        this.y = y;
        this.z = z;
        this.cos = cos;
        this.sin = sin;
        this.halfLength = halfLength;
        this.halfWidth = halfWidth;
        this.sprite = sprite;
        this.color = color;
        this.dried = dried;
        this.opacity = opacity;
        this.born = born;
        this.freshFrom = born;
        this.kind = kind;
        this.section = SectionPos.m_123209_(
                SectionPos.m_235865_(x),
                SectionPos.m_235865_(y),
                SectionPos.m_235865_(z));
    }

    // rounds values within 1e-6 of 0 or ±1 to exactly that value
    private static float snap(float v) {
        return abs(v) < 1.0e-6F ? 0.0F
                : abs(abs(v) - 1.0F) < 1.0e-6F ? signum(v)
                : v;
    }

    // Copy of this stain moved onto a new plane (only for horizontal faces), with the
    // current level frozen and the clip narrowed to the given bounds.
    public Stain fallen(double plane, double minS, double maxS, double minT, double maxT, long now) {
        // Only Y-axis faces move to the new plane; any other face keeps its position and only has
        // its clip narrowed. The section is recomputed by the constructor, so it follows the new
        // y.
        Stain copy = new Stain(face,
                x, face.m_122434_() == Direction.Axis.Y ? plane : y, z,
                cos, sin, halfLength, halfWidth, sprite, color, dried, opacity, born, kind);
        // The copy has rampTicks 0, so level() returns this frozen value until spread() is called
        // on it.
        if (spreads()) copy.levelFrom = copy.levelTo = level(now);
        // The clip is intersected with the current one, so it only ever shrinks. Disjoint bounds
        // leave minS above maxS, an empty rectangle.
        copy.clipMinS = max(clipMinS, minS);
        copy.clipMaxS = min(clipMaxS, maxS);
        copy.clipMinT = max(clipMinT, minT);
        copy.clipMaxT = min(clipMaxT, maxT);
        copy.wash = wash;
        copy.surface = surface;
        return copy;
    }

    // Copy of this stain on the opposite face at the given plane: colour pulled towards the
    // dried colour, opacity reduced, spreading from zero and fading over the given ticks.
    public Stain through(double plane, double minS, double maxS, double minT, double maxT,
                         long now, int ticks) {
        Direction.Axis axis = face.m_122434_();
        Stain copy = new Stain(face.m_122424_(),
                axis == Direction.Axis.X ? plane : x,
                axis == Direction.Axis.Y ? plane : y,
                axis == Direction.Axis.Z ? plane : z,
                cos, sin, halfLength, halfWidth, sprite,
                mix(color, dried, 0.4F), dried, opacity * 0.8F, born, kind);

        // A non-spreading source leaves the copy's levelTo at -1, so the copy does not spread
        // either; it still fades.
        if (spreads()) {
            copy.levelFrom = 0F;
            copy.levelTo = levelTo;
            copy.rampStart = now;
            copy.rampTicks = ticks;
        }
        copy.fadeStart = now;
        copy.fadeTicks = ticks;
        copy.clipMinS = max(clipMinS, minS);
        copy.clipMaxS = min(clipMaxS, maxS);
        copy.clipMinT = max(clipMinT, minT);
        copy.clipMaxT = min(clipMaxT, maxT);
        copy.surface = surface;
        return copy;
    }

    // from → to at t, per RGB channel.
    private static int mix(int from, int to, float t) {
        // Alpha and any bits above the colour are dropped from the result. For example, with t =
        // 0.4 a channel going from 200 to 100 gives 160.
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    public boolean spreads() { return levelTo >= 0F; }

    public boolean growing(long now) {
        // The sign of rampTicks only picks the easing; the duration is its absolute value in both
        // directions.
        return spreads() && rampTicks != 0 && now - rampStart < abs(rampTicks);
    }

    // Level at the given time; positive ramps ease out, negative ones are linear.
    public float level(long now) {
        // A non-spreading stain counts as fully spread.
        if (!spreads()) return 1F;
        if (rampTicks == 0) return levelTo;
        // For example, with rampTicks 20 and 10 ticks elapsed, t is 0.5, which eases to 0.75; a
        // -20 ramp would stay at 0.5.
        float t = min(1, max(0, (float) (now - rampStart) / abs(rampTicks)));
        if (rampTicks > 0) t = 1 - (1 - t) * (1 - t);
        return levelFrom + (levelTo - levelFrom) * t;
    }

    // starts a new ramp from the current level towards the given one
    public void spread(float to, int ticks, long now) {
        // The ramp restarts from wherever the old one had got to, so retargeting mid-ramp causes
        // no jump.
        levelFrom = spreads() ? level(now) : 0F;
        // The target is clamped to [0, 1], so spread() can never turn spreading off through a
        // negative value.
        levelTo = Math.max(0F, Math.min(1F, to));
        rampStart = now;
        rampTicks = ticks;
    }

    public boolean lost(long pos) {
        if (lost == null) return false;
        for (long l : lost) if (l == pos) return true;
        return false;
    }

    void lose(long pos) {
        // This keeps entries unique. The array grows by one per new position, so lose() and lost()
        // are linear in the number of lost blocks.
        if (lost(pos)) return;
        if (lost == null) lost = new long[]{ pos };
        else {
            long[] grown = java.util.Arrays.copyOf(lost, lost.length + 1);
            grown[lost.length] = pos;
            lost = grown;
        }
    }
    public boolean hasLost() { return lost != null; }
    long[] lostBlocks() { return lost; }
    void setLost(long[] blocks) {
        // An empty array is stored as null, so hasLost() is true only when at least one block is
        // listed.
        lost = (blocks == null || blocks.length == 0) ? null : blocks;
    }

    /**
     * These are the half-extents of the axis-aligned box around the rotated rectangle. At cos 0
     * and sin 1, extentS equals halfWidth exactly, thanks to the snapping in snap().
     */
    public float extentS() { return abs(cos) * halfLength + abs(sin) * halfWidth; }
    public float extentT() { return abs(sin) * halfLength + abs(cos) * halfWidth; }

    // full length times full width
    public float area() { return 4 * halfLength * halfWidth; }

    /**
     * The in-plane axes are (z, y) on X faces, (x, z) on Y faces and (x, y) on Z faces. The clip
     * bounds use the same s and t.
     */
    public double s() {
        return switch (face.m_122434_()) {
            case X -> z;
            default -> x;
        };
    }

    public double t() {
        return switch (face.m_122434_()) {
            case Y -> z;
            default -> y;
        };
    }

    public double n() {
        return switch (face.m_122434_()) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    public boolean isDead() {
        return dead;
    }
}
