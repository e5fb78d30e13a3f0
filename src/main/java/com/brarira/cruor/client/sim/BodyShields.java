package com.brarira.cruor.client.sim;

/**
 * A set of oriented boxes that blood is kept out of. Moves that would cross a box are stopped on its surface and the
 * blood is carried horizontally along the box's underside until it leaves it.
 */
public final class BodyShields {
    /**
     * Boxes past this count are silently dropped by add.
     */
    private static final int MAX_BOXES = 96;
    /** How close to a box's underside a point inside it may be before that box no longer claims it at t=0. */
    private static final float UNDERSIDE = 0.12f;

    /** Step and maximum distance of the horizontal run along the box. */
    private static final float RUN_STEP = 0.02f;
    private static final float RUN_MAX = 1.5f;
    private static final float CLEAR = 0.015f;

    private int count;
    private final float[] centre = new float[MAX_BOXES * 3];
    private final float[] axes = new float[MAX_BOXES * 9];
    private final float[] half = new float[MAX_BOXES * 3];
    /** The caller's id for each box. */
    private final int[] body = new int[MAX_BOXES];
    // Broadphase: the union AABB of every box, so calls can drop out before the box loop.
    private double lowX, lowY, lowZ, highX, highY, highZ;

    /**
     * Must be called before each batch of add calls. The inverted bounds let the first box set the
     * union.
     */
    public void begin() {
        count = 0;
        lowX = lowY = lowZ = Double.MAX_VALUE;
        highX = highY = highZ = -Double.MAX_VALUE;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void add(int id, float cx, float cy, float cz, float qx, float qy, float qz, float qw, float hx, float hy, float hz) {
        // Ignores the box when full, when any half size is not positive, or when the centre's x is
        // NaN. The rotation is taken to be a unit quaternion.
        if (!(count < MAX_BOXES && hx > 0 && hy > 0 && hz > 0 && !Float.isNaN(cx))) return;
        int i = count++;
        body[i] = id;
        centre[i * 3] = cx;
        centre[i * 3 + 1] = cy;
        centre[i * 3 + 2] = cz;
        half[i * 3] = hx;
        half[i * 3 + 1] = hy;
        half[i * 3 + 2] = hz;
        // Unit quaternion rotation matrix (columns are the box's x/y/z axes in world space).
        float xx = qx * qx, yy = qy * qy, zz = qz * qz;
        float xy = qx * qy, xz = qx * qz, yz = qy * qz;
        float wx = qw * qx, wy = qw * qy, wz = qw * qz;
        float[] a = axes;
        final int t = i * 9;
        a[t] = 1 - 2 * (yy + zz);
        a[t + 1] = 2 * (xy + wz);
        a[t + 2] = 2 * (xz - wy);
        a[t + 3] = 2 * (xy - wz);
        a[t + 4] = 1 - 2 * (xx + zz);
        a[t + 5] = 2 * (yz + wx);
        a[t + 6] = 2 * (xz + wy);
        a[t + 7] = 2 * (yz - wx);
        a[t + 8] = 1 - 2 * (xx + yy);
        // The OBB's axis-aligned extent feeds the broadphase union AABB.
        float ex = Math.abs(a[t]) * hx + Math.abs(a[t + 3]) * hy + Math.abs(a[t + 6]) * hz;
        float ey = Math.abs(a[t + 1]) * hx + Math.abs(a[t + 4]) * hy + Math.abs(a[t + 7]) * hz;
        float ez = Math.abs(a[t + 2]) * hx + Math.abs(a[t + 5]) * hy + Math.abs(a[t + 8]) * hz;
        lowX = Math.min(lowX, cx - ex);
        lowY = Math.min(lowY, cy - ey);
        lowZ = Math.min(lowZ, cz - ez);
        highX = Math.max(highX, cx + ex);
        highY = Math.max(highY, cy + ey);
        highZ = Math.max(highZ, cz + ez);
    }

    // Scratch reused across calls: the point and ray in a box's local axes, plus the slab result.
    private final float[] local = new float[3], dir = new float[3];
    private float enter, exit;

    /**
     * Multiplies by the transpose of the axis matrix. That is its inverse because the axes of a
     * unit quaternion are orthonormal.
     */
    private void toLocal(int i, double px, double py, double pz) {
        float dx = (float) (px - centre[i * 3]);
        float dy = (float) (py - centre[i * 3 + 1]);
        float dz = (float) (pz - centre[i * 3 + 2]);
        final int t = i * 9;
        local[0] = axes[t] * dx + axes[t + 1] * dy + axes[t + 2] * dz;
        local[1] = axes[t + 3] * dx + axes[t + 4] * dy + axes[t + 5] * dz;
        local[2] = axes[t + 6] * dx + axes[t + 7] * dy + axes[t + 8] * dz;
    }

    private void dirLocal(int i, float wx, float wy, float wz) {
        final int t = i * 9;
        dir[0] = axes[t] * wx + axes[t + 1] * wy + axes[t + 2] * wz;
        dir[1] = axes[t + 3] * wx + axes[t + 4] * wy + axes[t + 5] * wz;
        dir[2] = axes[t + 6] * wx + axes[t + 7] * wy + axes[t + 8] * wz;
    }

    /** Standard ray/slab on the currently loaded local-frame ray. Fills {@link #enter}/{@link #exit}. */
    private boolean slab(int i, float tEnter, float tExit) {
        for (int axis = 0; axis < 3; axis++) {
            float h = half[i * 3 + axis];
            float o = local[axis];
            float d = dir[axis];
            // A ray parallel to this slab misses unless its origin already lies between the faces.
            if (Math.abs(d) < 1.0e-7f) {
                if (o < -h || o > h) return false;
                continue;
            }
            // t is measured in multiples of dir, so for a swept move it is a fraction of the move.
            float ta = (-h - o) / d;
            float tb = (h - o) / d;
            if (ta > tb) {
                float tmp = ta;
                ta = tb;
                tb = tmp;
            }
            tEnter = Math.max(tEnter, ta);
            tExit = Math.min(tExit, tb);
            if (tEnter > tExit) return false;
        }
        enter = tEnter;
        exit = tExit;
        return true;
    }

    /**
     * Strict test, so a point exactly on a face counts as outside.
     */
    private boolean inside(int i) {
        return Math.abs(local[0]) < half[i * 3]
                && Math.abs(local[1]) < half[i * 3 + 1]
                && Math.abs(local[2]) < half[i * 3 + 2];
    }

    /** Number of successful {@link #deflect} calls. */
    public int deflected;

    /** Where the last deflection placed the blood. */
    public double outX, outY, outZ;

    /** Unit horizontal run direction of the last deflection. */
    public float runX, runZ;

    /**
     * Sweeps the move from point 0 to point 1 against every box, up to the fraction {@code hit} of the move. On a hit
     * the blood is run off the nearest box (see {@link #runOff}) and the result is left in {@link #outX}, {@link #outY},
     * {@link #outZ}, {@link #runX} and {@link #runZ}. Returns whether anything was deflected.
     */
    public boolean deflect(double px0, double py0, double pz0, double px1, double py1, double pz1, double hit) {
        // Broadphase rejects a move whose bounds miss the union of all boxes.
        if (count == 0
                || Math.max(px0, px1) < lowX || Math.min(px0, px1) > highX
                || Math.max(py0, py1) < lowY || Math.min(py0, py1) > highY
                || Math.max(pz0, pz1) < lowZ || Math.min(pz0, pz1) > highZ) return false;
        float wdx = (float) (px1 - px0), wdy = (float) (py1 - py0), wdz = (float) (pz1 - pz0);
        int box = -1;
        // Only entries no later than the given fraction count. With <=, a tie goes to the later
        // box.
        float tHit = (float) hit;
        for (int i = 0; i < count; i++) {
            toLocal(i, px0, py0, pz0);
            if (inside(i)) {
                // Already inside: this box claims the point at t=0 unless the point sits just above its underside.
                dirLocal(i, 0, -1, 0);
                // Casts straight down with a unit direction, so exit is the distance to the box
                // bottom. Points within UNDERSIDE of it fall through to the remaining boxes.
                if (!slab(i, 0, Float.MAX_VALUE) || !(exit <= UNDERSIDE)) {
                    box = i;
                    tHit = 0f;
                    // The first box containing the start point wins over any swept hit.
                    break;
                }
            } else {
                dirLocal(i, wdx, wdy, wdz);
                if (slab(i, 0f, 1f) && enter <= tHit) {
                    tHit = enter;
                    box = i;
                }
            }
        }
        if (box < 0) return false;
        // The horizontal part of the move is passed as a last-resort run direction.
        runOff(box, px0 + wdx * tHit, py0 + wdy * tHit, pz0 + wdz * tHit, wdx, wdz);
        deflected++;
        return true;
    }

    /**
     * Carries blood that hit box {@code i} at {@code (x, y, z)} horizontally along the box, following its underside,
     * until it leaves the box, and stores the resulting point and run direction.
     */
    private void runOff(int i, double x, double y, double z, float hdx, float hdz) {
        toLocal(i, x, y, z);
        // The face hit is the local axis on which the point lies closest to the surface, relative to the half size.
        int face = 0;
        float most = -1f;
        for (int a = 0; a < 3; a++) {
            float r = Math.abs(local[a]) / half[i * 3 + a];
            if (r > most) {
                most = r;
                face = a;
            }
        }
        float sign = local[face] < 0 ? -1f : 1f;
        final int t = i * 9 + face * 3;
        float nx = axes[t] * sign, ny = axes[t + 1] * sign, nz = axes[t + 2] * sign;
        // Horizontal run direction from the face normal's tilt.
        float ux = ny * nx, uz = ny * nz;
        float length = (float) Math.sqrt(ux * ux + uz * uz);
        if (length > 0.15f) {
            ux /= length;
            uz /= length;
        } else {
            // Face nearly level or vertical: run horizontally away from the box centre instead.
            ux = (float) (x - centre[i * 3]);
            uz = (float) (z - centre[i * 3 + 2]);
            length = (float) Math.sqrt(ux * ux + uz * uz);
            if (length < 0.02f) {
                ux = hdx;
                uz = hdz;
                length = (float) Math.sqrt(ux * ux + uz * uz);
            }
            // No horizontal hint at all: fall back to world +X.
            if (length < 1.0e-5f) {
                ux = 1;
                uz = 0;
                length = 1;
            }
            ux /= length;
            uz /= length;
        }
        // Step along the run direction while the vertical line through the step still crosses the box, tracking the
        // box's bottom under the last such step.
        double underside = y;
        double px = x, pz = z;
        // At most 76 steps. If even the first column misses the box, the hit point itself is kept.
        for (float run = 0f; run <= RUN_MAX; run += RUN_STEP) {
            double sx = x + ux * run, sz = z + uz * run;
            toLocal(i, sx, y, sz);
            dirLocal(i, 0, 1, 0);
            if (!slab(i, -Float.MAX_VALUE, Float.MAX_VALUE)) break;
            // With an unbounded vertical line, enter is the signed offset from y to the box bottom
            // in this column.
            underside = y + enter;
            px = sx;
            pz = sz;
        }
        // Pushes 0.035 beyond the last column still over the box, past its edge.
        outX = px + ux * 0.035f;
        // The result is never higher than the hit point.
        outY = Math.min(y, underside);
        outZ = pz + uz * 0.035f;
        runX = ux;
        runZ = uz;
    }

    /**
     * How deep the point sits inside the boxes: the distance to the nearest face, taking the deepest containing box.
     */
    public float depth(double px, double py, double pz) {
        // Returns 0 for points outside every box or exactly on a face.
        float best = 0f;
        for (int i = 0; i < count; i++) {
            toLocal(i, px, py, pz);
            if (!inside(i)) continue;
            float depth = Float.MAX_VALUE;
            for (int a = 0; a < 3; a++)
                depth = Math.min(depth, half[i * 3 + a] - Math.abs(local[a]));
            best = Math.max(best, depth);
        }
        return best;
    }

    public int count() {
        return count;
    }
}
