/*
 * Builds an approximate volume for a block from the flat, axis-aligned rectangles of its baked
 * model, for blocks whose collision shape is partial. applies decides which states qualify, and
 * measure then does the work: faces reads every quad and keeps the clean rectangles as Face
 * records. measure then pairs outward faces with inward twins to form solid slabs and keeps only
 * slabs that sides finds backed by model faces. It unions those slabs and turns any face not lying
 * on a slab into a zero-thickness sheet. It returns null whenever the result would add nothing
 * over the collision shape, and it reports fullness through the caller's one-element array.
 */
package com.brarira.cruor.client.sim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Approximates a model block's volume as boxes read from the axis-aligned faces
 * of its baked model.
 */
final class ModelBoxes {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private ModelBoxes() {
    }

    /**
     * True if this block's collision is a non-empty, partial shape and the block is
     * rendered from a static model without a block entity.
     */
    static boolean applies(BlockState state, VoxelShape collision) {
        return !collision.m_83281_()
                && !Block.m_49916_(collision)
                && state.m_60799_() == RenderShape.MODEL
                && !state.m_155947_()
                && !state.m_271730_()
                && !state.m_60734_().m_49967_();
    }

    /**
     * The volume as AABBs: a solid box for every outward face that has an inward twin
     * of the same rect behind it, plus zero-thickness sheets for faces that lie on no
     * solid box. Null if the model can't be read or the result isn't usable.
     * {@code full} reports whether the solid boxes alone fill the whole block.
     */
    static List<AABB> measure(BlockState state, VoxelShape collision, boolean[] full) {
        // A null list means reading the quads threw, and an empty list means no quad was a clean
        // rectangle; either way no approximation is made.
        List<Face> faces = faces(state);
        if (faces == null || faces.isEmpty()) {
            return null;
        }
        // Solid boxes: an outward face paired with the nearest inward face of the same rect.
        List<double[]> solids = new ArrayList<>();
        for (Face out : faces) {
            if (!out.positive) {
                continue;
            }
            Face in = null;
            for (Face f : faces) {
                // The twin must lie on the same axis, face inward, sit strictly below the outward
                // plane and span the same rect; among several, the highest plane wins. For
                // example, an outward face at x=0.75 with same-rect inward faces at 0.25 and 0.5
                // yields a slab from 0.5 to 0.75.
                if (!f.positive && f.axis == out.axis
                        && !(f.plane >= out.plane - EPS)
                        && f.sameRect(out)
                        && (in == null || f.plane > in.plane)) {
                    in = f;
                }
            }
            if (in == null) {
                continue;
            }
            // The inward plane is the slab's min and the outward plane its max on the face axis.
            double[] box = box(out.axis, in.plane, out.plane, out.u0, out.v0, out.u1, out.v1);
            // A real volume has model faces on at least two of its sides.
            if (sides(box, out.axis, faces) < 2) {
                continue;
            }
            // Clamping to the unit cube happens after the side test, so sides still sees the
            // unclamped slab.
            for (int k = 0; k < 3; k++) {
                box[k] = Math.max(0, box[k]);
                box[k + 3] = Math.min(1, box[k + 3]);
            }
            // Slabs lying wholly outside the block clamp to zero or negative extent and are
            // dropped here.
            if (box[0] < box[3] && box[1] < box[4] && box[2] < box[5]) {
                solids.add(box);
            }
        }

        // Union of the solid boxes.
        VoxelShape merged = Shapes.m_83040_();
        for (double[] b : solids) {
            merged = Shapes.m_83148_(merged, Shapes.m_83048_(b[0], b[1], b[2], b[3], b[4], b[5]),
                    BooleanOp.f_82695_);
        }
        merged = merged.m_83296_();
        // Faces that lie on no solid box become zero-thickness sheets.
        List<AABB> sheets = new ArrayList<>();
        for (Face f : faces) {
            // A face that already forms a wall of some solid slab is represented by that slab and
            // needs no sheet.
            if (onSolid(f, solids)) {
                continue;
            }
            // Passing the same plane as both bounds gives a box with zero thickness on the face
            // axis.
            double[] b = box(f.axis, f.plane, f.plane, f.u0, f.v0, f.u1, f.v1);
            // A sheet whose plane lies outside the block is discarded rather than clamped, unlike
            // its in-plane extent.
            if (b[f.axis] < 0 || b[f.axis] > 1) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                if (k != f.axis) {
                    b[k] = Math.max(0, b[k]);
                    b[k + 3] = Math.min(1, b[k + 3]);
                }
            }
            // (axis+1)%3 and (axis+2)%3 are the two in-plane axes; for axis 1 they are 2 and 0. A
            // sheet with no area left after clamping is skipped.
            if (b[(f.axis + 1) % 3] >= b[(f.axis + 1) % 3 + 3]
                    || b[(f.axis + 2) % 3] >= b[(f.axis + 2) % 3 + 3]) {
                continue;
            }
            AABB sheet = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
            // Both sides of a thin pane give the same plane and rect, so their equal sheets are
            // stored once.
            if (!sheets.contains(sheet)) {
                sheets.add(sheet);
            }
        }
        // Without sheets, the solid boxes are checked against the collision shape.
        if (sheets.isEmpty() && !Shapes.m_83157_(merged, collision, BooleanOp.f_82687_)) {
            return null;
        }

