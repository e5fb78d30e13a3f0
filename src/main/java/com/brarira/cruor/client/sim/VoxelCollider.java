/*
 * Answers collision questions for a client-side simulation against block geometry. Each
 * blockstate's boxes are packed into a flat double array of six-value min/max groups in
 * block-local coordinates. For states where m_49967_() is false, that array is cached by
 * blockstate identity. The point queries supports, occupied and lift, and the segment sweep, all
 * read these arrays. In sweep, voxels are walked in crossing order, testVoxel intersects each one
 * through enterTime, and the public hit fields carry the result back. One mutable cursor and
 * lastAxis are shared scratch state, so calls on one instance must not overlap.
 */
package com.brarira.cruor.client.sim;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cached block collision geometry for the client simulation.
 *
 * <p>Shapes of static blockstates are flattened once per blockstate, so the
 * per-voxel cost is a few comparisons instead of a vanilla shape traversal.
 */
public final class VoxelCollider {

    /**
     * Return codes of sweep and testVoxel; MISS is zero, and sweep stops at the first non-MISS
     * voxel.
     */
    public static final int MISS = 0;
    public static final int BLOCK = 1;
    public static final int FLUID = 2;

    /** Empty result, shared so the miss path never allocates. */
    private static final double[] EMPTY = new double[0];
    /** The common full cube, so full blocks never allocate a tiny array either. */
    private static final double[] FULL = {0, 0, 0, 1, 1, 1};

    /**
     * Identity keys look a blockstate up by reference rather than by comparing its properties.
     * Values may be the shared EMPTY or FULL instances.
     */
    private final Map<BlockState, double[]> boxes = new IdentityHashMap<>();
    /**
     * Filled together with boxes by measure, so after one measure call both maps hold the state.
     */
    private final Map<BlockState, Boolean> fullCubes = new IdentityHashMap<>();
    /** The model manager's missing model when the cache was built; a new one means the models were rebuilt. */
    private Object models;
    /**
     * Scratch position reused by every query to avoid allocation. supports moves it to the
     * neighbour during its check, so its value after a call is not the queried block.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /**
     * Outputs of the last hit, left stale on MISS. hitFace is written only on BLOCK hits. hitLava
     * is written whenever a fluid voxel is tested, even when its fluid box is missed.
     */
    public double hitX;
    public double hitY;
    public double hitZ;
    public Direction hitFace;
    public float hitFraction;
    public boolean hitLava;

    /** Axis index (0..2) of the plane hit at the last {@link #enterTime} success. */
    private int lastAxis;

    /**
     * After this, the next query for each static state measures it again.
     */
    public void clear() {
        boxes.clear();
        fullCubes.clear();
    }

    /**
     * Invalidates the cache when the model manager hands out a different missing
     * model, i.e. after the models have been rebuilt.
     */
    public void checkModels() {
        // Compared by reference: any different object resets both caches, and the first call
        // always does, because models starts null.
        Object missing = net.minecraft.client.Minecraft.m_91087_()
                .m_91304_().m_119409_();
        if (missing != models) {
            models = missing;
            clear();
        }
    }

    // --- collision queries ---

    /**
     * Collision boxes of the blockstate as {@code minX,minY,minZ,maxX,maxY,maxZ}
     * groups. Empty air is {@code EMPTY} and full cubes are {@code FULL}; both share
     * one instance, so callers must treat the result as read-only.
     *
     * <p>Static blockstates are measured once, from their model geometry where
     * {@link ModelBoxes} applies, and cached.
     */
    public double[] boxes(Level level, BlockPos pos, BlockState state) {
        // Checked before the cache, so states passing this test never enter either map.
        if (state.m_60795_()) return EMPTY;
        // Only static shapes can be cached per blockstate; dynamic ones are read fresh.
        if (!state.m_60734_().m_49967_()) {
            // On a miss, measure always stores an entry for the state, so the second get returns
            // non-null.
            double[] cached = boxes.get(state);
            if (cached != null) return cached;
            measure(level, pos, state);
            return boxes.get(state);
        }
        // Uncached path: flatten still hands back the shared EMPTY or FULL when they match,
        // otherwise a fresh array on every call.
        return flatten(state.m_60812_(level, pos).m_83299_());
    }

