/* Stand-in for Minecraft's Shapes: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

/**
 * Shape factories and boolean joins. A join splits space into the cells between every box edge
 * of both shapes, applies the operation to each cell and merges the chosen cells back into boxes.
 */
public final class Shapes {
    private static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    static final BooleanOp FIRST = (a, b) -> a;

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** A box shape; empty when the box has no volume. */
    public static VoxelShape m_83048_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** The shape of the points where {@code op} holds. */
    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        Grid grid = new Grid(a, b, op);
        return new VoxelShape(grid.merge());
    }

    /** Whether any point is where {@code op} holds. */
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        Grid grid = new Grid(a, b, op);
        for (boolean cell : grid.cells) {
            if (cell) return true;
        }
        return false;
    }

    /** The cells between all box edges, each marked with the operation's result. */
    private static final class Grid {
        final double[] xs;
        final double[] ys;
        final double[] zs;
        final boolean[] cells;

        Grid(VoxelShape a, VoxelShape b, BooleanOp op) {
            xs = edges(a, b, 0);
            ys = edges(a, b, 1);
            zs = edges(a, b, 2);
            int nx = Math.max(xs.length - 1, 0), ny = Math.max(ys.length - 1, 0), nz = Math.max(zs.length - 1, 0);
            cells = new boolean[nx * ny * nz];
            for (int i = 0; i < nx; i++) {
                double cx = (xs[i] + xs[i + 1]) / 2;
                for (int j = 0; j < ny; j++) {
                    double cy = (ys[j] + ys[j + 1]) / 2;
                    for (int k = 0; k < nz; k++) {
                        double cz = (zs[k] + zs[k + 1]) / 2;
                        cells[index(i, j, k)] = op.m_82701_(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                    }
                }
            }
        }

        int index(int i, int j, int k) {
            return (i * (ys.length - 1) + j) * (zs.length - 1) + k;
        }

        /** Greedy merge of the marked cells: along z, then y, then x. */
        List<AABB> merge() {
            int nx = Math.max(xs.length - 1, 0), ny = Math.max(ys.length - 1, 0), nz = Math.max(zs.length - 1, 0);
            boolean[] used = new boolean[cells.length];
            List<AABB> out = new ArrayList<>();
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        if (!free(used, i, j, k)) continue;
                        int k1 = k + 1;
                        while (k1 < nz && free(used, i, j, k1)) k1++;
                        int j1 = j + 1;
                        while (j1 < ny && freeRange(used, i, i + 1, j1, j1 + 1, k, k1)) j1++;
                        int i1 = i + 1;
                        while (i1 < nx && freeRange(used, i1, i1 + 1, j, j1, k, k1)) i1++;
                        for (int a = i; a < i1; a++) {
                            for (int b = j; b < j1; b++) {
                                for (int c = k; c < k1; c++) used[index(a, b, c)] = true;
                            }
                        }
                        out.add(new AABB(xs[i], ys[j], zs[k], xs[i1], ys[j1], zs[k1]));
                    }
                }
            }
            return out;
        }

        private boolean free(boolean[] used, int i, int j, int k) {
            int n = index(i, j, k);
            return cells[n] && !used[n];
        }

        private boolean freeRange(boolean[] used, int i0, int i1, int j0, int j1, int k0, int k1) {
            for (int i = i0; i < i1; i++) {
                for (int j = j0; j < j1; j++) {
                    for (int k = k0; k < k1; k++) {
                        if (!free(used, i, j, k)) return false;
                    }
                }
            }
            return true;
        }

        private static double[] edges(VoxelShape a, VoxelShape b, int axis) {
            TreeSet<Double> set = new TreeSet<>();
            for (VoxelShape s : new VoxelShape[] {a, b}) {
                for (AABB box : s.boxes) {
                    set.add(axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_);
                    set.add(axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_);
                }
            }
            // Edges closer than EPSILON count as one.
            double[] out = new double[set.size()];
            int n = 0;
            for (double d : set) {
                if (n == 0 || d - out[n - 1] >= EPSILON) out[n++] = d;
            }
            return java.util.Arrays.copyOf(out, n);
        }

        private static boolean inside(VoxelShape s, double x, double y, double z) {
            for (AABB box : s.boxes) {
                if (x > box.f_82288_ && x < box.f_82291_ && y > box.f_82289_ && y < box.f_82292_
                        && z > box.f_82290_ && z < box.f_82293_) {
                    return true;
                }
            }
            return false;
        }
    }
}
