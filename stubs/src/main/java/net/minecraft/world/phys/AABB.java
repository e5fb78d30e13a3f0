/* Stand-in for Minecraft's AABB: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** An immutable axis-aligned box; the constructors sort the corners. */
public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** The unit box of a block. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** Grows the box by {@code d} on every side. */
    public AABB m_82400_(double d) {
        return new AABB(f_82288_ - d, f_82289_ - d, f_82290_ - d, f_82291_ + d, f_82292_ + d, f_82293_ + d);
    }

    /** Shrinks the box by {@code d} on every side (named as CorpseTest calls it). */
    public AABB deflate(double d) {
        return m_82400_(-d);
    }

    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2);
    }

    /** Average edge length. */
    public double m_82309_() {
        return (m_82362_() + m_82376_() + m_82385_()) / 3.0;
    }

    public double m_82362_() { return f_82291_ - f_82288_; }
    public double m_82376_() { return f_82292_ - f_82289_; }
    public double m_82385_() { return f_82293_ - f_82290_; }

    public double m_82340_(Direction.Axis axis) {
        return switch (axis) { case X -> f_82288_; case Y -> f_82289_; case Z -> f_82290_; };
    }

    public double m_82374_(Direction.Axis axis) {
        return switch (axis) { case X -> f_82291_; case Y -> f_82292_; case Z -> f_82293_; };
    }

    /** Whether the point is inside (min inclusive, max exclusive). */
    public boolean m_82390_(Vec3 p) {
        return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_
                && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_
                && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_;
    }

    /** First point where the segment from {@code from} to {@code to} enters the box, if any. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] t = {1.0};
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        boolean hit = face(t, dx, dy, dz, from.f_82479_, from.f_82480_, from.f_82481_,
                f_82288_, f_82291_, f_82289_, f_82292_, f_82290_, f_82293_);
        hit |= face(t, dy, dz, dx, from.f_82480_, from.f_82481_, from.f_82479_,
                f_82289_, f_82292_, f_82290_, f_82293_, f_82288_, f_82291_);
        hit |= face(t, dz, dx, dy, from.f_82481_, from.f_82479_, from.f_82480_,
                f_82290_, f_82293_, f_82288_, f_82291_, f_82289_, f_82292_);
        if (!hit) return Optional.empty();
        return Optional.of(from.m_82520_(dx * t[0], dy * t[0], dz * t[0]));
    }

    /** Tests the two faces across axis "a" (with b and c the other axes), keeping the nearest t. */
    private static boolean face(double[] t, double da, double db, double dc, double a0, double b0, double c0,
                                double aMin, double aMax, double bMin, double bMax, double cMin, double cMax) {
        if (da * da < 1.0E-14) return false;
        double plane = da > 0 ? aMin : aMax;
        double ti = (plane - a0) / da;
        if (ti < 0 || ti >= t[0]) return false;
        double b = b0 + ti * db, c = c0 + ti * dc;
        double eps = 1.0E-7;
        if (b < bMin - eps || b > bMax + eps || c < cMin - eps || c > cMax + eps) return false;
        t[0] = ti;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.f_82288_, f_82288_) == 0 && Double.compare(b.f_82289_, f_82289_) == 0
                && Double.compare(b.f_82290_, f_82290_) == 0 && Double.compare(b.f_82291_, f_82291_) == 0
                && Double.compare(b.f_82292_, f_82292_) == 0 && Double.compare(b.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_});
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> ["
                + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
