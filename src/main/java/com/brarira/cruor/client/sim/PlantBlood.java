/*
 * Records blood on blocks that render a model yet have no fluid and no collision, storing each
 * splash as texel-sized quads per block position and drawing them later through a Droplets buffer.
 * hit() walks a segment through the level, tests every quad of each qualifying block for the
 * nearest crossing on a texel that takes blood, and keeps that face in the hit fields. mark() uses
 * up that kept face to print a spot, so it must follow a hit() that found something. tick() adds
 * rain wash, render() ages, expires and draws marks, and save/load round-trip the map with ages
 * measured from the current tick. The shared total must match the sum of every plant's marks, and
 * each add or removal adjusts it.
 */
package com.brarira.cruor.client.sim;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.decal.Surface;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Blood printed texel by texel onto the faces of blocks that are drawn but have no collision, such as
 * plants. Marks are kept per block position.
 */
public final class PlantBlood {

    /** Marks held before the oldest are dropped - bounds memory. */
    private static final int MAX_MARKS = 16384;
    /** Floats a mark keeps: four corners, a unit normal and the face's baked shade. */
    private static final int STRIDE = 16;
    /** Wash added each tick the block is rained on. */
    private static final float RAIN_WASH = 0.04F;
    /** On light-emitting blocks, texels whose brightest channel reaches this take no blood. */
    private static final int BRIGHT = 190;
    /** Offset of the UV values in a vertex record. */
    private static final int UV = 4;
    /** Pushed off along the normal so a printed quad cannot z-fight the face beneath. */
    private static final float LIFT = 0.0015F;

    /** Everything printed on one block. */
    private static final class Plant {
        /** The block state the marks were made on; the marks are dropped once it changes. */
        final BlockState state;
        /** Fixed-stride corner, normal and shade records. */
        float[] corners = new float[128];
        /** Blood colour per mark when fresh and once dried. */
        int[] fresh = new int[8];
        int[] dried = new int[8];
        /**
         * The tick each mark was added; render derives drying from its age and save writes it as
         * an age.
         */
        long[] born = new long[8];
        /**
         * Records in use; the arrays may be longer than this.
         */
        int marks;
        /**
         * The latest birth tick; render expires the whole plant once now minus this passes the
         * lifetime, so one fresh mark keeps older ones alive.
         */
        long newest = Long.MIN_VALUE;
        /** How far rain has washed the marks away, from 0 to 1. */
        float wash;

        Plant(BlockState state) {
            this.state = state;
        }

        /**
         * Appends one record, doubling all four arrays together when full so corners.length stays
         * fresh.length * STRIDE (128 = 8 * 16); at 8 marks corners grows to 256 floats and the
         * others to 16.
         */
        void add(float[] at, int freshColor, int driedColor, long now) {
            if (marks == fresh.length) {
                corners = Arrays.copyOf(corners, marks * 2 * STRIDE);
                fresh = Arrays.copyOf(fresh, marks * 2);
                dried = Arrays.copyOf(dried, marks * 2);
                born = Arrays.copyOf(born, marks * 2);
            }
            // The values of at are copied, so callers may reuse one buffer for every mark.
            System.arraycopy(at, 0, corners, marks * STRIDE, STRIDE);
            fresh[marks] = freshColor;
            dried[marks] = driedColor;
            born[marks] = now;
            marks++;
            // A max rather than a plain store, because load adds marks with rebased times in
            // whatever order they were saved.
            newest = Math.max(newest, now);
        }
    }

    /**
     * Insertion-ordered, so iterating from the front reaches the earliest-put plants first, which
     * is what mark's eviction relies on.
     */
    private final Long2ObjectLinkedOpenHashMap<Plant> plants = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Feeds the random slack that roughens spot edges in mark.
     */
    private final RandomSource random = RandomSource.m_216327_();
    /**
     * Reused by hit, hitBlock, drawnWithoutCollision, tick and render; hitBlock and
     * drawnWithoutCollision read the block hit() placed it on, so calls must not interleave.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    /**
     * Sum of marks over all plants, checked against MAX_MARKS.
     */
    private int total;

    // the face the last hit() landed on, held until mark() uses it
    private long hitPos;
    private BlockState hitState;
    private BakedQuad hitQuad;
    /**
     * The hit block's model offset, added back to printed corners so marks sit on offset models.
     */
    private float hitOffsetX, hitOffsetY, hitOffsetZ;
    /**
     * Texel of the hit sprite at the hit point, the centre of the spot mark prints.
     */
    private int hitTx, hitTy;

