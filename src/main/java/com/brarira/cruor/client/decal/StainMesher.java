/*
 * Builds decal geometry for a stain lying on one block-face plane. The stain's rotated rectangle
 * is held in plane coordinates s and t, with normal n, and is clipped against every collision box
 * face on that plane in each cell the stain's bounding square touches; the pieces are written to
 * the buffer as groups of four vertices. mode picks the drawing path before emit runs. For
 * unclipped stains, emit calls fold, which uses emitFolded to bend the overhanging part onto
 * exposed box sides. Working polygons, positions, the hidden flag and the current normal are
 * static fields shared by every call, so calls must not overlap, and clip leaves its result in
 * poly for the writers that follow.
 */
package com.brarira.cruor.client.decal;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.brarira.cruor.client.ShaderPacks;
import com.brarira.cruor.client.sim.VoxelCollider;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Drapes a stain over the collision boxes of the blocks it covers.
 *
 * Each box face lying on the stain's plane gets the stain polygon
 * clipped to its footprint inside the stained block. Unclipped stains
 * that run past an open box edge are folded over onto the exposed
 * side, or up onto a full block standing in front of a boundary face.
 */
final class StainMesher {
    /** Lift off the shape face so the decal never z-fights it. */
    private static final float LIFT = 0.0015f;
    /** A box face must sit within this of the stained plane to count. */
    private static final double PLANE_EPSILON = 0.003;
    /**
     * Room for clipped polygons: a quad cut by four axis lines has at most eight corners, so
     * twelve leaves headroom; clipEdge and copy drop any vertex past this.
     */
    private static final int MAX_VERTS = 12;

    private StainMesher() {
    }

    /**
     * Vertex lists of (s, t, u, v) entries. clipEdge reads poly, writes scratch and then swaps the
     * two, so after clip the result is always in poly; neither can be final.
     */
    private static float[] poly = new float[MAX_VERTS * 4];
    private static float[] scratch = new float[MAX_VERTS * 4];
    /**
     * POS is the cell emit is working on; outer and fold offset from it, so they depend on emit
     * having set it first.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos FRONT = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos NEIGHBOUR = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos CORNER = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos EDGE = new BlockPos.MutableBlockPos();
    /** Shader-pack mode: flat atlas UVs, wetness banded into V. */
    private static boolean flat;
    /**
     * Sprite set given to mode; read only on the flat path, so mode must have supplied it before
     * any flat emit.
     */
    private static StainSprites.Set atlas;
    /**
     * Receives u0, v0, u1, v1 from flatLevel.
     */
    private static final float[] FLAT_UV = new float[4];
    /**
     * Reset at the start of each emit; when set, placement is still reported but neither emit nor
     * emitFolded writes vertices.
     */
    private static boolean hidden;

    /** Selects shader-pack (flat atlas) or regular drawing for the
     *  following emits. */
    static void mode(boolean pack, StainSprites.Set sprites) {
        flat = pack;
        atlas = sprites;
        if (pack) {
            sprites.flat();
        }
    }