    /**
     * Whether the blockstate's collision shape is a full unit cube.
     */
    public boolean isFullCube(Level level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) return false;
        if (state.m_60734_().m_49967_()) {
            return net.minecraft.world.level.block.Block.m_49916_(state.m_60812_(level, pos));
        }
        // measure always puts a value for the state, so the unboxing at the return never sees
        // null.
        Boolean cached = fullCubes.get(state);
        if (cached == null) {
            measure(level, pos, state);
            cached = fullCubes.get(state);
        }
        return cached;
    }

    /** Measures and caches a static blockstate, from its model geometry where possible. */
    private void measure(Level level, BlockPos pos, BlockState state) {
        VoxelShape raw = state.m_60812_(level, pos);
        List<AABB> derived = null;
        // One-element array used as an out-parameter that ModelBoxes.measure may set; it stays
        // false otherwise.
        boolean[] full = {false};
        if (ModelBoxes.applies(state, raw)) {
            derived = ModelBoxes.measure(state, raw, full);
        }
        // A null list, or applies returning false, selects the fallback to the raw shape.
        if (derived != null) {
            boxes.put(state, flatten(derived));
            fullCubes.put(state, full[0]);
        } else {
            // Fall back to the block's own collision shape.
            boxes.put(state, flatten(raw.m_83299_()));
            fullCubes.put(state, Block.m_49916_(raw));
        }
    }

    /**
     * Whether the point {@code (fx, fy, fz)} lies on a collision box face facing
     * {@code face}. A face on the cell boundary does not count when the
     * neighbouring block beyond it is a full cube.
     */
    public boolean supports(Level level, Direction face, double fx, double fy, double fz) {
        // Step back slightly against the face so the point resolves to the block it lies on.
        int sign = face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : -1;
        Direction.Axis axis = face.m_122434_();
        // Example: face UP at fy = 65.0 gives 64.999, which floors to block 64, whose top lies at
        // 65. Without the step it would resolve to block 65 above.
        int bx = floor(fx - (axis == Direction.Axis.X ? sign * 1.0e-3 : 0));
        int by = floor(fy - (axis == Direction.Axis.Y ? sign * 1.0e-3 : 0));
        int bz = floor(fz - (axis == Direction.Axis.Z ? sign * 1.0e-3 : 0));
        cursor.m_122178_(bx, by, bz);
        BlockState state = level.m_8055_(cursor);
        double[] box = boxes(level, cursor, state);

        // Within a group, the min on this axis sits at i + a and the max at i + 3 + a.
        int a = axis.ordinal();
        double target = axis == Direction.Axis.X ? fx : axis == Direction.Axis.Y ? fy : fz;
        double lx = fx - bx;
        double ly = fy - by;
        double lz = fz - bz;

        for (int i = 0; i < box.length; i += 6) {
            // The box's max on the face axis is used for positive faces and its min for negative
            // ones. Adding the block coordinate on that axis turns it into a world coordinate
            // comparable with target.
            double plane = (sign > 0 ? box[i + 3 + a] : box[i + a]) + (a == 0 ? bx : a == 1 ? by : bz);
            // The 3e-3 tolerance is wider than the 1e-3 step back, so a point exactly on the plane
            // still matches.
            if (Math.abs(plane - target) > 3.0e-3) continue;
            // The other two axes must fall inside the box's extent, with bounds inclusive. The
            // face axis is skipped because the point lies on the plane itself.
            if (a != 0 && (lx < box[i] || lx > box[i + 3])) continue;
            if (a != 1 && (ly < box[i + 1] || ly > box[i + 4])) continue;
            if (a != 2 && (lz < box[i + 2] || lz > box[i + 5])) continue;
            // A face on the cell boundary is covered when the neighbour is a full cube.
            boolean onExterior = sign > 0 ? box[i + 3 + a] >= 1.0 : box[i + a] <= 0.0;
            if (onExterior && isFullCube(level, cursor.m_122178_(bx + face.m_122429_(), by + face.m_122430_(), bz + face.m_122431_()),
                    level.m_8055_(cursor))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /** Whether {@code (x, y, z)} lies inside any collision box of its block. */
    public boolean occupied(Level level, double x, double y, double z) {
        int bx = floor(x), by = floor(y), bz = floor(z);
        cursor.m_122178_(bx, by, bz);
        double[] box = boxes(level, cursor, level.m_8055_(cursor));
        double lx = x - bx, ly = y - by, lz = z - bz;
        for (int i = 0; i < box.length; i += 6) {
            // Bounds are inclusive, so a point lying exactly on a box face counts as occupied.
            if (lx >= box[i] && lx <= box[i + 3] && ly >= box[i + 1] && ly <= box[i + 4]
                    && lz >= box[i + 2] && lz <= box[i + 5]) return true;
        }
        return false;
    }

    /**
     * Moves the point up past the tops of the collision boxes containing it until it
     * is free. Returns that y, or NaN when it would have to rise more than
     * {@code reach}.
     */
    public double lift(Level level, double x, double y, double z, double reach) {
        for (double ty = y; ty <= y + reach; ) {
            int bx = floor(x), by = floor(ty), bz = floor(z);
            cursor.m_122178_(bx, by, bz);
            double[] box = boxes(level, cursor, level.m_8055_(cursor));
            double lx = x - bx, ly = ty - by, lz = z - bz;
            double top = Double.NaN;
            for (int i = 0; i < box.length; i += 6) {
                if (lx >= box[i] && lx <= box[i + 3] && ly >= box[i + 1] && ly <= box[i + 4]
                        && lz >= box[i + 2] && lz <= box[i + 5]) {
                    // Keeps the highest top among all boxes containing the point, so one jump
                    // clears overlapping boxes.
                    top = Double.isNaN(top) ? box[i + 4] : Math.max(top, box[i + 4]);
                }
            }
            if (Double.isNaN(top)) return ty;
            // Example: y = 64.3 inside a box with top 0.5 in block 64 moves to 64.502. A full-cube
            // top of 1.0 gives 65.002, so the block above is tested on the next pass. Once ty
            // passes y + reach, the loop ends with NaN.
            ty = by + top + 0.002;
        }
        return Double.NaN;
    }

    /** Packs shape boxes into the group format. */
    private static double[] flatten(List<AABB> boxes) {
        // No boxes means EMPTY, the same result as the air check in boxes().
        if (boxes.isEmpty()) return EMPTY;
        // A single full cube shares the constant instead of packing a fresh array.
        if (boxes.size() == 1) {
            AABB only = boxes.get(0);
            // Exact comparison: a box only nearly a unit cube is packed into its own array.
            if (only.f_82288_ == 0 && only.f_82289_ == 0 && only.f_82290_ == 0
                    && only.f_82291_ == 1 && only.f_82292_ == 1 && only.f_82293_ == 1) {
                return FULL;
            }
        }
        // Group layout per box: minX, minY, minZ, maxX, maxY, maxZ at offsets 0 to 5.
        double[] b = new double[boxes.size() * 6];
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            b[i * 6] = box.f_82288_;
            b[i * 6 + 1] = box.f_82289_;
            b[i * 6 + 2] = box.f_82290_;
            b[i * 6 + 3] = box.f_82291_;
            b[i * 6 + 4] = box.f_82292_;
            b[i * 6 + 5] = box.f_82293_;
        }
        return b;
    }

    /**
     * Collision test of the segment (x0,y0,z0)-(x1,y1,z1) against the blocks and
     * fluids it crosses. Fills the hit fields with the entry point.
     */
    public int sweep(Level level, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Positions along the segment are parametrised by t from 0 at the start to 1 at the end.
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int ix = floor(x0), iy = floor(y0), iz = floor(z0);
        int ex = floor(x1), ey = floor(y1), ez = floor(z1);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // tDelta is the t needed to cross one whole voxel on that axis. An axis without motion
        // gets MAX_VALUE so it never wins the step comparison.
        double tDeltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.MAX_VALUE;
        double tDeltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.MAX_VALUE;
        double tDeltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.MAX_VALUE;
        // tMax is the t of the first boundary crossing. Example: x0 = 3.25, dx = 2 gives tDelta
        // 0.5 and tMaxX = (4 − 3.25) × 0.5 = 0.375.
        double tMaxX = stepX > 0 ? (ix + 1 - x0) * tDeltaX : stepX < 0 ? (x0 - ix) * tDeltaX : Double.MAX_VALUE;
        double tMaxY = stepY > 0 ? (iy + 1 - y0) * tDeltaY : stepY < 0 ? (y0 - iy) * tDeltaY : Double.MAX_VALUE;
        double tMaxZ = stepZ > 0 ? (iz + 1 - z0) * tDeltaZ : stepZ < 0 ? (z0 - iz) * tDeltaZ : Double.MAX_VALUE;

        // Visits at most 64 voxels.
        for (int guard = 0; guard < 64; guard++) {
            // The start voxel is tested before any step, and each voxel is tested before moving
            // on, so hits are found in order along the segment.
            int result = testVoxel(level, ix, iy, iz, x0, y0, z0, dx, dy, dz);
            if (result != MISS) return result;
            if (ix == ex && iy == ey && iz == ez) return MISS;
            // Ties go to the later branch: equal X and Y steps Y or Z, and equal Y and Z steps Z.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                // A next boundary past t = 1 lies beyond the segment end, so nothing further can
                // be hit.
                if (tMaxX > 1) return MISS;
                ix += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1) return MISS;
                iy += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) return MISS;
                iz += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return MISS;
    }

    private int testVoxel(Level level, int ix, int iy, int iz,
                          double x0, double y0, double z0, double dx, double dy, double dz) {
        cursor.m_122178_(ix, iy, iz);
        BlockState state = level.m_8055_(cursor);

        // Fluid: test the box up to the fluid's surface height.
        if (!state.m_60795_() && !state.m_60819_().m_76178_()) {
            float height = state.m_60819_().m_76155_(level, cursor);
            hitLava = state.m_60819_().m_205070_(FluidTags.f_13132_);
            // The fluid box spans the full cell horizontally and rises from iy by height.
            double t = enterTime(x0, y0, z0, dx, dy, dz,
                    ix, iy, iz, ix + 1, iy + height, iz + 1);
            // A fluid hit returns before the collision boxes are tried, so FLUID wins even if a
            // solid box would be entered earlier in this voxel.
            if (t >= 0) {
                hitX = x0 + dx * t;
                hitY = y0 + dy * t;
                hitZ = z0 + dz * t;
                hitFraction = (float) t;
                return FLUID;
            }
        }

        double[] box = boxes(level, cursor, state);
        // Starts above any valid result, since enterTime returns only values from 0 to 1.
        double best = 2;
        int bestAxis = -1;
        for (int i = 0; i < box.length; i += 6) {
            double t = enterTime(x0, y0, z0, dx, dy, dz,
                    ix + box[i], iy + box[i + 1], iz + box[i + 2],
                    ix + box[i + 3], iy + box[i + 4], iz + box[i + 5]);
            if (t >= 0 && t < best) {
                best = t;
                // lastAxis must be read right here, because the next enterTime success overwrites
                // it.
                bestAxis = lastAxis;
            }
        }
        if (bestAxis < 0) return MISS;
        hitX = x0 + dx * best;
        hitY = y0 + dy * best;
        hitZ = z0 + dz * best;
        hitFraction = (float) best;
        // The entered face opposes the motion: moving toward +x enters the min-x face, reported as
        // WEST.
        hitFace = switch (bestAxis) {
            case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
            default -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
        };
        return BLOCK;
    }

    private double enterTime(double x0, double y0, double z0, double dx, double dy, double dz,
                             double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Slab method: tNear is the latest entry and tFar the earliest exit across the three axes.
        double tNear = -Double.MAX_VALUE;
        double tFar = Double.MAX_VALUE;
        int axis = -1;
        // A near-zero component means motion parallel to the slab. The start must already lie
        // within it, or the box is missed.
        if (Math.abs(dx) < 1.0e-12) {
            if (x0 < minX || x0 > maxX) return -1;
        } else {
            double a = (minX - x0) / dx, b = (maxX - x0) / dx;
            // Swapped so a is the entry t even when the component is negative.
            if (a > b) { double tmp = a; a = b; b = tmp; }
            if (a > tNear) { tNear = a; axis = 0; }
            if (b < tFar) tFar = b;
        }
        if (Math.abs(dy) < 1.0e-12) {
            if (y0 < minY || y0 > maxY) return -1;
        } else {
            double a = (minY - y0) / dy, b = (maxY - y0) / dy;
            if (a > b) { double tmp = a; a = b; b = tmp; }
            if (a > tNear) { tNear = a; axis = 1; }
            if (b < tFar) tFar = b;
        }
        if (Math.abs(dz) < 1.0e-12) {
            if (z0 < minZ || z0 > maxZ) return -1;
        } else {
            double a = (minZ - z0) / dz, b = (maxZ - z0) / dz;
            if (a > b) { double tmp = a; a = b; b = tmp; }
            if (a > tNear) { tNear = a; axis = 2; }
            if (b < tFar) tFar = b;
        }
        // axis < 0 means no axis moved. tNear < 0 covers a start inside the box or a box behind
        // it, so a segment starting inside a box never reports that box. tNear > 1 lies past the
        // end.
        if (axis < 0 || tNear > tFar || tNear < 0 || tNear > 1) return -1;
        lastAxis = axis;
        return tNear;
    }

    private static int floor(double v) {
        // The cast truncates toward zero, so negatives step down one: −0.5 casts to 0, which is
        // above −0.5, giving −1.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