    boolean isEmpty() {
        return plants.isEmpty();
    }

    public int count() {
        return total;
    }

    /**
     * Per plant it writes the position key, the state's id, the wash and the mark count, then for
     * each mark its 16 floats, fresh colour, dried colour and age.
     */
    public void save(DataOutputStream out, long now) throws IOException {
        out.writeInt(plants.size());
        for (Long2ObjectMap.Entry<Plant> entry : plants.long2ObjectEntrySet()) {
            Plant plant = entry.getValue();
            out.writeLong(entry.getLongKey());
            // Stored as an int id, which load turns back into a state.
            out.writeInt(Block.m_49956_(plant.state));
            out.writeFloat(plant.wash);
            out.writeInt(plant.marks);
            for (int m = 0; m < plant.marks; m++) {
                for (int k = 0; k < STRIDE; k++) out.writeFloat(plant.corners[m * STRIDE + k]);
                out.writeInt(plant.fresh[m]);
                out.writeInt(plant.dried[m]);
                // An age rather than the birth tick, so load can rebase it onto another clock.
                out.writeLong(now - plant.born[m]);
            }
        }
    }

    /**
     * Reads back what {@link #save} wrote. Empty plants and plants that would push the total past
     * {@link #MAX_MARKS} are skipped. Returns the number of plants read.
     */
    public int load(DataInputStream in, long now) throws IOException {
        int count = in.readInt();
        float[] at = new float[STRIDE];
        for (int i = 0; i < count; i++) {
            long pos = in.readLong();
            Plant plant = new Plant(Block.m_49803_(in.readInt()));
            plant.wash = in.readFloat();
            int marks = in.readInt();
            for (int m = 0; m < marks; m++) {
                for (int k = 0; k < STRIDE; k++) at[k] = in.readFloat();
                int fresh = in.readInt();
                int dried = in.readInt();
                // Rebases the birth onto the current clock: an age of 60 loaded at now = 50 gives
                // born = -10.
                plant.add(at, fresh, dried, now - in.readLong());
            }
            // Checked only after every mark is read, so a skipped plant still leaves the stream
            // aligned on the next one.
            if (marks == 0 || total + marks > MAX_MARKS) continue;
            plants.put(pos, plant);
            total += marks;
        }
        // Counts skipped plants too, since it is the count read from the stream.
        return count;
    }

    void clear() {
        plants.clear();
        total = 0;
    }