    /**
     * Emits the stain as clipped fans over every box face on its plane.
     * Returns whether any part of the stain landed on a face.
     */
    static boolean emit(Stain stain, BufferBuilder buffer, Level level, VoxelCollider collider,
                        int originX, int originY, int originZ,
                        float r, float g, float b, float a, int ramp,
                        float levelFrom, float levelTo, float wet) {
        // s and t are the in-plane axes and n the normal: for an X face s is Z and t is Y, for a Y
        // face s is X and t is Z, for a Z face s is X and t is Y, matching sAxis, tAxis, set and
        // local.
        Direction face = stain.face;
        Direction.Axis axis = face.m_122434_();
        boolean positive = face.m_122421_() == Direction.AxisDirection.POSITIVE;
        int sIndex = axis == Direction.Axis.X ? 2 : 0;
        int tIndex = axis == Direction.Axis.Y ? 2 : 1;
        int nIndex = axis.ordinal();     // shape boxes are XYZ (0..5)

        float hl = stain.halfLength;
        float hw = stain.halfWidth;
        double cs = stain.s();
        double ct = stain.t();
        // a is the half-length vector and b the half-width vector, both rotated by the stain's
        // angle; with cos 1, sin 0, halfLength 0.5 and halfWidth 0.25 they are (0.5, 0) and (0,
        // 0.25).
        float ax = stain.cos * hl;
        float ay = stain.sin * hl;
        float bx = -stain.sin * hw;
        float by = stain.cos * hw;
        // Flat mode swaps in atlas UVs; a NaN level UV hides the stain.
        StainSprites.Sprite sprite = stain.sprite;
        float u0 = sprite.u0();
        float v0 = sprite.v0();
        float u1 = u0 + sprite.du();
        float v1 = v0 + sprite.dv();
        hidden = false;
        if (flat) {
            // A negative levelTo, or a false result from flatLevel, falls back to mapping the
            // sprite's own corners through flatU and flatV.
            if (levelTo >= 0 && atlas.flatLevel(sprite, levelTo, FLAT_UV)) {
                hidden = Float.isNaN(FLAT_UV[0]);
                u0 = FLAT_UV[0];
                v0 = FLAT_UV[1];
                u1 = FLAT_UV[2];
                v1 = FLAT_UV[3];
            } else {
                u0 = atlas.flatU(u0);
                v0 = atlas.flatV(v0);
                u1 = atlas.flatU(u1);
                v1 = atlas.flatV(v1);
            }
        }
        // Corners relative to the stain centre, in winding order, each as s, t, u, v; u runs along
        // the length and v along the width, so the example above gives (-0.5,-0.25), (0.5,-0.25),
        // (0.5,0.25), (-0.5,0.25).
        float[] corners = {
                -ax - bx, -ay - by, u0, v0,
                 ax - bx,  ay - by, u1, v0,
                 ax + bx,  ay + by, u1, v1,
                -ax + bx, -ay + by, u0, v1
        };
        // Half-size of the axis-aligned square around the rotated rectangle; it picks the covered
        // cells and limits which sides may be widened.
        float extentS = Math.abs(ax) + Math.abs(bx);
        float extentT = Math.abs(ay) + Math.abs(by);

        double plane = stain.n();
        // Cell that owns the stained face: the nudge pushes a plane lying on a cell boundary into
        // the block behind it, so a positive face at 65.0 gives 64 (top at 65) and a negative face
        // at 65.0 gives 65 (bottom at 65).
        int bn = (int) Math.floor(positive ? plane - 0.001 : plane + 0.001);
        // Example: a centre s of 10.3 with extentS 0.5 covers cells 9 through 10.
        int sMin = (int) Math.floor(cs - extentS);
        int sMax = (int) Math.floor(cs + extentS);
        int tMin = (int) Math.floor(ct - extentT);
        int tMax = (int) Math.floor(ct + extentT);
        // Only unclipped, non-print stains fold over edges.
        boolean folds = !stain.print
                && stain.clipMinS == Double.NEGATIVE_INFINITY
                && stain.clipMaxS == Double.POSITIVE_INFINITY
                && stain.clipMinT == Double.NEGATIVE_INFINITY
                && stain.clipMaxT == Double.POSITIVE_INFINITY;

        boolean any = false;
        for (int bs = sMin; bs <= sMax; bs++) {
            for (int bt = tMin; bt <= tMax; bt++) {
                set(POS, axis, bs, bt, bn);
                if (stain.lost(POS.m_121878_())) {
                    continue;
                }
                BlockState state = level.m_8055_(POS);
                // Each box takes six entries, min x, y, z then max x, y, z, relative to the cell.
                double[] boxes = collider.boxes(level, POS, state);
                // Light is looked up once per cell, at the first face drawn, and reused for the
                // cell's other boxes; -1 marks it unset.
                int light = -1;
                for (int i = 0; i < boxes.length; i += 6) {
                    // The stain side of the box along n: its max for a positive face, its min for
                    // a negative one.
                    double faceN = bn + (positive ? boxes[i + 3 + nIndex] : boxes[i + nIndex]);
                    if (Math.abs(faceN - plane) > PLANE_EPSILON) {
                        continue;           // not on this plane
                    }
                    // Faces buried in the neighbour are invisible.
                    boolean onBoundary = positive ? boxes[i + 3 + nIndex] >= 1.0
                            : boxes[i + nIndex] <= 0.0;
                    if (onBoundary) {
                        FRONT.m_122159_(POS, face);
                        if (collider.isFullCube(level, FRONT, level.m_8055_(FRONT))) {
                            continue;
                        }
                    }
                    // fold draws the overhang onto sides, while the code below draws the part
                    // inside this face, so both run for the same box.
                    if (folds) {
                        fold(stain, buffer, level, collider, corners, boxes, i, bs, bt, bn, onBoundary,
                                originX, originY, originZ, r, g, b, a, ramp, levelFrom, levelTo, wet);
                    }
                    // Face footprint in world s and t, cut by the stain's clip rectangle and made
                    // relative to the centre so it compares directly with the corners.
                    float minS = (float) (Math.max(bs + boxes[i + sIndex], stain.clipMinS) - cs);
                    float maxS = (float) (Math.min(bs + boxes[i + 3 + sIndex], stain.clipMaxS) - cs);
                    float minT = (float) (Math.max(bt + boxes[i + tIndex], stain.clipMinT) - ct);
                    float maxT = (float) (Math.min(bt + boxes[i + 3 + tIndex], stain.clipMaxT) - ct);
                    // Widen by LIFT across edges where the stained face
                    // doesn't continue into a neighbouring box.
                    if (minS > -extentS && bs + boxes[i + sIndex] >= stain.clipMinS
                            && outer(level, collider, face, boxes, i, bn, plane, true, false)) {
                        // A side is widened only when the stain reaches past it and its own clip
                        // doesn't cut there, so a clipped edge stays exact while an open edge
                        // meets the lifted side sheet without a seam.
                        minS -= LIFT;
                    }
                    if (maxS < extentS && bs + boxes[i + 3 + sIndex] <= stain.clipMaxS
                            && outer(level, collider, face, boxes, i, bn, plane, true, true)) {
                        maxS += LIFT;
                    }
                    if (minT > -extentT && bt + boxes[i + tIndex] >= stain.clipMinT
                            && outer(level, collider, face, boxes, i, bn, plane, false, false)) {
                        minT -= LIFT;
                    }
                    if (maxT < extentT && bt + boxes[i + 3 + tIndex] <= stain.clipMaxT
                            && outer(level, collider, face, boxes, i, bn, plane, false, true)) {
                        maxT += LIFT;
                    }
                    // An empty or inverted window, as when the clip rectangle misses this face,
                    // yields nothing.
                    if (minS >= maxS || minT >= maxT) {
                        continue;
                    }
                    // clip returns -1 when nothing is left, otherwise the vertex count, with the
                    // polygon left in poly.
                    int count = clip(corners, minS, maxS, minT, maxT);
                    if (count < 3) {
                        // Slivers draw nothing but still count as placed.
                        any |= count >= 0;
                        continue;
                    }
                    any = true;
                    if (hidden) {
                        continue;           // hidden level: counted, never drawn
                    }
                    // Set before writing because put reads the normal from static fields on the
                    // flat path.
                    normal(face.m_122429_(), face.m_122430_(), face.m_122431_());
                    if (light < 0) {
                        // Boundary faces take the light of the block in
                        // front, inner faces that of their own block.
                        FRONT.m_122159_(POS, face);
                        light = LevelRenderer.m_109541_(level, onBoundary ? FRONT : POS);
                    }
                    // Vertices sit LIFT off the face on its outer side; local then makes s, t and
                    // n relative to the origin.
                    double liftedN = plane + LIFT * (positive ? 1 : -1);
                    float lit = faceShade(level, face);
                    writeFan(buffer, count, axis, cs - local(axis, originX, originY, originZ, 0), ct - local(axis, originX, originY, originZ, 1), liftedN - local(axis, originX, originY, originZ, 2),
                            r * lit, g * lit, b * lit, a, light, ramp, levelFrom, levelTo, wet);
                }
            }
        }
        return any;
    }

