/*
 * Records a model's quads in one render pass and then uses them to place wounds: each impact
 * becomes a ray, the quad it strikes (or, for skin, the nearest quad) is chosen, and the hit point
 * is mapped through that quad's UVs to a texel of the skin mask. All methods share the static
 * recorder. A capture, or begin followed by finish, must therefore run before inWorld, paint or
 * surface read it, and each new capture replaces the last. Each quad is stored as four corners,
 * with edge A running from corner 0 to corner 1 and edge B from corner 0 to corner 3, so any point
 * on it is corner 0 plus a·A plus b·B. Painting gives the skin a callback, locate, which maps mask
 * pixels back onto the struck quad or across a shared edge onto its neighbour, and resolves the
 * stacked copy each quad was given in finish.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ShaderPacks;
import com.brarira.cruor.client.blood.BloodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/// Captures a model's quads, then finds the face a wound hits and paints it into the matching skin.
///
/// {@link ModelCapture} is a vertex consumer: the model is rendered through it once, it records every
/// quad (corner positions + texture coordinates), and a walk over those finds the face the blow lands
/// on and maps the impact onto it as wound-texture pixels.
final class WoundPainter {

    private WoundPainter() {}

    /// What a wound is allowed to paint. SKIN falls back to the nearest face when the ray misses;
    /// LAYER and ARMOUR only accept a direct hit at the expected depth, and ARMOUR paints as armour.
    enum Cover {SKIN, LAYER, ARMOUR}

    /// Where an impact paints: the skin for a texture of the given size.
    interface WoundTarget {
        WoundSkin skin(int width, int height);
    }

    /// Resolver for quads that carry their own texture: the skin for that texture.
    interface PartTargets {
        WoundSkin skin(net.minecraft.resources.ResourceLocation texture, int width, int height);
    }

    /// One model pass's worth of quads, reused across passes.
    private static final ModelCapture CAPTURE = new ModelCapture();

    /// Tolerance for coincident corners.
    private static final float SAME = 0.001F;

    /**
     * Assigns each quad its shared-UV copy label. It is reset at the start of every finish and
     * then fed each quad of the pass in capture order.
     */
    private static final SharedUvs SHARED = new SharedUvs();

    /// Per-quad copy labels resolved by the last {@link #finish}, indexed by quad.
    private static int[] copies = new int[256];

    /// The current pass's layout, set by {@link #begin} and read by {@link #finish}.
    private static SharedUvs.Layout layout;

    /// Renders `model` into the recorder and resolves this pass's copies. During a shader pack's
    /// shadow pass nothing is rendered. Returns the quad count.
    static int capture(Model model, PoseStack poseStack, SharedUvs.Layout layout) {
        // In the shadow pass the recorder is still begun and finished, so layout and copies are
        // updated for this pass even though no model is rendered into it.
        if (ShaderPacks.shadowPass()) {
            begin(layout);
            return finish();
        }
        // WoundPass.end sits in a finally block, so it runs even when rendering throws and the
        // pass never stays open.
        WoundPass.begin();
        try {
            // begin(layout) is called inline, so the layout is stored and the recorder reset
            // before the model emits its first quad.
            model.m_7695_(poseStack, begin(layout), 0,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            WoundPass.end();
        }
        return finish();
    }

    /// Starts a capture and returns the recorder to render into until {@link #finish}.
    static ModelCapture begin(SharedUvs.Layout layout) {
        // Stored statically because finish, called later without arguments, needs the same layout.
        WoundPainter.layout = layout;
        CAPTURE.begin();
        return CAPTURE;
    }

    /// Finishes a capture: turns the captured quads into world orientation and resolves each quad's
    /// shared-UV copy. Returns the quad count.
    static int finish() {
        // Quads are turned into world orientation before anything reads them, so distances and
        // rays in inWorld, paint and surface are measured in that frame.
        CAPTURE.toWorld(RenderSystem.getInverseViewRotationMatrix());
        int quads = CAPTURE.quads();
        // The label array only grows, to twice the need: 300 quads in a 256-slot array give 600
        // slots. Stale entries past the quad count are never read, because the loop below rewrites
        // every index under it.
        if (copies.length < quads) copies = new int[quads * 2];
        SHARED.reset();
        float[] uv = CAPTURE.uv;
        float[] pivot = CAPTURE.pivot;
        for (int q = 0; q < quads; q++) {
            // Each quad owns 8 UV floats (four corners of u, v) and 3 pivot floats, so quad 2
            // starts at uv[16] and pivot[6].
            int t = q * 8, p = q * 3;
            copies[q] = SHARED.next(uv[t], uv[t + 1], uv[t + 2], uv[t + 3],
                    uv[t + 4], uv[t + 5], uv[t + 6], uv[t + 7],
                    pivot[p], pivot[p + 1], pivot[p + 2], layout, PartTexture.tag(CAPTURE.texture[q]));
        }
        return quads;
    }

    /// Whether any captured quad lies within reach of the entity's interpolated position.
    static boolean inWorld(LivingEntity entity, float pt) {
        int quads = CAPTURE.quads();
        if (quads == 0) return false;
        net.minecraft.world.phys.Vec3 camera = net.minecraft.client.Minecraft.m_91087_()
                .f_91063_.m_109153_().m_90583_();
        // The entity's position is taken relative to the camera, the same frame the captured
        // corners are compared in.
        float ex = (float) (net.minecraft.util.Mth.m_14139_(pt, entity.f_19854_, entity.m_20185_()) - camera.f_82479_);
        float ey = (float) (net.minecraft.util.Mth.m_14139_(pt, entity.f_19855_, entity.m_20186_()) - camera.f_82480_);
        float ez = (float) (net.minecraft.util.Mth.m_14139_(pt, entity.f_19856_, entity.m_20189_()) - camera.f_82481_);
        // Reach is generous: width plus height plus one. A 0.6-wide, 1.8-tall entity accepts
        // corners within 3.4 units.
        float reach = entity.m_20205_() + entity.m_20206_() + 1.0F;
        float[] pos = CAPTURE.pos;
        for (int q = 0; q < quads; q++) {
            int p = q * 12;
            // Only corner 0 of each quad is tested, and squared distances are compared to avoid a
            // square root per quad.
            float dx = pos[p] - ex, dy = pos[p + 1] - ey, dz = pos[p + 2] - ez;
            if (dx * dx + dy * dy + dz * dz < reach * reach) return true;
        }
        return false;
    }

    /// Paints one wound into the skin.
    static boolean paint(WoundTarget target, SkinMasks.Mask mask, BodyBlood.Wound wound,
                         BloodType blood, LivingEntity entity, float pt, long now, Cover cover) {
        // Passes no part resolver, so quads that carry their own texture are never painted through
        // this overload.
        return paint(target, null, mask, wound, blood, entity, pt, now, cover);
    }

    /// As {@link #paint}, with quads carrying their own texture painted through {@link PartTargets}.
    static boolean paint(WoundTarget target, PartTargets parts, SkinMasks.Mask mask, BodyBlood.Wound wound,
                         BloodType blood, LivingEntity entity, float pt, long now, Cover cover) {
        // A world-anchored wound ignores the entity: its point is taken relative to the camera and
        // a yaw of 0 is passed on.
        if (wound.world != null) {
            net.minecraft.world.phys.Vec3 cam = net.minecraft.client.Minecraft.m_91087_()
                    .f_91063_.m_109153_().m_90583_();
            return paint(target, parts, mask, wound, blood, wound.world.m_82546_(cam), 0f, now, cover);
        }
        net.minecraft.world.phys.Vec3 cam = net.minecraft.client.Minecraft.m_91087_()
                .f_91063_.m_109153_().m_90583_();
        double ex = net.minecraft.util.Mth.m_14139_(pt, entity.f_19854_, entity.m_20185_()) - cam.f_82479_;
        double ey = net.minecraft.util.Mth.m_14139_(pt, entity.f_19855_, entity.m_20186_()) - cam.f_82480_;
        double ez = net.minecraft.util.Mth.m_14139_(pt, entity.f_19856_, entity.m_20189_()) - cam.f_82481_;
        // Body yaw is converted from degrees to radians. The private paint applies the same
        // negated yaw to the wound's direction and slash, as is done here to wound.local.
        float yaw = net.minecraft.util.Mth.m_14189_(pt, entity.f_20884_, entity.f_20883_) * ((float) Math.PI / 180F);
        return paint(target, parts, mask, wound, blood,
                wound.local.m_82524_(-yaw).m_82520_(ex, ey, ez), yaw, now, cover);
    }

    /// Paints one world-anchored wound into the skin.
    static boolean paint(WoundTarget target, SkinMasks.Mask mask,
                         BodyBlood.Wound wound, BloodType blood, long now, Cover cover) {
        net.minecraft.world.phys.Vec3 cam = net.minecraft.client.Minecraft.m_91087_()
                .f_91063_.m_109153_().m_90583_();
        // Requires wound.world to be non-null; it is dereferenced here without a check.
        return paint(target, null, mask, wound, blood, wound.world.m_82546_(cam), 0f, now, cover);
    }

    /**
     * Returns true once a wound or spatter is handed to a skin. Returns false when nothing was
     * captured, no candidate quad survives, or the target yields no skin.
     */
    private static boolean paint(WoundTarget target, PartTargets parts,
                                 SkinMasks.Mask mask, BodyBlood.Wound wound, BloodType blood,
                                 net.minecraft.world.phys.Vec3 at, float yaw, long now, Cover cover) {
        boolean armour = cover == Cover.ARMOUR;
        int quads = CAPTURE.quads();
        if (quads == 0) return false;

        // Without a direction, aim from the hit point toward the camera.
        net.minecraft.world.phys.Vec3 d = wound.direction.m_82524_(-yaw);
        d = d.m_82556_() < 1.0E-6 ? at.m_82490_(-1).m_82541_() : d.m_82541_();
        float hx = (float) at.f_82479_, hy = (float) at.f_82480_, hz = (float) at.f_82481_;
        float dx = (float) d.f_82479_, dy = (float) d.f_82480_, dz = (float) d.f_82481_;
        float[] pos = CAPTURE.pos, uv = CAPTURE.uv;
        // Per-quad scratch arrays: score ranks candidates (lower wins, Float.MAX_VALUE excludes),
        // params holds the chosen (a, b) on each face, and distance holds the clamped nearest
        // distance.
        float[] score = new float[quads];
        float[] params = new float[quads * 2];
        float[] distance = new float[quads];
        for (int q = 0; q < quads; q++) {
            // Edges A and B share corner 0. aa, bb and ab are their Gram entries, and det is zero
            // when the edges are parallel or either has zero length.
            int p = q * 12;
            float ox = pos[p], oy = pos[p + 1], oz = pos[p + 2];
            float ax = pos[p + 3] - ox, ay = pos[p + 4] - oy, az = pos[p + 5] - oz;
            float bx = pos[p + 9] - ox, by = pos[p + 10] - oy, bz = pos[p + 11] - oz;
            float aa = ax * ax + ay * ay + az * az;
            float bb = bx * bx + by * by + bz * bz;
            float ab = ax * bx + ay * by + az * bz;
            float det = aa * bb - ab * ab;
            // Degenerate quads cannot be solved, so they are excluded outright.
            if (det < 1e-10F) { distance[q] = Float.MAX_VALUE; score[q] = Float.MAX_VALUE; continue; }
            // Quads with their own texture are only painted when a part resolver is given.
            if (parts == null && CAPTURE.texture[q] != null) {
                distance[q] = Float.MAX_VALUE; score[q] = Float.MAX_VALUE; continue;
            }

            // Nearest point on the face, clamped to its bounds.
            float[] near = solve(hx - ox, hy - oy, hz - oz, ax, ay, az, bx, by, bz, aa, bb, ab, det);
            // Each parameter is clamped separately to 0..1, pulling the point onto the face's
            // bounds before its distance is measured.
            float na = Mth.m_14036_(near[0], 0f, 1f), nb = Mth.m_14036_(near[1], 0f, 1f);
            float cx = ox + ax * na + bx * nb - hx, cy = oy + ay * na + by * nb - hy,
                    cz = oz + az * na + bz * nb - hz;
            distance[q] = Mth.m_14116_(cx * cx + cy * cy + cz * cz);

            // Ray from 0.75 behind the hit point along the direction, intersected with the face's plane.
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float facing = nx * dx + ny * dy + nz * dz;
            // The ray starts 0.75 units behind the hit point, so t = 0.75 lands on the hit point
            // itself and the accepted 0..1.5 window reaches 0.75 units either side of it.
            float sx = hx - dx * 0.75F, sy = hy - dy * 0.75F, sz = hz - dz * 0.75F;
            boolean struck = false;
            float t = 0f;
            if (Math.abs(facing) > 1e-8F) {
                t = (nx * (ox - sx) + ny * (oy - sy) + nz * (oz - sz)) / facing;
                if (t >= 0 && t <= 1.5F) {
                    float[] hit = solve(sx + dx * t - ox, sy + dy * t - oy, sz + dz * t - oz,
                            ax, ay, az, bx, by, bz, aa, bb, ab, det);
                    // The plane hit only counts when its (a, b) falls inside the face, both within
                    // 0..1.
                    if (hit[0] >= 0 && hit[0] <= 1 && hit[1] >= 0 && hit[1] <= 1) {
                        struck = true;
                        params[q * 2] = hit[0];
                        params[q * 2 + 1] = hit[1];
                    }
                }
            }
            // Outside SKIN only a direct hit at the expected depth counts; SKIN falls back to the
            // nearest point, ranked behind every direct hit.
            if (cover != Cover.SKIN && (!struck || t < 0.35F || t > 1.2F)) {
                score[q] = Float.MAX_VALUE;
            } else if (struck) {
                // A direct hit scores its t, at most 1.5, so the first face along the ray wins.
                score[q] = t;
            } else {
                params[q * 2] = na;
                params[q * 2 + 1] = nb;
                // Fallbacks score 10 plus their distance, so even the nearest fallback ranks
                // behind every direct hit. A face 0.2 away scores 10.2.
                score[q] = 10 + distance[q];
            }
        }

        // Up to six candidates are tried in score order. Each rejected one is set to
        // Float.MAX_VALUE so the next pass picks the runner-up.
        for (int attempt = 0; attempt < 6; attempt++) {
            int best = -1;
            for (int q = 0; q < quads; q++)
                if (score[q] < Float.MAX_VALUE && (best < 0 || score[q] < score[best])) best = q;
            if (best < 0) return false;
            ResourceLocation own = CAPTURE.texture[best];
            // A quad with its own texture uses that texture's mask and routes painting through
            // parts; a missing mask rejects the candidate.
            SkinMasks.Mask texture = own == null ? mask : SkinMasks.get(own);
            WoundTarget into = own == null ? target : (width, height) -> parts.skin(own, width, height);
            if (texture == null) { score[best] = Float.MAX_VALUE; continue; }
            // The coarsened mask, grain, is what texel coordinates, solidity and the slash are
            // measured in.
            SkinMasks.Mask grain = texture.coarse(fineness(best, texture, wound.scale));
            float a = params[best * 2], b = params[best * 2 + 1];
            int v0 = best * 4;
            // The UV point is corner 0's UV plus a and b times the UV change along edges A and B.
            // With a = 0.5 and b = 0 it is the midpoint of edge A in UV.
            float u = uv[v0 * 2] + a * (uv[(v0 + 1) * 2] - uv[v0 * 2]) + b * (uv[(v0 + 3) * 2] - uv[v0 * 2]);
            float v = uv[v0 * 2 + 1] + a * (uv[(v0 + 1) * 2 + 1] - uv[v0 * 2 + 1])
                    + b * (uv[(v0 + 3) * 2 + 1] - uv[v0 * 2 + 1]);
            // Clamping keeps u = 1.0 on the last texel instead of one past it.
            int tx = Mth.m_14045_((int) Math.floor(u * grain.width()), 0, grain.width() - 1);
            int ty = Mth.m_14045_((int) Math.floor(v * grain.height()), 0, grain.height() - 1);
            // A transparent texel at the hit cannot hold blood, so the next candidate is tried.
            if (!grain.solid(tx, ty)) { score[best] = Float.MAX_VALUE; continue; }

            WoundSkin skin = into.skin(texture.width(), texture.height());
            // A missing skin ends the attempt outright rather than trying other faces.
            if (skin == null) return false;
            // Passed to locate, which resolves each quad's copy label against it.
            int stacked = WoundSkin.copiesFor(texture.width(), texture.height());
            float[] slash = slash(best, wound, yaw, grain);
            // Seeded from the wound, so repainting the same wound draws the same random sequence.
            net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(wound.seed);
            // A final copy of best for the lambdas, since best itself is reassigned while
            // scanning.
            int struck = best;
            // A spattering wound paints only spatter and skips the wound shape below. It uses the
            // wound's own blood type when it has one.
            if (wound.spatter > 0) {
                skin.spatter(grain, (x, y, upright) -> locate(struck, quads, grain, stacked, x, y, upright),
                        tx, ty, down(best), slash[0], slash[1], wound.spatter, armour,
                        wound.blood != null ? wound.blood : blood, now, random);
                return true;
            }
            // Radius grows with damage, scaled by the preset and the configured wound size.
            float radius = Mth.m_14036_(0.8F + Mth.m_14116_(wound.damage) * 0.5F, 1F, 3.2F)
                    * CruorClientConfig.preset().wound
                    * CruorClientConfig.WOUND_SIZE.get().floatValue();
            // Both paths pass the same locate callback, so pixels that spill past the struck face
            // follow it onto neighbouring faces.
            skin.wound(grain, (x, y, upright) -> locate(struck, quads, grain, stacked, x, y, upright),
                    tx, ty, radius, down(best), wound.damage, wound.category, wound.exit,
                    slash[0], slash[1], armour, blood, now, random);
            return true;
        }
        return false;
    }

    /// Nearest point on any captured quad to {@code point}, or null when there is none.
    static net.minecraft.world.phys.Vec3 surface(net.minecraft.world.phys.Vec3 point) {
        // With no quads, or only degenerate ones, best stays at Float.MAX_VALUE and null is
        // returned.
        int quads = CAPTURE.quads();
        float hx = (float) point.f_82479_, hy = (float) point.f_82480_, hz = (float) point.f_82481_;
        float[] pos = CAPTURE.pos;
        float best = Float.MAX_VALUE, bx = 0, by = 0, bz = 0;
        for (int q = 0; q < quads; q++) {
            int p = q * 12;
            float ox = pos[p], oy = pos[p + 1], oz = pos[p + 2];
            float ax = pos[p + 3] - ox, ay = pos[p + 4] - oy, az = pos[p + 5] - oz;
            float cx = pos[p + 9] - ox, cy = pos[p + 10] - oy, cz = pos[p + 11] - oz;
            float aa = ax * ax + ay * ay + az * az, cc = cx * cx + cy * cy + cz * cz;
            float ac = ax * cx + ay * cy + az * cz;
            float det = aa * cc - ac * ac;
            if (det < 1e-10F) continue;
            // Same nearest-point method as paint: solve on the plane, clamp each parameter, and
            // rebuild the point from corner 0 and the edges.
            float[] near = solve(hx - ox, hy - oy, hz - oz, ax, ay, az, cx, cy, cz, aa, cc, ac, det);
            float na = Mth.m_14036_(near[0], 0f, 1f), nb = Mth.m_14036_(near[1], 0f, 1f);
            float sx = ox + ax * na + cx * nb, sy = oy + ay * na + cy * nb, sz = oz + az * na + cz * nb;
            // Squared distance is enough for ranking.
            float d = (sx - hx) * (sx - hx) + (sy - hy) * (sy - hy) + (sz - hz) * (sz - hz);
            if (d < best) {
                best = d;
                bx = sx; by = sy; bz = sz;
            }
        }
        return best == Float.MAX_VALUE ? null : new net.minecraft.world.phys.Vec3(bx, by, bz);
    }

    /// The mask's coarsening factor, 1 to 4: the quad's texel span per world unit, scaled by the wound.
    private static int fineness(int quad, SkinMasks.Mask mask, float scale) {
        int p = quad * 12, t = quad * 8;
        float[] pos = CAPTURE.pos, uv = CAPTURE.uv;
        // world is the sum of both edge lengths and texels the sum of their spans in mask texels,
        // so their ratio is texels per world unit.
        float world = length(pos, p, p + 3) + length(pos, p, p + 9);
        float au = (uv[t + 2] - uv[t]) * mask.width(), av = (uv[t + 3] - uv[t + 1]) * mask.height();
        float bu = (uv[t + 6] - uv[t]) * mask.width(), bv = (uv[t + 7] - uv[t + 1]) * mask.height();
        float texels = Mth.m_14116_(au * au + av * av) + Mth.m_14116_(bu * bu + bv * bv);
        if (world < 1e-4F || texels < 1e-4F) return 1;
        // Example: edges of 0.5 and 0.5 units spanning 8 and 8 texels give 16 per unit. At scale 1
        // that is 16 / 16 = 1, and at scale 3 it rounds to 3. A scale below 0.05 is treated as
        // 0.05.
        return Mth.m_14045_(Math.round(texels / world * Math.max(scale, 0.05F) / 16F), 1, 4);
    }

    /// The slash direction projected onto the quad's edges and carried into texel units; {1, 0}
    /// without one.
    private static float[] slash(int quad, BodyBlood.Wound wound, float yaw, SkinMasks.Mask mask) {
        // Without a slash the default points along texture u.
        if (wound.slash == null) return new float[]{1, 0};
        net.minecraft.world.phys.Vec3 world = wound.slash.m_82524_(-yaw);
        int p = quad * 12, t = quad * 8;
        float[] pos = CAPTURE.pos, uv = CAPTURE.uv;
        float ax = pos[p + 3] - pos[p], ay = pos[p + 4] - pos[p + 1], az = pos[p + 5] - pos[p + 2];
        float bx = pos[p + 9] - pos[p], by = pos[p + 10] - pos[p + 1], bz = pos[p + 11] - pos[p + 2];
        float aa = ax * ax + ay * ay + az * az, bb = bx * bx + by * by + bz * bz, ab = ax * bx + ay * by + az * bz;
        float det = aa * bb - ab * ab;
        if (det < 1e-10F) return new float[]{1, 0};
        // Solving on the slash vector itself, not an offset, gives how many A and B edge lengths
        // it spans. Those are carried through each edge's UV change and scaled to texels.
        float[] along = solve((float) world.f_82479_, (float) world.f_82480_, (float) world.f_82481_,
                ax, ay, az, bx, by, bz, aa, bb, ab, det);
        float du = along[0] * (uv[t + 2] - uv[t]) + along[1] * (uv[t + 6] - uv[t]);
        float dv = along[0] * (uv[t + 3] - uv[t + 1]) + along[1] * (uv[t + 7] - uv[t + 1]);
        return new float[]{du * mask.width(), dv * mask.height()};
    }

    /// Solves for the coefficients (a, b) of the offset p along the two edges A and B, from the dots
    /// of p with each edge and the edges' Gram determinant.
    private static float[] solve(float px, float py, float pz, float ax, float ay, float az, float bx,
                                 float by, float bz, float aa, float bb, float ab, float det) {
        // Cramer's rule on the 2×2 Gram system. With A = (1,0,0), B = (0,1,0) and p = (0.3, 0.7,
        // 5) it returns (0.3, 0.7), ignoring the part of p off the plane.
        float pa = px * ax + py * ay + pz * az, pb = px * bx + py * by + pz * bz;
        return new float[]{(pa * bb - pb * ab) / det, (pb * aa - pa * ab) / det};
    }

    /// 1 when texture v runs down the world, -1 when it runs up, 0 when neither is clear.
    /// The edge with the larger v change decides.
    private static int down(int quad) {
        int p = quad * 12, t = quad * 8;
        float[] pos = CAPTURE.pos, uv = CAPTURE.uv;
        float dv1 = uv[t + 3] - uv[t + 1], dv3 = uv[t + 7] - uv[t + 1];
        // Ties go to edge A.
        boolean first = Math.abs(dv1) >= Math.abs(dv3);
        int corner = first ? 3 : 9;
        float dv = first ? dv1 : dv3;
        if (Math.abs(dv) < 1e-6F) return 0;
        float ex = pos[p + corner] - pos[p], ey = pos[p + corner + 1] - pos[p + 1],
                ez = pos[p + corner + 2] - pos[p + 2];
        float length = Mth.m_14116_(ex * ex + ey * ey + ez * ez);
        if (length < 1e-6F) return 0;
        // up is the vertical share of the edge, signed so that positive means v grows upward.
        // Beyond ±0.6 the edge is within about 53° of vertical.
        float up = ey * Math.signum(dv) / length;
        return up < -0.6F ? 1 : up > 0.6F ? -1 : 0;
    }

    /// Maps a mask pixel to a spot on the struck quad, or, when it spills over one edge, onto the
    /// neighbouring quad sharing that edge. -1 when it lands nowhere.
    private static long locate(int struck, int quads, SkinMasks.Mask mask, int stacked, int x, int y,
                               boolean upright) {
        float[] pos = CAPTURE.pos, uv = CAPTURE.uv;
        float a, b;
        {
            // The pixel centre is mapped back to (a, b) on the struck face by inverting its UV
            // edges.
            float[] ab = params(struck, (x + 0.5F) / mask.width(), (y + 0.5F) / mask.height());
            if (ab == null) return -1L;
            a = ab[0];
            b = ab[1];
        }
        boolean inA = a >= 0 && a <= 1, inB = b >= 0 && b <= 1;
        if (inA && inB) return WoundSkin.spot(x, y, copy(struck, stacked));
        if (!inA && !inB) return -1L; // off a corner
        int p = struck * 12;
        // Edge lengths turn the spill in a or b into world distance.
        float lengthA = length(pos, p, p + 3), lengthB = length(pos, p, p + 9);
        int from, to;
        float along, past;
        // Example: a = 1.2 with an edge A of 0.5 units leaves through the corner 1 to corner 2
        // edge, 0.1 units past it, at position b along it.
        if (!inA) { // walks off the a == 0 or a == 1 edge.
            from = a > 1 ? 1 : 0;
            to = a > 1 ? 2 : 3;
            along = b;
            past = a > 1 ? (a - 1) * lengthA : -a * lengthA;
        } else { // walks off the b == 0 or b == 1 edge.
            from = b > 1 ? 3 : 0;
            to = b > 1 ? 2 : 1;
            along = a;
            past = b > 1 ? (b - 1) * lengthB : -b * lengthB;
        }
        int f = p + from * 3, t = p + to * 3;
        float ex = pos[t] - pos[f], ey = pos[t + 1] - pos[f + 1], ez = pos[t + 2] - pos[f + 2];
        // px, py, pz is the point on the crossed edge where the pixel leaves the face.
        float px = pos[f] + ex * along, py = pos[f + 1] + ey * along, pz = pos[f + 2] + ez * along;
        float edgeLength = Mth.m_14116_(ex * ex + ey * ey + ez * ez);
        if (edgeLength < 1e-6F) return -1L;
        // Only a quad of the same texture sharing that edge can hold where the pixel goes.
        for (int q = 0; q < quads; q++) {
            // Textures are compared by reference, and the neighbour must share both endpoints of
            // the crossed edge within SAME.
            if (q == struck || CAPTURE.texture[q] != CAPTURE.texture[struck]
                    || !hasCorner(q, pos, f) || !hasCorner(q, pos, t)) continue;
            // An upright pixel is refused when the neighbour has no clear downward direction.
            if (upright && down(q) == 0) return -1L;
            // Step the spilled distance from the edge into the neighbour, perpendicular to the edge.
            int o = q * 12;
            float mx = (pos[o] + pos[o + 3] + pos[o + 6] + pos[o + 9]) * 0.25F - px;
            float my = (pos[o + 1] + pos[o + 4] + pos[o + 7] + pos[o + 10]) * 0.25F - py;
            float mz = (pos[o + 2] + pos[o + 5] + pos[o + 8] + pos[o + 11]) * 0.25F - pz;
            // Removing the centroid offset's component along the edge leaves a direction pointing
            // straight into the neighbour, perpendicular to the shared edge.
            float dot = (mx * ex + my * ey + mz * ez) / (edgeLength * edgeLength);
            mx -= ex * dot;
            my -= ey * dot;
            mz -= ez * dot;
            float in = Mth.m_14116_(mx * mx + my * my + mz * mz);
            if (in < 1e-6F) continue;
            float qx = px + mx / in * past, qy = py + my / in * past, qz = pz + mz / in * past;
            float ax = pos[o + 3] - pos[o], ay = pos[o + 4] - pos[o + 1], az = pos[o + 5] - pos[o + 2];
            float bx = pos[o + 9] - pos[o], by = pos[o + 10] - pos[o + 1], bz = pos[o + 11] - pos[o + 2];
            float aa = ax * ax + ay * ay + az * az, bb = bx * bx + by * by + bz * bz, ab2 = ax * bx + ay * by + az * bz;
            float det = aa * bb - ab2 * ab2;
            if (det < 1e-10F) continue;
            float[] hit = solve(qx - pos[o], qy - pos[o + 1], qz - pos[o + 2], ax, ay, az, bx, by, bz, aa, bb, ab2, det);
            // A 0.01 tolerance absorbs rounding at the edge. A landing further out returns -1
            // without trying other neighbours.
            if (hit[0] < -0.01F || hit[0] > 1.01F || hit[1] < -0.01F || hit[1] > 1.01F) return -1L;
            // Clamping to 0.999 keeps floor(u × width) below the texture size at the far edge.
            float qa = Mth.m_14036_(hit[0], 0, 0.999F), qb = Mth.m_14036_(hit[1], 0, 0.999F);
            int v0 = q * 4;
            float u = uv[v0 * 2] + qa * (uv[(v0 + 1) * 2] - uv[v0 * 2]) + qb * (uv[(v0 + 3) * 2] - uv[v0 * 2]);
            float v = uv[v0 * 2 + 1] + qa * (uv[(v0 + 1) * 2 + 1] - uv[v0 * 2 + 1])
                    + qb * (uv[(v0 + 3) * 2 + 1] - uv[v0 * 2 + 1]);
            int nx = (int) Math.floor(u * mask.width()), ny = (int) Math.floor(v * mask.height());
            if (nx < 0 || ny < 0 || nx >= mask.width() || ny >= mask.height()) return -1L;
            return WoundSkin.spot(nx, ny, copy(q, stacked));
        }
        return -1L;
    }

    /**
     * Resolves the label finish stored for this quad against stacked through SharedUvs.
     */
    private static int copy(int quad, int stacked) {
        return SharedUvs.resolve(copies[quad], stacked);
    }

    /// The (a, b) params of a UV point on a quad, solved exactly against the two edge lines in UV space.
    private static float[] params(int quad, float u, float v) {
        float[] uv = CAPTURE.uv;
        int t = quad * 8;
        float au = uv[t + 2] - uv[t], av = uv[t + 3] - uv[t + 1];
        float bu = uv[t + 6] - uv[t], bv = uv[t + 7] - uv[t + 1];
        // Cramer's rule in UV: with edge A = (0.25, 0) and B = (0, 0.5), det is 0.125, and a UV
        // point 0.125 along u from corner 0 gives a = 0.5, b = 0.
        float det = au * bv - av * bu;
        // Edges with parallel or zero UV change cannot be inverted, so null is returned and locate
        // drops the pixel.
        if (Math.abs(det) < 1e-12F) return null;
        float du = u - uv[t], dv = v - uv[t + 1];
        return new float[]{(du * bv - dv * bu) / det, (au * dv - av * du) / det};
    }

    private static float length(float[] pos, int from, int to) {
        // Euclidean distance between the corners at float indices from and to.
        float x = pos[to] - pos[from], y = pos[to + 1] - pos[from + 1], z = pos[to + 2] - pos[from + 2];
        return Mth.m_14116_(x * x + y * y + z * z);
    }

    /// Does {@code quad} have a corner coincident with the point at float index {@code at}?
    private static boolean hasCorner(int quad, float[] pos, int at) {
        for (int k = 0; k < 4; k++) {
            // Corner k of the quad starts at float (quad × 4 + k) × 3, the same as quad × 12 + k ×
            // 3.
            int c = (quad * 4 + k) * 3;
            if (Math.abs(pos[c] - pos[at]) < SAME && Math.abs(pos[c + 1] - pos[at + 1]) < SAME
                    && Math.abs(pos[c + 2] - pos[at + 2]) < SAME) return true;
        }
        return false;
    }

}