    /** The fraction along the segment of the nearest face the blood could stick to, or -1 if there is none. */
    float hit(Level level, VoxelCollider collider, double x0, double y0, double z0, double x1, double y1, double z1) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // four samples per block, so no cell along the line is skipped
        int steps = Math.max(1, (int) Math.ceil(length * 4.0));
        // Starts above any valid fraction so the first hit found always counts.
        float best = 2.0F;
        long last = Long.MIN_VALUE;
        for (int s = 0; s <= steps; s++) {
            double t = s / (double) steps;
            cursor.m_122178_(Mth.m_14107_(x0 + dx * t), Mth.m_14107_(y0 + dy * t), Mth.m_14107_(z0 + dz * t));
            long key = cursor.m_121878_();
            // Consecutive samples in the same cell are tested once; only a repeat of the previous
            // cell is skipped.
            if (key == last) continue;
            last = key;
            BlockState state = level.m_8055_(cursor);
            if (!drawnWithoutCollision(level, collider, state)) continue;
            // Passing best means a later block records a hit only when it is nearer, so the hit
            // fields end on the nearest face.
            float found = hitBlock(level, state, x0, y0, z0, dx, dy, dz, best);
            if (found >= 0.0F) best = found;
        }
        return best <= 1.0F ? best : -1.0F;
    }

    /** A block drawn as a model, with no fluid and no collision boxes. */
    private boolean drawnWithoutCollision(Level level, VoxelCollider collider, BlockState state) {
        // The collision boxes are asked for at the cursor, so the cursor must be on the block
        // whose state is given.
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_60799_() == RenderShape.MODEL
                && collider.boxes(level, cursor, state).length == 0;
    }

    /**
     * The segment fraction of the nearest quad of the block at the cursor that is hit on a texel taking
     * blood and nearer than {@code best}, recording that hit; -1 if there is none.
     */
    private float hitBlock(Level level, BlockState state, double x0, double y0, double z0, double dx, double dy, double dz, float best) {
        // The start is moved into the block's model space, relative to its origin and minus its
        // offset, where the quad vertices live.
        Vec3 offset = state.m_60824_(level, cursor);
        float ox = (float) (x0 - cursor.m_123341_() - offset.f_82479_);
        float oy = (float) (y0 - cursor.m_123342_() - offset.f_82480_);
        float oz = (float) (z0 - cursor.m_123343_() - offset.f_82481_);
        float found = -1.0F;
        for (BakedQuad quad : quads(state, cursor)) {
            int[] v = quad.m_111303_();
            // Ints per vertex; the vertex data holds four vertices.
            int stride = v.length / 4;
            // Vertex 0 is the origin and the edges to vertices 1 and 3 span the quad, taken as a
            // parallelogram.
            float px = Float.intBitsToFloat(v[0]), py = Float.intBitsToFloat(v[1]), pz = Float.intBitsToFloat(v[2]);
            float ax = Float.intBitsToFloat(v[stride]) - px;
            float ay = Float.intBitsToFloat(v[stride + 1]) - py;
            float az = Float.intBitsToFloat(v[stride + 2]) - pz;
            float bx = Float.intBitsToFloat(v[stride * 3]) - px;
            float by = Float.intBitsToFloat(v[stride * 3 + 1]) - py;
            float bz = Float.intBitsToFloat(v[stride * 3 + 2]) - pz;
            // the plane's normal: the cross of the two edges
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            // The normal dotted with the direction; near zero the segment runs along the plane and
            // never crosses it.
            float facing = (float) (nx * dx + ny * dy + nz * dz);
            if (Math.abs(facing) < 1.0E-9F) continue;
            // only hits on the segment and nearer than anything found so far count
            float t = (nx * (px - ox) + ny * (py - oy) + nz * (pz - oz)) / facing;
            // The sign of facing is kept, so a face is hit from either side; the found test keeps
            // the nearest quad within this block.
            if (t < 0.0F || t > 1.0F || t >= best || found >= 0.0F && t >= found) continue;
            float hx = ox + (float) dx * t - px;
            float hy = oy + (float) dy * t - py;
            float hz = oz + (float) dz * t - pz;
            float[] ab = solve(hx, hy, hz, ax, ay, az, bx, by, bz);
            // Weights outside 0 to 1 put the crossing off the quad.
            if (ab == null || ab[0] < 0.0F || ab[0] > 1.0F || ab[1] < 0.0F || ab[1] > 1.0F) continue;
            int[] texel = texel(quad, ab[0], ab[1]);
            // Transparent or too-bright texels let the segment pass on to quads behind them.
            if (texel == null || !takes(state, quad.m_173410_(), texel[0], texel[1])) continue;
            found = t;
            // The face is recorded for mark(), and a nearer quad later in the loop overwrites it.
            hitPos = cursor.m_121878_();
            hitState = state;
            hitQuad = quad;
            hitOffsetX = (float) offset.f_82479_;
            hitOffsetY = (float) offset.f_82480_;
            hitOffsetZ = (float) offset.f_82481_;
            hitTx = texel[0];
            hitTy = texel[1];
        }
        return found;
    }

    /**
     * Prints a roughly round spot of texels, sized by {@code size}, onto the face the last
     * {@link #hit} found, keeping only texels that take blood.
     */
    void mark(Level level, float size, int color, int dried, long now) {
        // Nothing is printed without a pending hit.
        if (hitQuad == null) return;
        // the surface under the hit tints the colours
        Surface surface = Surface.of(hitState);
        color = surface.color(color);
        dried = surface.dried(dried);
        // the face's directional shade, as the world renders it
        float faceShade = hitQuad.m_111307_()
                ? level.m_7717_(hitQuad.m_111306_(), true)
                : 1.0F;

        Plant plant = plants.get(hitPos);
        // a block that changed since its marks were made starts over
        if (plant == null || plant.state != hitState) {
            // The replaced plant's marks leave the total before the new plant takes its slot.
            if (plant != null) total -= plant.marks;
            plant = new Plant(hitState);
            plants.put(hitPos, plant);
        }

        BakedQuad quad = hitQuad;
        TextureAtlasSprite sprite = quad.m_173410_();
        int tw = sprite.m_245424_().m_246492_();
        int th = sprite.m_245424_().m_245330_();
        // size * 14.4, rounded and clamped to 0..3: size 0.1 gives 1, size 0.03 gives 0, a single
        // texel.
        int radius = Mth.m_14045_(Math.round(size * 16.0F * 0.9F), 0, 3);
        float[] at = new float[STRIDE];
        for (int ty = hitTy - radius; ty <= hitTy + radius; ty++) {
            for (int tx = hitTx - radius; tx <= hitTx + radius; tx++) {
                int ex = tx - hitTx, ey = ty - hitTy;
                // The slack adds 0..radius to the squared radius so edges come out ragged; at
                // radius 2 the limit is 4 to 6, so offset (2, 1) with 5 is sometimes kept.
                if (ex * ex + ey * ey > radius * radius + (radius > 0 ? random.m_188503_(radius + 1) : 0)) continue;
                // The spot is clipped at the sprite's edges and never spreads onto neighbouring
                // faces.
                if (tx < 0 || ty < 0 || tx >= tw || ty >= th) continue;
                if (!takes(hitState, sprite, tx, ty)) continue;
                // corners fills slots 0 to 14, and the shade goes in the last slot.
                if (!corners(quad, sprite, tx, ty, at)) continue;
                at[15] = faceShade;
                plant.add(at, color, dried, now);
                total += 1;
            }
        }

        // the hit is used up
        hitQuad = null;
        if (total <= MAX_MARKS) return;
        // Whole plants are dropped from the front of the map until the total is back under the
        // cap, which may include the plant just marked.
        for (var eldest = plants.values().iterator(); total > MAX_MARKS && eldest.hasNext(); ) {
            Plant oldest = eldest.next();
            total -= oldest.marks;
            eldest.remove();
        }
    }

    /**
     * Fills {@code out} with the four corners of texel ({@code tx}, {@code ty}) on the quad, offset like the
     * hit block, followed by the quad's unit normal. False if the quad's UV or geometry is degenerate.
     */
    private boolean corners(BakedQuad quad, TextureAtlasSprite sprite, int tx, int ty, float[] out) {
        // Maps a texel's corners from atlas UV back to points on the quad by inverting the UV edge
        // matrix.
        int[] v = quad.m_111303_();
        int stride = v.length / 4;
        int uv = UV;
        float px = Float.intBitsToFloat(v[0]), py = Float.intBitsToFloat(v[1]), pz = Float.intBitsToFloat(v[2]);
        float ax = Float.intBitsToFloat(v[stride]) - px;
        float ay = Float.intBitsToFloat(v[stride + 1]) - py;
        float az = Float.intBitsToFloat(v[stride + 2]) - pz;
        float bx = Float.intBitsToFloat(v[stride * 3]) - px;
        float by = Float.intBitsToFloat(v[stride * 3 + 1]) - py;
        float bz = Float.intBitsToFloat(v[stride * 3 + 2]) - pz;
        float u0 = Float.intBitsToFloat(v[uv]), v0 = Float.intBitsToFloat(v[uv + 1]);
        float ua = Float.intBitsToFloat(v[stride + uv]) - u0;
        float va = Float.intBitsToFloat(v[stride + uv + 1]) - v0;
        float ub = Float.intBitsToFloat(v[stride * 3 + uv]) - u0;
        float vb = Float.intBitsToFloat(v[stride * 3 + uv + 1]) - v0;
        // Zero when the two UV edges are collinear and the mapping cannot be inverted.
        float det = ua * vb - ub * va;
        if (Math.abs(det) < 1.0E-12F) return false;

        int width = sprite.m_245424_().m_246492_();
        int height = sprite.m_245424_().m_245330_();
        // Size of one texel in atlas UV.
        float du = (sprite.m_118410_() - sprite.m_118409_()) / width;
        float dv = (sprite.m_118412_() - sprite.m_118411_()) / height;
        for (int k = 0; k < 4; k++) {
            // Corner order: k = 0 is (tx, ty), 1 is (tx + 1, ty), 2 is (tx + 1, ty + 1), 3 is (tx,
            // ty + 1).
            float u = sprite.m_118409_() + (tx + ((k == 1 || k == 2) ? 1 : 0)) * du - u0;
            float w = sprite.m_118411_() + (ty + (k >= 2 ? 1 : 0)) * dv - v0;
            // The 2x2 solve for the edge weights; clamping squeezes a texel running past the quad
            // onto its edge.
            float a = Mth.m_14036_((u * vb - ub * w) / det, 0.0F, 1.0F);
            float b = Mth.m_14036_((ua * w - u * va) / det, 0.0F, 1.0F);
            // The hit offset is added so corners are relative to the block origin, which render
            // offsets from the camera.
            out[k * 3] = px + ax * a + bx * b + hitOffsetX;
            out[k * 3 + 1] = py + ay * a + by * b + hitOffsetY;
            out[k * 3 + 2] = pz + az * a + bz * b + hitOffsetZ;
        }
        // The same edge cross product as hitBlock, normalised to unit length.
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float n = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
        if (n < 1.0E-9F) return false;
        out[12] = nx / n;
        out[13] = ny / n;
        out[14] = nz / n;
        return true;
    }

    /** Washes away the marks on blocks that are rained on. */
    void tick(Level level) {
        // Runs every tick over all plants, loaded or not.
        for (ObjectBidirectionalIterator<Long2ObjectMap.Entry<Plant>> it = plants.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Plant> entry = it.next();
            Plant plant = entry.getValue();
            cursor.m_122188_(entry.getLongKey());
            if (!level.m_46758_(cursor)) continue;
            // At 0.04 per rained tick a plant is removed after about 25 such ticks, fading through
            // render's alpha meanwhile.
            plant.wash += RAIN_WASH;
            if (plant.wash >= 1.0F) {
                total -= plant.marks;
                it.remove();
            }
        }
    }

    /** Draws the marks within range through the droplets, dropping expired ones and those whose block changed. */
    void render(Droplets droplets, Level level, Vec3 camera, double rangeSq, long now, float bu, float bv, boolean pack) {
        // Config values are multiplied by 20 to get ticks.
        long lifetime = CruorClientConfig.STAIN_LIFETIME.get() * 20L;
        // At least 1 so the drying fraction never divides by zero.
        long dryTicks = Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L);
        for (ObjectBidirectionalIterator<Long2ObjectMap.Entry<Plant>> it = plants.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Plant> entry = it.next();
            Plant plant = entry.getValue();
            cursor.m_122188_(entry.getLongKey());
            // The state is compared only when the first level check passes at the cursor;
            // otherwise only the lifetime can expire the plant.
            if (now - plant.newest > lifetime || level.m_46749_(cursor) && level.m_8055_(cursor) != plant.state) {
                total -= plant.marks;
                it.remove();
                continue;
            }
            // Block origin relative to the camera; adding the block-relative corners gives
            // camera-relative vertices.
            float bx = (float) (cursor.m_123341_() - camera.f_82479_);
            float by = (float) (cursor.m_123342_() - camera.f_82480_);
            float bz = (float) (cursor.m_123343_() - camera.f_82481_);
            // The range test uses the block origin and skips the whole plant.
            if (bx * bx + by * by + bz * bz > rangeSq) continue;

            // the block's packed light
            int light = LevelRenderer.m_109541_(level, cursor);
            for (int m = 0; m < plant.marks; m++) {
                // With dryTicks 200 and an age of 50, dry is 0.25: wetness 0.75, the colour a
                // quarter toward dried, and tone scaled by 0.97.
                float dry = Mth.m_14036_((now - plant.born[m]) / (float) dryTicks, 0.0F, 1.0F);
                droplets.wet(1.0F - dry);
                // fades from the fresh colour to the dried one
                int rgb = lerp(plant.fresh[m], plant.dried[m], dry);
                int c = m * STRIDE;
                float[] f = plant.corners;
                // Packed rendering ignores the baked face shade; dividing by 255 scales channels
                // into 0..1.
                float tone = (pack ? 1.0F : f[c + 15]) * (1.0F - 0.12F * dry) / 255.0F;
                float r = ((rgb >> 16) & 0xFF) * tone, g = ((rgb >> 8) & 0xFF) * tone, b = (rgb & 0xFF) * tone;
                // drawn on both sides, each lifted off the face along its own normal
                for (int side = -1; side <= 1; side += 2) {
                    float nx = f[c + 12] * side, ny = f[c + 13] * side, nz = f[c + 14] * side;
                    for (int k = 0; k < 4; k++) {
                        droplets.vertex(
                                bx + f[c + k * 3] + nx * LIFT,
                                by + f[c + k * 3 + 1] + ny * LIFT,
                                bz + f[c + k * 3 + 2] + nz * LIFT,
                                r, g, b, 0.95F * (1.0F - plant.wash), bu, bv, light, nx, ny, nz);
                    }
                }
            }
        }
    }

    /**
     * Blends each of the three low channels linearly; the top byte is dropped.
     */
    private static int lerp(int a, int b, float t) {
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Every quad of the block's model: the unculled ones and those of each side, each asked for with the
     * block's position seed.
     */
    private static List<BakedQuad> quads(BlockState state, BlockPos pos) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        RandomSource random = RandomSource.m_216327_();
        List<BakedQuad> all = new ArrayList<>();
        // The seed is reset before each query so every side is asked with the same sequence from
        // the start.
        random.m_188584_(state.m_60726_(pos));
        // A null side asks for the quads not tied to any side.
        all.addAll(model.m_213637_(state, null, random));
        for (Direction side : Direction.values()) {
            random.m_188584_(state.m_60726_(pos));
            all.addAll(model.m_213637_(state, side, random));
        }
        return all;
    }

    /**
     * The texel of the quad's sprite at blend weights ({@code a}, {@code b}) along its two edges, or null
     * when that point falls outside the sprite.
     */
    private static int[] texel(BakedQuad quad, float a, float b) {
        int[] v = quad.m_111303_();
        int stride = v.length / 4;
        int uv = UV;
        float u0 = Float.intBitsToFloat(v[uv]), v0 = Float.intBitsToFloat(v[uv + 1]);
        // Uses the same parallelogram as hitBlock: vertex 0 plus weights times the edges to
        // vertices 1 and 3.
        float u = u0 + a * (Float.intBitsToFloat(v[stride + uv]) - u0)
                + b * (Float.intBitsToFloat(v[stride * 3 + uv]) - u0);
        float w = v0 + a * (Float.intBitsToFloat(v[stride + uv + 1]) - v0)
                + b * (Float.intBitsToFloat(v[stride * 3 + uv + 1]) - v0);

        TextureAtlasSprite sprite = quad.m_173410_();
        // Position within the sprite's UV rectangle, 0 to 1 across it.
        float fu = (u - sprite.m_118409_()) / (sprite.m_118410_() - sprite.m_118409_());
        float fv = (w - sprite.m_118411_()) / (sprite.m_118412_() - sprite.m_118411_());
        // Floor of fraction times texel count picks the texel.
        int tx = (int) Math.floor(fu * sprite.m_245424_().m_246492_());
        int ty = (int) Math.floor(fv * sprite.m_245424_().m_245330_());
        if (tx < 0 || ty < 0 || tx >= sprite.m_245424_().m_246492_() || ty >= sprite.m_245424_().m_245330_()) return null;
        return new int[]{tx, ty};
    }

    /**
     * Whether a texel takes blood: it must not be transparent, and on a light-emitting block its brightest
     * channel must stay below {@link #BRIGHT}.
     */
    private static boolean takes(BlockState state, TextureAtlasSprite sprite, int tx, int ty) {
        SpriteContents contents = sprite.m_245424_();
        // The first check rejects transparent texels.
        if (contents.m_245970_(0, tx, ty)) return false;
        // A block giving no light takes blood on every texel that passed the first check.
        if (state.m_60791_() == 0) return true;
        int pixel = contents.getOriginalImage().m_84985_(tx, ty);
        // Brightest of the three low channels.
        int brightest = Math.max(pixel & 0xFF, Math.max((pixel >> 8) & 0xFF, (pixel >> 16) & 0xFF));
        return brightest < BRIGHT;
    }

    /** Solves {@code p = a * A + b * B} for the two blend weights; null if the edges are parallel. */
    private static float[] solve(float px, float py, float pz, float ax, float ay, float az, float bx, float by, float bz) {
        // Solves with the normal equations, so a point slightly off the plane still gets the
        // nearest weights; A = (1, 0, 0), B = (0, 1, 0), p = (0.25, 0.5, 0) gives (0.25, 0.5).
        float aa = ax * ax + ay * ay + az * az;
        float bb = bx * bx + by * by + bz * bz;
        float ab = ax * bx + ay * by + az * bz;
        float det = aa * bb - ab * ab;
        // Also null when either edge has zero length.
        if (det < 1.0E-12F) return null;
        float pa = px * ax + py * ay + pz * az;
        float pb = px * bx + py * by + pz * bz;
        return new float[]{(pa * bb - pb * ab) / det, (pb * aa - pa * ab) / det};
    }
}