    /** True when the clip along this side may be widened: the box stops
     *  short of the cell edge, or the block across it is neither a full
     *  cube nor carries the stained face on. */
    private static boolean outer(Level level, VoxelCollider collider, Direction face, double[] boxes, int i,
                                 int bn, double plane, boolean alongS, boolean plus) {
        // along picks s or t exactly as emit does. An edge the box doesn't reach is open;
        // otherwise the cell across it decides, where a full cube closes the edge and a box
        // carrying the plane to the shared edge continues the surface.
        Direction.Axis axis = face.m_122434_();
        int along = alongS ? (axis == Direction.Axis.X ? 2 : 0) : (axis == Direction.Axis.Y ? 2 : 1);
        if (plus ? boxes[i + 3 + along] < 1.0 : boxes[i + along] > 0.0) {
            return true;                // the box stops inside the cell
        }
        Direction out = Direction.m_122387_(alongS ? sAxis(axis) : tAxis(axis),
                plus ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
        // EDGE is offset from POS, so this relies on the cell emit set.
        EDGE.m_122159_(POS, out);
        BlockState state = level.m_8055_(EDGE);
        if (collider.isFullCube(level, EDGE, state)) {
            return false;
        }
        // bn still applies because the neighbour differs from POS only along s or t.
        return !carries(collider.boxes(level, EDGE, state), bn, plane,
                face.m_122421_() == Direction.AxisDirection.POSITIVE, axis.ordinal(), along, plus);
    }

    /** Directional shade of the facing side; none in shader-pack mode. */
    private static float faceShade(Level level, Direction facing) {
        // emit and fold multiply colour by this, so the flat path gets unshaded colour.
        return flat ? 1.0F : level.m_7717_(facing, true);
    }

    /**
     * Reorders an x, y, z origin into s (which 0), t (1) and n (2), the reverse of set; for a Y
     * face, origin (4, 70, 9) gives s 4, t 9, n 70.
     */
    private static int local(Direction.Axis axis, int x, int y, int z, int which) {
        return switch (axis) {
            case X -> which == 0 ? z : which == 1 ? y : x;
            case Y -> which == 0 ? x : which == 1 ? z : y;
            case Z -> which == 0 ? x : which == 1 ? y : z;
        };
    }

    /**
     * Folds the part of a stain that runs past an open box edge down
     * over the exposed side of the box, or, for a boundary face with a
     * full block diagonally in front, up onto that block's side.
     */
    private static void fold(Stain stain, BufferBuilder buffer, Level level, VoxelCollider collider,
                             float[] corners, double[] boxes, int i, int bs, int bt, int bn, boolean onBoundary,
                             int originX, int originY, int originZ,
                             float r, float g, float b, float a, int ramp,
                             float levelFrom, float levelTo, float wet) {
        Direction face = stain.face;
        Direction.Axis axis = face.m_122434_();
        boolean positive = face.m_122421_() == Direction.AxisDirection.POSITIVE;
        int sIndex = axis == Direction.Axis.X ? 2 : 0;
        int tIndex = axis == Direction.Axis.Y ? 2 : 1;
        int nIndex = axis.ordinal();
        double cs = stain.s();
        double ct = stain.t();
        double plane = stain.n();
        // Thickness of the box along n; a box with none has no side to fold onto.
        double depth = boxes[i + 3 + nIndex] - boxes[i + nIndex];
        if (depth <= 0) {
            return;
        }
        // Sides 0 and 1 are the minus and plus edges along s, 2 and 3 those along t.
        for (int side = 0; side < 4; side++) {
            boolean alongS = side < 2;
            boolean plus = (side & 1) == 1;
            int along = alongS ? sIndex : tIndex;
            int across = alongS ? tIndex : sIndex;
            if (plus ? boxes[i + 3 + along] < 1.0 : boxes[i + along] > 0.0) {
                continue;   // the box stops inside the cell
            }
            double centre = alongS ? cs : ct;
            float extent = alongS ? stain.extentS() : stain.extentT();
            // World s or t of the cell edge: the cell's low side for minus, its high side for
            // plus.
            double edge = (alongS ? bs : bt) + (plus ? 1 : 0);
            if (plus ? centre + extent <= edge : centre - extent >= edge) {
                continue;   // the stain doesn't reach past this edge
            }
            Direction out = Direction.m_122387_(alongS ? sAxis(axis) : tAxis(axis),
                    plus ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
            // lo and hi bound the fold across the edge to the box's own span, so it is never wider
            // than the face it hangs from.
            double base = alongS ? bt : bs;
            double lo = base + boxes[i + across];
            double hi = base + boxes[i + 3 + across];
            if (onBoundary) {
                // A full block diagonally in front: fold up onto its
                // side, except for pool stains.
                CORNER.m_122159_(POS, face).m_122173_(out);
                if (collider.isFullCube(level, CORNER, level.m_8055_(CORNER))) {
                    if (stain.kind == Stain.POOL) {
                        continue;
                    }
                    // Up-fold: one block tall, placed LIFT back from the edge so it floats off the
                    // corner block's face, rising with the stain's normal; lit by the block in
                    // front and shaded as the side facing back toward the stain.
                    NEIGHBOUR.m_122159_(POS, face);
                    float lit = faceShade(level, out.m_122424_());
                    emitFolded(stain, buffer, corners, alongS, plus, edge, 1.0, lo, hi,
                            edge - (plus ? LIFT : -LIFT), positive ? 1 : -1,
                            originX, originY, originZ, r * lit, g * lit, b * lit, a,
                            LevelRenderer.m_109541_(level, NEIGHBOUR),
                            ramp, levelFrom, levelTo, wet);
                    continue;
                }
            }
            NEIGHBOUR.m_122159_(POS, out);
            BlockState state = level.m_8055_(NEIGHBOUR);
            // A full neighbour covers the box side, so nothing folds there.
            if (collider.isFullCube(level, NEIGHBOUR, state)) {
                continue;
            }
            double[] nb = collider.boxes(level, NEIGHBOUR, state);
            // A neighbour that carries the plane to the edge continues the stain flat; otherwise
            // it drops down the exposed side, up to the box depth, LIFT outside the edge.
            if (!carries(nb, bn, plane, positive, nIndex, along, plus)) {
                float lit = faceShade(level, out);
                emitFolded(stain, buffer, corners, alongS, plus, edge, depth, lo, hi,
                        edge + (plus ? LIFT : -LIFT), positive ? -1 : 1,
                        originX, originY, originZ, r * lit, g * lit, b * lit, a,
                        LevelRenderer.m_109541_(level, NEIGHBOUR),
                        ramp, levelFrom, levelTo, wet);
            }
        }
    }

    private static void emitFolded(Stain stain, BufferBuilder buffer, float[] corners,
                                   boolean alongS, boolean plus,
                                   double edge, double reach, double lo, double hi,
                                   double lifted, int nSign,
                                   int originX, int originY, int originZ,
                                   float r, float g, float b, float a, int light,
                                   int ramp, float levelFrom, float levelTo, float wet) {
        Direction.Axis axis = stain.face.m_122434_();
        double cs = stain.s();
        double ct = stain.t();
        double plane = stain.n();
        double centre = alongS ? cs : ct;
        double other = alongS ? ct : cs;
        // The window along the fold axis spans reach beyond the edge, so clip keeps only the part
        // of the stain past it; across, it spans lo to hi.
        float minA = (float) ((plus ? edge : edge - reach) - centre);
        float maxA = (float) ((plus ? edge + reach : edge) - centre);
        float minC = (float) (lo - other);
        float maxC = (float) (hi - other);
        // clip takes s limits first, so the along and across windows swap for a t edge.
        int count = alongS ? clip(corners, minA, maxA, minC, maxC) : clip(corners, minC, maxC, minA, maxA);
        if (count < 3 || hidden) {
            return;
        }
        Direction.Axis alongAxis = alongS ? sAxis(axis) : tAxis(axis);
        // The normal points to the side of the edge the sheet sits on: outward for a drop, back
        // toward the stain for an up-fold.
        int facing = lifted > edge ? 1 : -1;
        // start cancels the lift on an outward sheet so it begins at the lifted top. For a
        // positive plus drop at plane 65, a vertex 0.3 past the edge lands at n 64.7015; an
        // up-fold uses 0 and puts it at 65.3.
        double start = lifted > edge == plus ? LIFT : 0;
        normal(alongAxis == Direction.Axis.X ? facing : 0,
                alongAxis == Direction.Axis.Y ? facing : 0,
                alongAxis == Direction.Axis.Z ? facing : 0);
        // Same quad grouping as writeFan, written inline because every vertex is remapped onto the
        // side.
        for (int k = 1; k + 1 < count; k += 2) {
            int third = Math.min(k + 2, count - 1);
            for (int index : new int[]{0, k, k + 1, third}) {
                double s = cs + poly[index * 4];
                double t = ct + poly[index * 4 + 1];
                // Distance past the edge becomes depth along the folded side.
                double past = Math.abs((alongS ? s : t) - edge);
                if (alongS) {
                    // The along coordinate is pinned to the side's lifted plane.
                    s = lifted;
                } else {
                    t = lifted;
                }
                double n = plane + nSign * (past - start);
                put(buffer, axis, (float) (s - local(axis, originX, originY, originZ, 0)), (float) (t - local(axis, originX, originY, originZ, 1)), (float) (n - local(axis, originX, originY, originZ, 2)),
                        r, g, b, a, poly[index * 4 + 2], poly[index * 4 + 3], light, ramp, levelFrom, levelTo, wet);
            }
        }
    }

    /** True when one of the boxes has a face on the plane that reaches
     *  across the shared edge. */
    private static boolean carries(double[] boxes, int bn, double plane, boolean positive, int nIndex, int along, boolean plus) {
        // bn is reused for the neighbour because it shares the stained cell's layer along n.
        for (int k = 0; k < boxes.length; k += 6) {
            double faceN = bn + (positive ? boxes[k + 3 + nIndex] : boxes[k + nIndex]);
            if (Math.abs(faceN - plane) > PLANE_EPSILON) {
                continue;
            }
            // For the plus side the box must start at the neighbour's low edge, for the minus side
            // end at its high edge, to touch the shared edge.
            if (plus ? boxes[k + along] <= 0.0 : boxes[k + 3 + along] >= 1.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Axis s runs along for a face on this axis, consistent with sIndex in emit; tAxis below
     * matches tIndex.
     */
    private static Direction.Axis sAxis(Direction.Axis axis) {
        return axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    private static Direction.Axis tAxis(Direction.Axis axis) {
        return axis == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    /**
     * Turns cell s, t, n back into x, y, z, the inverse of local's ordering.
     */
    private static void set(BlockPos.MutableBlockPos pos, Direction.Axis axis, int s, int t, int n) {
        switch (axis) {
            case X -> pos.m_122178_(n, t, s);
            case Y -> pos.m_122178_(s, n, t);
            case Z -> pos.m_122178_(s, t, n);
        }
    }

    private static int clip(float[] corners, float minS, float maxS, float minT, float maxT) {
        // Always starts from the unclipped quad, the sixteen floats of four corners.
        System.arraycopy(corners, 0, poly, 0, 16);
        int count = 4;
        // Clips against min s, max s, min t and max t in turn, stopping once nothing is left.
        count = clipEdge(count, 0, minS, true);
        if (count > 0) count = clipEdge(count, 0, maxS, false);
        if (count > 0) count = clipEdge(count, 1, minT, true);
        if (count > 0) count = clipEdge(count, 1, maxT, false);
        // -1 marks empty so emit can tell it from a degenerate count of 1 or 2, which it still
        // counts as placed.
        return count == 0 ? -1 : count;
    }

    /** Sutherland-Hodgman against one s (component 0) or t (1) plane,
     *  interpolating s, t, u AND v so the sprite stays rigid over the
     *  clipped quad. */
    private static int clipEdge(int count, int component, float limit, boolean keepAbove) {
        int out = 0;
        for (int i = 0; i < count; i++) {
            // Each edge from i to j is visited once, the last vertex wrapping to the first.
            int j = (i + 1) % count;
            float ci = poly[i * 4 + component];
            float cj = poly[j * 4 + component];
            boolean inI = keepAbove ? ci >= limit : ci <= limit;
            boolean inJ = keepAbove ? cj >= limit : cj <= limit;
            // An inside start point is kept, and a crossing adds the intersection after it.
            if (inI) {
                out = copy(i, out);
            }
            if (inI != inJ && out < MAX_VERTS) {
                // Reached only when the ends lie on opposite sides, so ci and cj differ and the
                // division is defined; with ci -0.5, cj 0.5 and limit 0, f is 0.5, the midpoint in
                // s, t, u and v alike.
                float f = (limit - ci) / (cj - ci);
                for (int k = 0; k < 4; k++) {
                    scratch[out * 4 + k] = poly[i * 4 + k] + (poly[j * 4 + k] - poly[i * 4 + k]) * f;
                }
                out++;
            }
        }
        // The result moves into poly for the next pass and the old list becomes scratch.
        float[] swap = poly;
        poly = scratch;
        scratch = swap;
        return out;
    }

    // Normal for the vertices written next.
    private static float normalX;
    private static float normalY;
    private static float normalZ;

    private static void normal(float x, float y, float z) {
        normalX = x;
        normalY = y;
        normalZ = z;
    }

    private static int copy(int i, int out) {
        // Past MAX_VERTS the vertex is dropped and the count stays.
        if (out >= MAX_VERTS) {
            return out;
        }
        System.arraycopy(poly, i * 4, scratch, out * 4, 4);
        return out + 1;
    }

    private static void writeFan(BufferBuilder buffer, int count, Direction.Axis axis, double cs, double ct, double cn, float r, float g, float b, float a, int light, int ramp, float from, float to, float wet) {
        // Quads of the fan; an odd tail repeats its last vertex.
        for (int i = 1; i + 1 < count; i += 2) {
            // Vertex 0 with i, i+1 and i+2 forms each quad, the last vertex repeating when i+2
            // runs off the end: five vertices give 0,1,2,3 then 0,3,4,4, and three give 0,1,2,2.
            int third = Math.min(i + 2, count - 1);
            vertex(buffer, 0, axis, cs, ct, cn, r, g, b, a, light, ramp, from, to, wet);
            vertex(buffer, i, axis, cs, ct, cn, r, g, b, a, light, ramp, from, to, wet);
            vertex(buffer, i + 1, axis, cs, ct, cn, r, g, b, a, light, ramp, from, to, wet);
            vertex(buffer, third, axis, cs, ct, cn, r, g, b, a, light, ramp, from, to, wet);
        }
    }

    private static void vertex(BufferBuilder buffer, int index, Direction.Axis axis, double cs, double ct, double cn, float r, float g, float b, float a, int light, int ramp, float from, float to, float wet) {
        // Adds the polygon's centre-relative offset to the origin-relative centre; n is already
        // the lifted plane.
        put(buffer, axis, (float) (cs + poly[index * 4]), (float) (ct + poly[index * 4 + 1]), (float) cn, r, g, b, a,
                poly[index * 4 + 2], poly[index * 4 + 3], light, ramp, from, to, wet);
    }

    private static void put(BufferBuilder buffer, Direction.Axis axis, float s, float t, float n, float r, float g, float b, float a, float u, float v, int light, int ramp, float from, float to, float wet) {
        if (flat) {
            // Shader-pack path: lifted colour, wetness banded into V,
            // real normals.
            float lift = ShaderPacks.lift(r, g, b);
            r *= lift;
            g *= lift;
            b *= lift;
            int overlay = OverlayTexture.f_118083_;
            v = atlas.band(v, wet);
            // Maps s, t, n back to x, y, z in the same order as set.
            switch (axis) {
                case X -> buffer.m_5954_(n, t, s, r, g, b, a, u, v, overlay, light, normalX, normalY, normalZ);
                case Y -> buffer.m_5954_(s, n, t, r, g, b, a, u, v, overlay, light, normalX, normalY, normalZ);
                case Z -> buffer.m_5954_(s, t, n, r, g, b, a, u, v, overlay, light, normalX, normalY, normalZ);
            }
            return;
        }
        // Regular path packs the ramp and levels into the overlay and
        // normal slots.
        switch (axis) {
            case X -> buffer.m_5954_(n, t, s, r, g, b, a, u, v, ramp, light, from, to, wet);
            case Y -> buffer.m_5954_(s, n, t, r, g, b, a, u, v, ramp, light, from, to, wet);
            case Z -> buffer.m_5954_(s, t, n, r, g, b, a, u, v, ramp, light, from, to, wet);
        }
    }
}