        // Every model face already lies on the collision boxes' surface.
        if (onSurface(faces, collision.m_83299_())) {
            // In that case the collision boxes already account for every model face, so the
            // approximation would add nothing.
            return null;
        }
        // No solid volume and no sheets leaves nothing usable.
        if (merged.m_83281_() && sheets.isEmpty()) {
            return null;
        }
        // Full only when there are no sheets and the solid boxes fill the block.
        full[0] = sheets.isEmpty() && Block.m_49916_(merged);

        // Solid boxes come first and sheets after them, in a new list the caller owns.
        List<AABB> out = new ArrayList<>(merged.m_83299_());
        out.addAll(sheets);
        return out;
    }

    /**
     * Vertex coordinates are rounded to multiples of 1/SNAP so that corners from float data
     * compare exactly equal in face.
     */
    private static final double SNAP = 16000.0;
    /**
     * Tolerance for comparing planes and rect bounds as doubles.
     */
    private static final double EPS = 1e-06;

    /** One axis-aligned face of the baked model: a plane on {@code axis} at {@code plane},
     *  spanning {@code [u0,u1] x [v0,v1]} on the other two axes, solid toward {@code positive}. */
    private record Face(int axis, boolean positive, double plane, double u0, double v0, double u1, double v1) {

        /**
         * Only the rect bounds are compared, each within EPS; axis, plane and facing are left to
         * the caller.
         */
        boolean sameRect(Face o) {
            return Math.abs(u0 - o.u0) < EPS && Math.abs(v0 - o.v0) < EPS
                    && Math.abs(u1 - o.u1) < EPS && Math.abs(v1 - o.v1) < EPS;
        }

        /**
         * Always positive for faces built by face, which rejects rects thinner than EPS.
         */
        double area() {
            return (u1 - u0) * (v1 - v0);
        }

        /** Overlap area with the rect {@code [ou0,ov0]..[ou1,ov1]}, zero when disjoint. */
        double overlap(double ou0, double ov0, double ou1, double ov1) {
            // For this face [0,0.5]x[0,1] and other [0.25,1]x[0.5,1], du=0.25 and dv=0.5, giving
            // 0.125.
            double du = Math.min(u1, ou1) - Math.max(u0, ou0);
            double dv = Math.min(v1, ov1) - Math.max(v0, ov0);
            return du > 0 && dv > 0 ? du * dv : 0;
        }
    }

    /**
     * The six culled sides plus null, which asks the model for quads not tied to any side.
     */
    private static final Direction[] SIDES = {Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST, null};

    /** The baked model's geometry as labeled planar faces, or null where reading the quads fails. */
    private static List<Face> faces(BlockState state) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        RandomSource random = RandomSource.m_216327_();
        List<Face> faces = new ArrayList<>();
        try {
            for (Direction side : SIDES) {
                // The generator is reseeded before each side so every query sees the same
                // sequence, whatever the order of the sides.
                random.m_188584_(42);
                for (BakedQuad quad : model.getQuads(state, side, random, ModelData.EMPTY, null)) {
                    Face face = face(quad);
                    if (face != null) {
                        faces.add(face);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure in a model discards the whole face list rather than returning a
            // partial one.
            return null;
        }
        return faces;
    }

    /** A quad's plane and rect, null for anything not a flat axis-aligned rectangle. */
    private static Face face(BakedQuad quad) {
        // The data holds four vertices of equal stride, and the first three ints of each are the
        // x, y, z floats stored as bits.
        int[] data = quad.m_111303_();
        int stride = data.length / 4;
        // Fewer than three ints per vertex leaves no room for a position.
        if (stride < 3) {
            return null;
        }
        double[][] p = new double[4][3];
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 3; k++) {
                // For example, 0.4999999 * 16000 = 7999.9984, which rounds to 8000 and gives
                // exactly 0.5.
                p[i][k] = Math.round(Float.intBitsToFloat(data[i * stride + k]) * SNAP) / SNAP;
            }
        }
        int axis = -1;
        for (int k = 0; k < 3; k++) {
            // The axis on which all four corners share one coordinate is the face's normal axis.
            if (p[0][k] == p[1][k] && p[0][k] == p[2][k] && p[0][k] == p[3][k]) {
                if (axis >= 0) {
                    return null; // flat on two axes - a degenerate quad
                }
                axis = k;
            }
        }
        if (axis < 0) {
            return null; // not planar on any axis
        }
        // a and b are the other two axes in increasing order: axis 0 gives (1,2), axis 1 gives
        // (0,2), axis 2 gives (0,1).
        int a = axis == 0 ? 1 : 0;
        int b = axis == 2 ? 1 : 2;
        double u0 = Double.MAX_VALUE, v0 = Double.MAX_VALUE;
        double u1 = -Double.MAX_VALUE, v1 = -Double.MAX_VALUE;
        for (double[] v : p) {
            u0 = Math.min(u0, v[a]);
            u1 = Math.max(u1, v[a]);
            v0 = Math.min(v0, v[b]);
            v1 = Math.max(v1, v[b]);
        }
        if (u1 - u0 < EPS || v1 - v0 < EPS) {
            return null; // a line, not a rect
        }
        // Every corner must be a bounds corner, or this "rect" is a skewed quad.
        int corners = 0;
        for (double[] v : p) {
            if ((v[a] != u0 && v[a] != u1) || (v[b] != v0 && v[b] != v1)) {
                return null;
            }
            // Bit 0 marks the u side and bit 1 the v side, so (u1,v0) sets bit 1 and (u0,v1) sets
            // bit 2; a repeated vertex leaves some bit unset.
            corners |= 1 << ((v[a] == u0 ? 0 : 1) + (v[b] == v0 ? 0 : 2));
        }
        if (corners != 0b1111) {
            return null; // missing a corner - not an axis-aligned rectangle
        }

        // Normal from the cross product of the diagonals; fall back to the quad's
        // direction only when that vanishes.
        double[] e1 = {p[2][0] - p[0][0], p[2][1] - p[0][1], p[2][2] - p[0][2]};
        // The diagonals run p0 to p2 and p1 to p3, and only the cross product's component on the
        // normal axis is needed for the winding sign.
        double[] e2 = {p[3][0] - p[1][0], p[3][1] - p[1][1], p[3][2] - p[1][2]};
        double d = switch (axis) {
            case 0 -> e1[1] * e2[2] - e1[2] * e2[1];
            case 1 -> e1[2] * e2[0] - e1[0] * e2[2];
            default -> e1[0] * e2[1] - e1[1] * e2[0];
        };
        // For corners (0,0),(1,0),(1,1),(0,1) on axis 2, e1=(1,1) and e2=(-1,1), so d=1*1-1*(-1)=2
        // and the face points positive.
        boolean positive = Math.abs(d) > EPS
                ? d > 0
                : quad.m_111306_().m_122421_() == Direction.AxisDirection.POSITIVE;
        // All four corners share the axis coordinate, so the first corner gives the plane.
        return new Face(axis, positive, p[0][axis], u0, v0, u1, v1);
    }

    /** The slab between an inner and outer plane of a rect, in block coordinates. */
    private static double[] box(int axis, double from, double to, double u0, double v0, double u1, double v1) {
        // The layout matches the AABB constructor order: index k holds the min and k+3 the max on
        // axis k.
        int a = axis == 0 ? 1 : 0;
        int b = axis == 2 ? 1 : 2;
        double[] box = new double[6];
        box[axis] = from;
        box[axis + 3] = to;
        box[a] = u0;
        box[a + 3] = u1;
        box[b] = v0;
        box[b + 3] = v1;
        return box;
    }

    /**
     * How many of a candidate box's four sides across {@code axis} are overlapped by a
     * model face lying on that side and facing the same way.
     */
    private static int sides(double[] box, int axis, List<Face> faces) {
        int count = 0;
        // Only the four walls across the other two axes count; for axis 1 these are the x-min,
        // x-max, z-min and z-max walls.
        for (int side = 0; side < 3; side++) {
            if (side == axis) {
                continue;
            }
            for (int end = 0; end < 2; end++) {
                // End 0 is the min wall, which needs a negative face, and end 1 is the max wall,
                // which needs a positive face.
                if (covered(box, side, end == 1, faces)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Whether a model face on the box's side plane on {@code axis}, facing the same way, overlaps it. */
    private static boolean covered(double[] box, int axis, boolean positive, List<Face> faces) {
        int a = axis == 0 ? 1 : 0;
        int b = axis == 2 ? 1 : 2;
        double plane = positive ? box[axis + 3] : box[axis];
        for (Face f : faces) {
            if (f.axis != axis || f.positive != positive
                    || Math.abs(f.plane - plane) > EPS) {
                continue;
            }
            // The tiny threshold keeps faces that merely touch the wall along an edge from
            // counting.
            if (f.overlap(box[a], box[b], box[a + 3], box[b + 3]) > 1e-12) {
                return true;
            }
        }
        return false;
    }

    /** Whether this face lies wholly within the matching side of one of the solid boxes. */
    private static boolean onSolid(Face f, List<double[]> solids) {
        int a = f.axis == 0 ? 1 : 0;
        int b = f.axis == 2 ? 1 : 2;
        for (double[] s : solids) {
            // A positive face must sit on the box's max plane and a negative face on its min
            // plane.
            double plane = f.positive ? s[f.axis + 3] : s[f.axis];
            if (Math.abs(plane - f.plane) > EPS) {
                continue;
            }
            // Containment is tested with EPS slack on all four bounds, so bounds that match after
            // rounding still count as inside.
            if (f.u0 >= s[a] - EPS && f.u1 <= s[a + 3] + EPS
                    && f.v0 >= s[b] - EPS && f.v1 <= s[b + 3] + EPS) {
                return true;
            }
        }
        return false;
    }

    /** True when every face lies, over its whole extent, on a wall of the given boxes. */
    private static boolean onSurface(List<Face> faces, List<AABB> boxes) {
        for (Face f : faces) {
            int a = f.axis == 0 ? 1 : 0;
            int b = f.axis == 2 ? 1 : 2;
            double area = 0;
            for (AABB box : boxes) {
                double plane = f.positive ? box.m_82374_(axis(f.axis)) : box.m_82340_(axis(f.axis));
                if (Math.abs(plane - f.plane) > EPS) {
                    continue;
                }
                area += f.overlap(box.m_82340_(axis(a)), box.m_82340_(axis(b)), box.m_82374_(axis(a)),
                        box.m_82374_(axis(b)));
            }
            // Overlap areas are summed over all boxes on the face's plane; if any single face
            // falls short of its own area by more than EPS, the whole check fails.
            if (area < f.area() - EPS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps indices 0, 1, 2 to X, Y, Z, the same order as the box arrays.
     */
    private static Direction.Axis axis(int k) {
        return k == 0 ? Direction.Axis.X : k == 1 ? Direction.Axis.Y : Direction.Axis.Z;
    }
}
