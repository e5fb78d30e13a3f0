/*
 * Keeps blood on the items that living entities hold or drop, and draws it as extra textured
 * layers over the item model. A hit creates or updates a Blood record keyed by holder id and item
 * kind, and tick ages it, drips from it and passes it between a holder and a dropped item entity.
 * To draw, the item render is replayed into a discarding buffer with coating set, and coatRender
 * or coatModel catch each model. Each caught model is packed once into a Layout, painted into one
 * of the item's Coat textures, and emitted with canvas UVs. When nothing is caught, draw repaints
 * the model's particle sprite instead.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorRenderTypes;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.dev.Perf;
import com.brarira.cruor.client.sim.Droplets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Blood painted onto held and dropped items, drawn as extra textured layers over
 * the item model.
 */
public final class GearBlood {

    /** Most blooded items tracked at once. */
    private static final int MAX_ITEMS = 32;

    /**
     * Identifies one blooded item by the id of the entity carrying it (a living holder or an
     * ItemEntity) and its item kind, so one holder has at most one record per kind.
     */
    private record Key(int holder, Item item) { }

    /**
     * Per-item blood state: hit and tick change it and bump version, and paint compares version to
     * decide when a coat must be repainted.
     */
    private static final class Blood {
        /**
         * Index into slots; also part of every coat texture id, so two live records never share a
         * texture location.
         */
        final int slot;
        /**
         * Seeds the noise in paintFlat, paintSolid and grain, so each repaint of this item gives
         * the same blood pattern.
         */
        final int seed;
        final Coat[] coats = new Coat[COATS];
        /**
         * Amount of blood in 0..1, raised by hit and capped at 1.
         */
        float coverage;
        /**
         * Washing progress in 0..1; tick removes the record once it reaches 1, and paint scales
         * visible blood by 1 - wash.
         */
        float wash;
        /**
         * Fresh colour as packed 0xRRGGBB; dried is the colour it fades toward as it dries.
         */
        int color;
        int dried;
        long lastHit;
        long dripUntil;
        long nextDrop;
        int drop;
        /**
         * Bumped on every visible change (hit, a wash step across a tenth, drop growth), so paint
         * redraws only when needed.
         */
        int version;
        /**
         * Last position of the dropped item, which taker searches around once the item entity is
         * gone.
         */
        double x;
        double y;
        double z;

        Blood(int slot, int seed) {
            this.slot = slot;
            this.seed = seed;
        }
    }

    /** One item model's layout and the live image painted for it. */
    private static final class Coat {
        /**
         * Texture id registered for this coat; it stays fixed while the layout and texture are
         * swapped.
         */
        final ResourceLocation location;
        /**
         * Null once released; coat() then prefers this coat for reuse.
         */
        Layout layout;
        DynamicTexture texture;
        /**
         * Value of the draws counter when last used, for least-recently-used choice in coat().
         */
        long used;
        /**
         * Time of the last repaint, which limits repaints to every 40 ticks while the blood dries.
         */
        long painted;
        int version;
        float opacity;

        Coat(ResourceLocation location) {
            this.location = location;
        }
    }

    /**
     * One quad of an item model, with its model-space corners, sprite-pixel texture coordinates
     * and its place on the coat canvas.
     */
    private static final class Piece {
        final TextureAtlasSprite sprite;
        /**
         * Hash of the sprite's contents name, mixed into grain so separate sprites get separate
         * noise.
         */
        final int spriteKey;
        /**
         * True when the quad maps its sprite one-to-one onto the unit square in model xy, as a
         * generated item face does; such pieces share one canvas copy per sprite.
         */
        final boolean flat;
        final float[] pos = new float[12];
        /**
         * Texture coordinates of the four corners in sprite pixels (0..w, 0..h).
         */
        final float[] st = new float[8];
        final float nx, ny, nz;
        /**
         * Pixel rectangle of the sprite this piece paints; for solid pieces it has a one-pixel
         * margin on every side.
         */
        int x0, y0, x1, y1;
        /**
         * Top-left corner on the canvas; -1 means the packer found no room and the piece is
         * neither painted nor emitted.
         */
        int px = -1;
        int py = -1;
        /**
         * Affine map from sprite pixel (s, t) to model x and y, set by map().
         */
        private float ox, oy, ax, ay, bx, by;

        private Piece(TextureAtlasSprite sprite, boolean flat, float nx, float ny, float nz) {
            this.sprite = sprite;
            this.spriteKey = sprite.m_245424_().m_246162_().hashCode();
            this.flat = flat;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }

        /**
         * Builds a piece from a quad. Quads without a sprite, with an oversized sprite,
         * short vertex data or a zero-sized UV range give null.
         */
        static Piece of(BakedQuad quad) {
            // Sprite-less quads cannot be painted.
            TextureAtlasSprite sprite = quad.m_173410_();
            if (sprite == null) return null;
            int w = sprite.m_245424_().m_246492_();
            int h = sprite.m_245424_().m_245330_();
            int[] data = quad.m_111303_();
            // Vertex data holds four vertices; position is read at ints 0..2 and UV at 4..5 of
            // each, so fewer than six ints per vertex is rejected.
            int stride = data.length / 4;
            float du = sprite.m_118410_() - sprite.m_118409_();
            float dv = sprite.m_118412_() - sprite.m_118411_();
            // A zero UV range would divide by zero when normalising below.
            if (w > MAX_SPRITE || h > MAX_SPRITE || stride < 6 || du == 0 || dv == 0) return null;

            float[] pos = new float[12];
            float[] st = new float[8];
            boolean flat = true;
            for (int i = 0; i < 4; i++) {
                float x = Float.intBitsToFloat(data[i * stride]);
                float y = Float.intBitsToFloat(data[i * stride + 1]);
                float z = Float.intBitsToFloat(data[i * stride + 2]);
                // su and sv are the corner's UV normalised to 0..1 across the sprite.
                float su = (Float.intBitsToFloat(data[i * stride + 4]) - sprite.m_118409_()) / du;
                float sv = (Float.intBitsToFloat(data[i * stride + 5]) - sprite.m_118411_()) / dv;
                pos[i * 3] = x;
                pos[i * 3 + 1] = y;
                pos[i * 3 + 2] = z;
                st[i * 2] = su * w;
                st[i * 2 + 1] = sv * h;
                // A corner whose normalised UV differs from (x, 1 - y) by more than one pixel plus
                // a small tolerance makes the piece solid; for a 16 px sprite the allowance is
                // 1/16 + 0.0001.
                if (Math.abs(su - x) > 1.0F / w + 1e-4F
                        || Math.abs(sv - (1.0F - y)) > 1.0F / h + 1e-4F) {
                    flat = false;
                }
            }
            // model normal from the corners, falling back to the quad's direction
            float ex = pos[6] - pos[0], ey = pos[7] - pos[1], ez = pos[8] - pos[2];
            float fx = pos[9] - pos[3], fy = pos[10] - pos[4], fz = pos[11] - pos[5];
            // Cross product of the two diagonals (corner 2 minus 0, corner 3 minus 1), so any
            // winding of a non-degenerate quad gives its face normal.
            float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
            float length = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            if (length < 1.0E-8F) {
                nx = quad.m_111306_().m_122429_();
                ny = quad.m_111306_().m_122430_();
                nz = quad.m_111306_().m_122431_();
                length = 1.0F;
            }
            Piece piece = new Piece(sprite, flat, nx / length, ny / length, nz / length);
            System.arraycopy(pos, 0, piece.pos, 0, 12);
            System.arraycopy(st, 0, piece.st, 0, 8);
            // Flat pieces cover the whole sprite, with x0 and y0 left at 0.
            if (flat) {
                piece.x1 = w;
                piece.y1 = h;
                return piece;
            }
            float minS = Math.min(Math.min(st[0], st[2]), Math.min(st[4], st[6]));
            float maxS = Math.max(Math.max(st[0], st[2]), Math.max(st[4], st[6]));
            float minT = Math.min(Math.min(st[1], st[3]), Math.min(st[5], st[7]));
            float maxT = Math.max(Math.max(st[1], st[3]), Math.max(st[5], st[7]));
            // The covered pixel range is clamped into the sprite and kept at least one pixel wide;
            // e.g. s from 3.2 to 7.8 gives s0 3 and s1 8, then a margin makes x0 2 and x1 9.
            int s0 = Mth.m_14045_(Mth.m_14143_(minS), 0, w - 1);
            int t0 = Mth.m_14045_(Mth.m_14143_(minT), 0, h - 1);
            int s1 = Mth.m_14045_(Mth.m_14167_(maxS), s0 + 1, w);
            int t1 = Mth.m_14045_(Mth.m_14167_(maxT), t0 + 1, h);
            piece.x0 = s0 - 1;
            piece.y0 = t0 - 1;
            piece.x1 = s1 + 1;
            piece.y1 = t1 + 1;
            piece.map();
            return piece;
        }

        /** The affine map from sprite pixel back to model space, from a non-degenerate triangle. */
        private void map() {
            // Solves pos = o + s*a + t*b in x and y from three corners, trying each triple until
            // the UV determinant is non-zero; e.g. s going 0 to 16 while x goes 0 to 1 gives ax =
            // 1/16. Model z is not mapped.
            for (int[] t : TRIPLES) {
                float ds1 = st[t[1] * 2] - st[t[0] * 2];
                float dt1 = st[t[1] * 2 + 1] - st[t[0] * 2 + 1];
                float ds2 = st[t[2] * 2] - st[t[0] * 2];
                float dt2 = st[t[2] * 2 + 1] - st[t[0] * 2 + 1];
                float det = ds1 * dt2 - ds2 * dt1;
                if (Math.abs(det) < 1.0E-6F) continue;
                float px1 = pos[t[1] * 3] - pos[t[0] * 3];
                float py1 = pos[t[1] * 3 + 1] - pos[t[0] * 3 + 1];
                float px2 = pos[t[2] * 3] - pos[t[0] * 3];
                float py2 = pos[t[2] * 3 + 1] - pos[t[0] * 3 + 1];
                ax = (px1 * dt2 - px2 * dt1) / det;
                ay = (py1 * dt2 - py2 * dt1) / det;
                bx = (ds1 * px2 - ds2 * px1) / det;
                by = (ds1 * py2 - ds2 * py1) / det;
                ox = pos[t[0] * 3] - st[t[0] * 2] * ax - st[t[0] * 2 + 1] * bx;
                oy = pos[t[0] * 3 + 1] - st[t[0] * 2] * ay - st[t[0] * 2 + 1] * by;
                return;
            }
            // a sliver: translate by just the centroid
            ox = (pos[0] + pos[3] + pos[6] + pos[9]) / 4.0F;
            oy = (pos[1] + pos[4] + pos[7] + pos[10]) / 4.0F;
        }

        float modelX(float s, float t) {
            return ox + s * ax + t * bx;
        }

        float modelY(float s, float t) {
            return oy + s * ay + t * by;
        }
    }

    /**
     * The four ways to choose three of the quad's corners, tried in order by map().
     */
    private static final int[][] TRIPLES = {
            {0, 1, 2}, {0, 1, 3}, {0, 2, 3}, {1, 2, 3}
    };

    /** Coat textures kept per item. */
    private static final int COATS = 4;
    /**
     * When the model layout cache reaches this size it is cleared outright.
     */
    private static final int MAX_LAYOUTS = 128;
    /** Sprites larger than this on either edge are not painted. */
    private static final int MAX_SPRITE = 256;
    /**
     * Caps the canvas width and the packed height; pieces that do not fit stay unplaced.
     */
    private static final int MAX_TEXTURE = 1024;

    /** Noise lanes for solid pieces. */
    private static final int LANES = 64;

    /**
     * The six directions plus null, so quads with and without a face direction are all gathered.
     */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, null
    };

    /** Swallows the vanilla draw while coats are being captured. */
    private static final MultiBufferSource VOID = type -> Remap.NONE;

    /** The pieces of one item model packed onto one canvas. */
    private static final class Layout {
        /**
         * The quads this layout was built from, kept for matches().
         */
        final BakedQuad[] quads;
        /**
         * Copies of each quad's vertex data taken at build time, so matches() can spot changed
         * data even in a reused array.
         */
        final int[][] vertices;
        final Piece[] pieces;
        /** Unique flat sprites and their place on the canvas. */
        final TextureAtlasSprite[] flats;
        /**
         * Canvas corner for each entry in flats; -1 when it did not fit.
         */
        final int[] flatX, flatY;
        /**
         * True when at least one piece is solid, which is when paintSolid runs.
         */
        final boolean solid;
        /** Lower corner and farthest extent of the solid pieces in model xy. */
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, reach = 1.0F;
        final int width, height;

        /**
         * Used by draw: the canvas is exactly the sprite size, flatX and flatY stay 0, and there
         * are no pieces to emit.
         */
        Layout(TextureAtlasSprite sprite) {
            // a single flat sprite filling the whole canvas
            this.quads = new BakedQuad[0];
            this.vertices = new int[0][];
            this.pieces = new Piece[0];
            this.flats = new TextureAtlasSprite[] {sprite};
            this.flatX = new int[1];
            this.flatY = new int[1];
            this.solid = false;
            this.width = sprite.m_245424_().m_246492_();
            this.height = sprite.m_245424_().m_245330_();
        }

        Layout(List<BakedQuad> list) {
            this.quads = list.toArray(new BakedQuad[0]);
            this.vertices = new int[quads.length][];
            List<Piece> built = new ArrayList<>();
            List<TextureAtlasSprite> flatSprites = new ArrayList<>();
            boolean any = false;
            for (int i = 0; i < quads.length; i++) {
                // Cloned, because the stored copy is compared against later quads' data.
                vertices[i] = quads[i].m_111303_().clone();
                Piece piece = Piece.of(quads[i]);
                if (piece == null) continue;
                built.add(piece);
                if (piece.flat) {
                    // Duplicate flat quads of one sprite (front and back faces) share a single
                    // canvas copy.
                    if (!flatSprites.contains(piece.sprite)) flatSprites.add(piece.sprite);
                } else {
                    any = true;
                    for (int k = 0; k < 4; k++) {
                        minX = Math.min(minX, piece.pos[k * 3]);
                        minY = Math.min(minY, piece.pos[k * 3 + 1]);
                    }
                }
            }
            this.pieces = built.toArray(new Piece[0]);
            this.solid = any;
            this.flats = flatSprites.toArray(new TextureAtlasSprite[0]);
            this.flatX = new int[flats.length];
            this.flatY = new int[flats.length];
            Arrays.fill(flatX, -1);

            // the painted faces packed onto one canvas
            List<int[]> rects = new ArrayList<>();
            for (int k = 0; k < flats.length; k++) {
                rects.add(new int[] {flats[k].m_245424_().m_246492_(),
                        flats[k].m_245424_().m_245330_(), k, -1});
            }
            for (int k = 0; k < pieces.length; k++) {
                if (pieces[k].flat) continue;
                rects.add(new int[] {pieces[k].x1 - pieces[k].x0,
                        pieces[k].y1 - pieces[k].y0, -1, k});
            }
            long area = 0;
            int widest = 1;
            for (int[] r : rects) {
                area += (long) r[0] * r[1];
                widest = Math.max(widest, r[0]);
            }
            // The width starts at the larger of the widest rectangle and the side of a square
            // holding the total area, then passes through m_14125_ and the MAX_TEXTURE cap; e.g.
            // 16x16 plus 10x6 gives area 316, side 18.
            int w = Math.min(MAX_TEXTURE, Mth.m_14125_(
                    Math.max(widest, (int) Math.ceil(Math.sqrt(area)))));
            // Tallest first, so each shelf's height is set by its first rectangle and little space
            // is wasted.
            rects.sort((a, b) -> b[1] - a[1]);
            int x = 0, y = 0, shelf = 0;
            for (int[] r : rects) {
                // Rectangles wider than the canvas, or that would push past MAX_TEXTURE in height,
                // are skipped and stay unplaced.
                if (r[0] > w) continue;
                if (x + r[0] > w) {
                    y += shelf;
                    x = 0;
                    shelf = 0;
                }
                if (y + r[1] > MAX_TEXTURE) continue;
                if (r[2] >= 0) {
                    flatX[r[2]] = x;
                    flatY[r[2]] = y;
                } else {
                    pieces[r[3]].px = x;
                    pieces[r[3]].py = y;
                }
                x += r[0];
                shelf = Math.max(shelf, r[1]);
            }
            this.width = w;
            this.height = Math.max(1, y + shelf);
            // Flat pieces take the place of their sprite, found through the same list order used
            // to build flats.
            for (Piece piece : pieces) {
                if (!piece.flat) continue;
                int k = flatSprites.indexOf(piece.sprite);
                if (flatX[k] >= 0) {
                    piece.px = flatX[k];
                    piece.py = flatY[k];
                }
            }

            // Reach is the largest distance from (minX, minY) to an opaque pixel centre, found by
            // sweeping each solid piece's pixels inside its margin.
            if (solid) {
                float far = 0;
                for (Piece piece : pieces) {
                    if (piece.flat) continue;
                    SpriteContents contents = piece.sprite.m_245424_();
                    for (int t = piece.y0 + 1; t < piece.y1 - 1; t++) {
                        for (int s = piece.x0 + 1; s < piece.x1 - 1; s++) {
                            if (contents.m_245970_(0, s, t)) continue;
                            float dx = piece.modelX(s + 0.5F, t + 0.5F) - minX;
                            float dy = piece.modelY(s + 0.5F, t + 0.5F) - minY;
                            far = Math.max(far, dx * dx + dy * dy);
                        }
                    }
                }
                // With no opaque pixel found, reach stays 1 to avoid dividing by zero in
                // paintSolid.
                this.reach = far > 1.0E-8F ? Mth.m_14116_(far) : 1.0F;
            }
        }

        /**
         * True when the list has the same length and each quad is the same object, or has the same
         * sprite and equal vertex data, in the same order.
         */
        boolean matches(List<BakedQuad> list) {
            if (list.size() != quads.length) return false;
            for (int i = 0; i < quads.length; i++) {
                BakedQuad quad = list.get(i);
                if (quad == quads[i]) continue;
                // rebuilt quads with the same sprite and vertex data still match
                if (quad.m_173410_() != quads[i].m_173410_()
                        || !Arrays.equals(quad.m_111303_(), vertices[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Last object fetched in checkModels; a different instance clears all cached layouts and
     * coats.
     */
    private Object models;
    /**
     * Counter bumped on every coat lookup, used as the recency stamp for coats.
     */
    private long draws;

    // state of the coat capture in progress
    private boolean coating;
    private Blood coatItem;
    private MultiBufferSource coatBuffers;
    private int coatLight;
    private int coatOverlay;
    /**
     * Number of models coated since begin; zero after the replay means the fallback draw runs.
     */
    private int captured;

    /** Whether render ran between heldStart and heldEnd. */
    private boolean heldDrawn;

    private final Droplets droplets;
    /**
     * Live records; at most MAX_ITEMS, because a new one needs a slot from freeSlot.
     */
    private final Map<Key, Blood> items = new HashMap<>();
    /**
     * Keyed by model identity, since layouts must follow the exact model object.
     */
    private final Map<BakedModel, Layout> layouts = new IdentityHashMap<>();
    private final Map<TextureAtlasSprite, Layout> flatLayouts = new IdentityHashMap<>();
    private final List<BakedQuad> quads = new ArrayList<>();
    /**
     * Reseeded before each quad query so models with random parts return the same quads each frame
     * and the cached layout keeps matching.
     */
    private final RandomSource quadRandom = RandomSource.m_216327_();
    private final Vector3f position = new Vector3f();
    private final Vector3f normal = new Vector3f();

    /**
     * Marks which slot numbers are taken by live records.
     */
    private final boolean[] slots = new boolean[MAX_ITEMS];

    private final RandomSource random = RandomSource.m_216327_();
    /**
     * Time of the last tick; hit, drips and paint measure against it.
     */
    private long now;

    public GearBlood(Droplets droplets) {
        this.droplets = droplets;
    }

    /**
     * Number of blooded items currently tracked.
     */
    public int count() {
        return items.size();
    }

    /**
     * Paint the attacker's held item after a hit. The amount scales with damage, the
     * preset's wound factor and the gear coverage setting; the drip time uses the
     * preset's bleed factor. Empty hands and block items mark nothing.
     */
    public void hit(LivingEntity attacker, BloodType blood, float damage) {
        // Held item with the config off, an empty hand or a block item gets nothing.
        if (!CruorClientConfig.GEAR.get()) return;
        ItemStack stack = attacker.m_21205_();
        if (stack.m_41619_() || stack.m_41720_() instanceof BlockItem) return;
        Key key = new Key(attacker.m_19879_(), stack.m_41720_());
        Blood item = items.get(key);
        if (item == null) {
            int slot = freeSlot();
            if (slot < 0) return;
            item = new Blood(slot, random.m_188502_());
            items.put(key, item);
        }
        CruorClientConfig.Preset preset = CruorClientConfig.preset();
        // E.g. damage 8, wound factor 1 and coverage setting 1 add 0.2 + 0.2 = 0.4 coverage.
        float added = (0.20F + damage * 0.025F) * preset.wound * CruorClientConfig.GEAR_COVERAGE.get().floatValue();
        // The new colour is weighted by its share of the total blood; e.g. 0.4 existing plus 0.4
        // added gives a 50/50 mix, and a clean item takes the new colour outright.
        float share = item.coverage <= 0 ? 1.0F : added / (item.coverage + added);
        item.color = lerp(item.color, blood.color(), share);
        item.dried = lerp(item.dried, blood.dried(), share);
        item.coverage = Math.min(1.0F, item.coverage + added);
        // a new hit resets washing
        item.wash = 0.0F;
        item.lastHit = now;
        // E.g. damage 8 with bleed factor 1 drips until now + 320.
        item.dripUntil = now + (long) ((160 + damage * 20) * preset.bleed);
        // A pending drop is kept if it is sooner; zero counts as none pending, so the next drop
        // falls 8 to 17 ticks from now or earlier.
        item.nextDrop = Math.min(item.nextDrop == 0 ? Long.MAX_VALUE : item.nextDrop, now + 8 + random.m_188503_(10));
        // Forces the next paint to redraw.
        item.version++;
    }

    /**
     * Whether blood follows items from stack to stack: gear blood and its dropped-item setting are
     * on and some item is bloody. Static, so the cursor hook can ask it cheaply on every write.
     */
    public static boolean syncing() {
        return CruorClientConfig.GEAR.get() && CruorClientConfig.GEAR_DROPPED.get() && ClientBlood.GEAR.count() > 0;
    }

    /**
     * The cursor's stack is about to be swapped for another. Blood goes with the new stack as a
     * record goes from carrier to carrier in tick: only onto a stack of the same item that has
     * none of its own, never onto an empty one. The old stack's blood is its own, or else the
     * player's record for that item.
     */
    public void replaced(Player player, ItemStack oldCarried, ItemStack newCarried) {
        if (newCarried.m_41619_() || newCarried.m_41720_() != oldCarried.m_41720_()) return;
        BloodyStack to = (BloodyStack) (Object) newCarried;
        if (to.cruor$blood() != null) return;
        Object blood = ((BloodyStack) (Object) oldCarried).cruor$blood();
        to.cruor$setBlood(blood != null ? blood : items.get(new Key(player.m_19879_(), oldCarried.m_41720_())));
    }

    /**
     * Gives the lowest free slot; when all MAX_ITEMS are taken, evicts the record with the oldest
     * lastHit, releases its coats and reuses its slot.
     */
    private int freeSlot() {
        for (int slot = 0; slot < MAX_ITEMS; slot++) {
            if (!slots[slot]) {
                slots[slot] = true;
                return slot;
            }
        }
        Map.Entry<Key, Blood> oldest = null;
        for (Map.Entry<Key, Blood> entry : items.entrySet()) {
            if (oldest == null || entry.getValue().lastHit < oldest.getValue().lastHit) oldest = entry;
        }
        // Only reached if every slot is marked but no record exists; the hit is then dropped.
        if (oldest == null) return -1;
        Blood gone = oldest.getValue();
        close(gone);
        items.remove(oldest.getKey());
        return gone.slot;
    }

    /**
     * Advances washing and drips, and follows blooded items between their holders
     * and dropped item entities.
     */
    public void tick(Level level, long time) {
        now = time;
        // GEAR_LASTS scaled by 20 into the units of time; after that long without a hit, slow
        // washing starts.
        long lasts = CruorClientConfig.GEAR_LASTS.get() * 20L;
        // Re-keyed records are collected here and added after the loop, since items cannot change
        // while it is being iterated.
        Map<Key, Blood> moved = new HashMap<>();
        Iterator<Map.Entry<Key, Blood>> it = items.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Blood> entry = it.next();
            Blood item = entry.getValue();
            Item kind = entry.getKey().item();
            Entity entity = level.m_6815_(entry.getKey().holder());

            // the carrier is gone: a dropped item or a missing one passes to whoever picked it up
            if (entity == null || entity.m_213877_()) {
                // Only a record whose carrier was a dropped item, or whose carrier is missing,
                // looks for a taker; a removed living holder loses its blood.
                LivingEntity taker = !(entity instanceof ItemEntity) && entity != null ? null
                        : taker(level, item, kind);
                // A record is not moved onto a key that already has blood or takes another record
                // this tick, so no record is overwritten; the moving one is freed instead.
                if (taker != null && !items.containsKey(new Key(taker.m_19879_(), kind))
                        && !moved.containsKey(new Key(taker.m_19879_(), kind))) {
                    moved.put(new Key(taker.m_19879_(), kind), item);
                } else {
                    close(item);
                    slots[item.slot] = false;
                }
                it.remove();
                continue;
            }
            // Washing takes 60 ticks when m_20069_ holds, 400 when m_20070_ holds, and 600 once
            // the last hit is older than the lasts time.
            float before = item.wash;
            if (entity.m_20069_()) {
                item.wash += 1.0F / 60.0F;
            } else if (entity.m_20070_()) {
                item.wash += 1.0F / 400.0F;
            } else if (now - item.lastHit > lasts) {
                item.wash += 1.0F / 600.0F;
            }
            if (item.wash >= 1.0F) {
                close(item);
                slots[item.slot] = false;
                it.remove();
                continue;
            }
            // repaint only when the wash crosses a tenth
            if ((int) (before * 10) != (int) (item.wash * 10)) item.version++;
            // a dropped item only records its position
            if (entity instanceof ItemEntity dropped) {
                // Dropped items never drip; their position is kept for taker.
                item.x = dropped.m_20185_();
                item.y = dropped.m_20186_();
                item.z = dropped.m_20189_();
                stopDrop(item);
            } else if (entity instanceof LivingEntity holder) {
                // Whether the item is still in either hand; mainHand also picks the side the drip
                // falls from.
                boolean mainHand = holder.m_21205_().m_41720_() == kind;
                boolean held = mainHand || holder.m_21206_().m_41720_() == kind;
                // an item no longer in hand may have just been dropped nearby: follow it
                boolean lookForDrop = !held && CruorClientConfig.GEAR_DROPPED.get();
                ItemEntity dropped = lookForDrop ? dropped(level, holder, kind) : null;
                // The blood moves to the fresh item entity found near the holder unless that
                // entity already has blood of this kind.
                if (dropped != null && !items.containsKey(new Key(dropped.m_19879_(), kind))) {
                    item.x = dropped.m_20185_();
                    item.y = dropped.m_20186_();
                    item.z = dropped.m_20189_();
                    stopDrop(item);
                    moved.put(new Key(dropped.m_19879_(), kind), item);
                    it.remove();
                    continue;
                }
                // Dripping needs a held, still-bleeding item with coverage of at least 0.15, no
                // washing at all, m_20069_ false and drips enabled.
                if (!held || now >= item.dripUntil || item.coverage < 0.15F
                        || item.wash > 0 || holder.m_20069_() || !CruorClientConfig.GEAR_DRIPS.get()) {
                    stopDrop(item);
                    continue;
                }
                if (now < item.nextDrop) continue;
                item.drop++;
                item.version++;
                // a drop swells for two steps before it falls
                if (item.drop <= 2) {
                    // The first two steps only grow the drop that paintFlat draws under the tip, 6
                    // to 13 ticks apart.
                    item.nextDrop = now + 6 + random.m_188503_(8);
                    continue;
                }
                item.drop = 0;
                // drips thin out before they stop entirely
                long left = item.dripUntil - now;
                // The third step releases the drop and waits 14 to 29 ticks, 30 more in the last
                // 80 ticks of bleeding.
                item.nextDrop = now + 14 + random.m_188503_(16) + (left < 80 ? 30 : 0);
                Vec3 tip = tip(holder, mainHand);
                Vec3 motion = holder.m_20184_();
                // The holder id is set only around the spawn and reset to -1 right after.
                droplets.emitting(holder.m_19879_());
                droplets.spawn(tip.f_82479_, tip.f_82480_, tip.f_82481_,
                        (float) motion.f_82479_ * 0.5F, -0.02F, (float) motion.f_82481_ * 0.5F,
                        0.028F + random.m_188501_() * 0.012F,
                        item.color, item.dried, 3);
                droplets.emitting(-1);
            }
        }
        // Moved records are added only after iteration, each under its new holder's key.
        items.putAll(moved);
    }

    /**
     * Clears a forming drop and bumps version so the drawn drop disappears; does nothing when no
     * drop is forming.
     */
    private static void stopDrop(Blood item) {
        if (item.drop != 0) {
            item.drop = 0;
            item.version++;
        }
    }

    /** A freshly spawned item entity of this kind within three blocks of the holder. */
    private static ItemEntity dropped(Level level, LivingEntity holder, Item kind) {
        // Looks in the holder's box grown by three blocks; the first item entity of this kind with
        // m_32059_ under 40 counts.
        for (ItemEntity entity : level.m_45976_(ItemEntity.class, holder.m_20191_().m_82400_(3.0))) {
            if (entity.m_32059_() < 40 && entity.m_32055_().m_41720_() == kind) return entity;
        }
        return null;
    }

    /**
     * The nearest living entity around the item's last position that holds the item
     * in a hand, or the local player carrying it in the inventory. Null when the
     * dropped-gear setting is off or nobody qualifies.
     */
    private static LivingEntity taker(Level level, Blood item, Item kind) {
        // Needs the dropped-gear setting on, the same setting that lets blood follow a dropped
        // item.
        if (!CruorClientConfig.GEAR_DROPPED.get()) return null;
        AABB around = new AABB(item.x - 3, item.y - 3, item.z - 3, item.x + 3, item.y + 3, item.z + 3);
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity best = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity living : level.m_45976_(LivingEntity.class, around)) {
            boolean has = living.m_21205_().m_41720_() == kind || living.m_21206_().m_41720_() == kind
                    || (living == mc.f_91074_ && mc.f_91074_.m_150109_().m_36063_(new ItemStack(kind)));
            // Compared as m_20275_ values; the smallest wins.
            double distance = living.m_20275_(item.x, item.y, item.z);
            if (has && distance < nearest) {
                best = living;
                nearest = distance;
            }
        }
        return best;
    }

    private static Vec3 tip(LivingEntity holder, boolean mainHand) {
        // The drip comes from the right side when the main hand is on the same side as the arm
        // m_5737_ returns, else from the left.
        boolean right = (holder.m_5737_() == HumanoidArm.RIGHT) == mainHand;
        float side = right ? 1 : -1;
        Minecraft mc = Minecraft.m_91087_();
        // This branch is taken for the local player when the m_90612_ check on the camera type
        // holds.
        if (holder == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) {
            // first person: build from where the view actually points
            Vec3 look = holder.m_20252_(1.0F);
            Vec3 across = look.m_82537_(new Vec3(0, 1, 0));
            // When looking straight up or down the cross product vanishes, so a fixed sideways
            // axis is used.
            across = across.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : across.m_82541_();
            // The drop point is 0.7 along the view, 0.35 to the side and 0.4 down from the eye
            // position.
            return holder.m_146892_().m_82549_(look.m_82490_(0.7))
                    .m_82549_(across.m_82490_(0.35 * side)).m_82520_(0, -0.4, 0);
        }
        // Otherwise the tip is placed from the body yaw: 0.6 forward, 0.36 to the side and 0.8 up,
        // all scaled by entity height over 1.8.
        float yaw = holder.f_20883_ * 0.017453292F;
        float scale = holder.m_20206_() / 1.8F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        return holder.m_20182_().m_82520_(
                rx * 0.36 * side * scale + fx * 0.60 * scale,
                0.80 * scale,
                rz * 0.36 * side * scale + fz * 0.60 * scale);
    }

    /** Draws the blood coat over a held item. */
    public void render(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                       PoseStack poseStack, MultiBufferSource buffers, Level level, int light, int overlay,
                       int seed) {
        // coating is true only during a replay started by begin, so this stops the replayed render
        // from coating itself.
        if (coating) return;
        // Set before any early return so heldEnd knows this branch already ran.
        heldDrawn = true;
        if (!CruorClientConfig.GEAR.get() || stack.m_41619_() || items.isEmpty()) return;
        Blood item = items.get(new Key(holder.m_19879_(), stack.m_41720_()));
        if (item == null) return;
        // run the item render again with coat capture on; its own output is discarded
        ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
        Level world = level != null ? level : holder.m_9236_();
        long perf = Perf.start();
        // begin resets captured; only coatPass, reached through coatRender or coatModel, can raise
        // it during the replay.
        begin(item, buffers, light, overlay);
        try {
            renderer.m_269491_(holder, stack, context, leftHand, poseStack, VOID, world, light, overlay, seed);
        } finally {
            coating = false;
        }
        // Any coated model means the fallback must not also draw; with nothing captured the flat
        // sprite is painted instead.
        if (captured == 0) draw(item, stack, context, leftHand, poseStack, buffers, light,
                renderer.m_174264_(stack, world, holder, seed));
        Perf.end(Perf.GEAR_RENDER, perf);
    }

    /** The held branch begins; whether anything drew settles at its end. */
    public void heldStart() {
        // heldStart, render (possibly) and heldEnd must run in this order for the missed-render
        // fallback to work.
        heldDrawn = false;
    }

    /** The held branch is over. If render did not run, draw the coat now. */
    public void heldEnd(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                        PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (heldDrawn || coating) return;
        // Uses the default overlay and a seed made from holder id plus the display context's
        // ordinal.
        render(holder, stack, context, leftHand, poseStack, buffers, holder.m_9236_(), light,
                OverlayTexture.f_118083_, holder.m_19879_() + context.ordinal());
    }

    /** Draws the coat over a dropped item, using the model its renderer already resolved. */
    public void renderDropped(ItemEntity entity, BakedModel model, PoseStack poseStack,
                              MultiBufferSource buffers, int light) {
        // Unlike render, this replays with the model already resolved.
        if (coating || !CruorClientConfig.GEAR.get() || items.isEmpty()) return;
        ItemStack stack = entity.m_32055_();
        Blood item = items.get(new Key(entity.m_19879_(), stack.m_41720_()));
        if (item == null) return;
        redraw(item, stack, ItemDisplayContext.GROUND, poseStack, buffers, light, model);
    }

    /** Set while the hotbar draws its slots. */
    private boolean hotbar;

    /**
     * Must be set true around hotbar drawing, or renderSlot draws nothing.
     */
    public void hotbarSlot(boolean drawing) {
        hotbar = drawing;
    }

    /** Draws the coat over a blooded item in a hotbar slot. */
    public void renderSlot(LivingEntity holder, Level level, ItemStack stack, int seed,
                           PoseStack poseStack, MultiBufferSource buffers) {
        // Hotbar coats need both the gear and the gear-hotbar settings.
        if (coating || !hotbar || !CruorClientConfig.GEAR.get() || !CruorClientConfig.GEAR_HOTBAR.get()
                || stack.m_41619_() || items.isEmpty()) {
            return;
        }
        Blood item = items.get(new Key(holder.m_19879_(), stack.m_41720_()));
        if (item == null) return;
        BakedModel model = Minecraft.m_91087_().m_91291_().m_174264_(stack, level, holder, seed);
        // full brightness
        redraw(item, stack, ItemDisplayContext.GUI, poseStack, buffers, 15728880, model);
    }

    /**
     * Shared by dropped and hotbar drawing: replays the known model through VOID with coating on,
     * then falls back to the flat sprite if nothing was coated.
     */
    private void redraw(Blood item, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                        MultiBufferSource buffers, int light, BakedModel model) {
        ItemRenderer renderer = Minecraft.m_91087_().m_91291_();
        begin(item, buffers, light, OverlayTexture.f_118083_);
        try {
            renderer.m_115143_(stack, context, false, poseStack, VOID,
                    light, OverlayTexture.f_118083_, model);
        } finally {
            coating = false;
        }
        if (captured > 0) return;
        // nothing was captured; paint the flat sprite
        draw(item, stack, context, false, poseStack, buffers, light, model);
    }

    /** Start capturing coats for one item. */
    private void begin(Blood item, MultiBufferSource buffers, int light, int overlay) {
        // Checked on every capture so a model reload drops stale layouts before any are looked up.
        checkModels();
        coating = true;
        coatItem = item;
        coatBuffers = buffers;
        coatLight = light;
        coatOverlay = overlay;
        captured = 0;
    }

    /** Capture a model the item renderer was about to draw. Return whether we took it. */
    public boolean coatRender(ItemStack stack, ItemDisplayContext context, BakedModel model,
                              PoseStack poseStack) {
        // Returning false leaves the model to the normal path, both when no coat capture is
        // running and when m_7521_ holds.
        if (!coating || model.m_7521_()) return false;
        // the trident is only coated in gui, ground and fixed displays
        boolean fixed = context == ItemDisplayContext.GUI
                || context == ItemDisplayContext.GROUND
                || context == ItemDisplayContext.FIXED;
        // The trident returns false in other contexts, so nothing is captured and the flat-sprite
        // fallback paints it.
        if (stack.m_150930_(Items.f_42713_) && !fixed) return false;
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            coatPass(pass, poseStack);
        }
        // True once the model is taken, even if none of its passes produced a layout.
        return true;
    }

    /** Capture a single model drawn outside coatRender. */
    public boolean coatModel(BakedModel model, PoseStack poseStack) {
        // Same capture for a model drawn directly; any model is accepted while coating.
        if (!coating) return false;
        coatPass(model, poseStack);
        return true;
    }

    private void coatPass(BakedModel model, PoseStack poseStack) {
        Layout layout = layout(model);
        if (layout == null) return;
        // Counted before painting, so the fallback is skipped even if the coat later has no
        // texture.
        captured++;
        Coat coat = coat(coatItem, layout);
        paint(coatItem, coat);
        if (coat.texture == null) return;
        emit(layout, poseStack.m_85850_(),
                coatBuffers.m_6299_(CruorRenderTypes.gear(coat.location)), coatLight, coatOverlay);
    }

    /** Emit the placed pieces with UVs into the coat canvas. */
    private void emit(Layout layout, PoseStack.Pose pose, VertexConsumer out, int light, int overlay) {
        // Positions and normals are transformed with the current pose, so the coat lies exactly
        // over the model quads.
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        float w = (float) layout.width;
        float h = (float) layout.height;
        for (Piece piece : layout.pieces) {
            if (piece.px < 0) continue; // not placed on the canvas
            normals.transform(piece.nx, piece.ny, piece.nz, normal);
            for (int i = 0; i < 4; i++) {
                matrix.transformPosition(piece.pos[i * 3], piece.pos[i * 3 + 1], piece.pos[i * 3 + 2], position);
                // Canvas UV is the piece's place plus its sprite coordinate minus the margin
                // origin, over the canvas size; e.g. px 32, s 5.5, x0 2 on a 64 wide canvas gives
                // 35.5/64.
                float u = (piece.px + piece.st[i * 2] - piece.x0) / w;
                float v = (piece.py + piece.st[i * 2 + 1] - piece.y0) / h;
                out.m_5954_(position.x, position.y, position.z, 1, 1, 1, 1,
                        u, v, overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * Paint an item from its particle sprite: the vanilla render is replayed with its
     * UVs remapped onto a coat canvas of that sprite. Sprites over 64 pixels are skipped.
     */
    private void draw(Blood item, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                      PoseStack poseStack, MultiBufferSource buffers, int light, BakedModel model) {
        // Models for which m_7521_ holds, sprites over 64 px and a missing particle sprite are all
        // skipped.
        if (model.m_7521_()) return;
        TextureAtlasSprite sprite = model.getParticleIcon(ModelData.EMPTY);
        if (sprite == null || sprite.m_245424_().m_246492_() > 64 || sprite.m_245424_().m_245330_() > 64) {
            return;
        }
        // Sprite layouts are cached per sprite identity and cleared on model reload.
        Layout layout = flatLayouts.computeIfAbsent(sprite, Layout::new);
        Coat coat = coat(item, layout);
        paint(item, coat);
        if (coat.texture == null) return;
        // remap to the sprite's own UVs and hide everything outside it
        VertexConsumer blood = new Remap(buffers.m_6299_(CruorRenderTypes.gear(coat.location)), sprite);
        // the enchantment glint draws through the same buffer; keep it off the blood
        MultiBufferSource only = type -> type.toString().contains("glint") ? Remap.NONE : blood;
        // This second replay goes through the real buffers, with Remap drawing white into the coat
        // texture.
        Minecraft.m_91087_().m_91291_().m_115143_(stack, context, leftHand, poseStack, only,
                light, OverlayTexture.f_118083_, model);
    }

    /**
     * Compares the object against the last one seen; a new instance clears every layout cache and
     * releases every coat texture, because coats hold layouts by identity.
     */
    private void checkModels() {
        Object missing = Minecraft.m_91087_().m_91304_().m_119409_();
        if (missing == models) return;
        // the models were reloaded: drop cached layouts and coats
        models = missing;
        layouts.clear();
        flatLayouts.clear();
        for (Blood item : items.values()) close(item);
    }

    private Layout layout(BakedModel model) {
        // Gathers quads for all SIDES; returns null if the model throws, yields no quads or has no
        // paintable pieces, and then coatPass counts nothing.
        quads.clear();
        // some models throw when asked for quads; skip those
        try {
            for (Direction side : SIDES) {
                // Same seed before each side so random models give identical quads on every call.
                quadRandom.m_188584_(42L);
                quads.addAll(model.m_213637_(null, side, quadRandom));
            }
        } catch (RuntimeException e) {
            return null;
        }
        if (quads.isEmpty()) return null;
        Layout layout = layouts.get(model);
        if (layout == null || !layout.matches(quads)) {
            // A full cache is emptied rather than trimmed; layouts are rebuilt on demand.
            if (layouts.size() >= MAX_LAYOUTS) layouts.clear();
            layout = new Layout(quads);
            layouts.put(model, layout);
        }
        // A layout of only skipped quads is cached but treated as absent.
        return layout.pieces.length == 0 ? null : layout;
    }

    /** The item's coat for this layout, else a released, free or least recently used one. */
    private Coat coat(Blood item, Layout layout) {
        // Returns the coat already holding this layout; otherwise prefers a released coat, then an
        // empty slot, then the least recently used coat, and releases its old texture before
        // binding the layout.
        draws++;
        Coat pick = null;
        int empty = -1;
        for (int k = 0; k < COATS; k++) {
            Coat coat = item.coats[k];
            if (coat == null) {
                if (empty < 0) empty = k;
            } else if (coat.layout == layout) {
                coat.used = draws;
                return coat;
            } else if (pick == null || (pick.layout != null && (coat.layout == null || coat.used < pick.used))) {
                pick = coat;
            }
        }
        // use a free slot unless a released coat can be reused
        if (empty >= 0 && (pick == null || pick.layout != null)) {
            // Texture ids follow "gear/slot/index", so up to COATS ids per slot.
            pick = item.coats[empty] = new Coat(Cruor.id("gear/" + item.slot + "/" + empty));
        }
        // The old texture is freed, which makes paint create a new one sized for the new layout.
        release(pick);
        pick.layout = layout;
        pick.used = draws;
        return pick;
    }

    /**
     * Repaints when the texture is new, the item's version or the opacity setting changed, or the
     * blood is drying and 40 ticks have passed.
     */
    private void paint(Blood item, Coat coat) {
        Layout layout = coat.layout;
        long dryTicks = Math.max(1, CruorClientConfig.DRY_TIME.get() * 20L);
        // while the blood dries the coat is repainted at most every 40 ticks
        boolean drying = now - item.lastHit < dryTicks;
        float opacity = CruorClientConfig.GEAR_OPACITY.get().floatValue();
        // A new texture sets version -1, which can never equal the item's, so the first call
        // always paints.
        if (coat.texture == null) {
            coat.texture = new DynamicTexture(layout.width, layout.height, true);
            Minecraft.m_91087_().m_91097_().m_118495_(coat.location, coat.texture);
            coat.version = -1;
        } else if (coat.version == item.version && coat.opacity == opacity
                && (!drying || now - coat.painted < 40)) {
            return;
        }
        coat.version = item.version;
        coat.opacity = opacity;
        coat.painted = now;
        NativeImage image = coat.texture.m_117991_();
        if (image == null) return;
        long perf = Perf.start();
        // Clears the whole canvas to zero, so unpainted pixels stay transparent.
        image.m_84997_(0, 0, layout.width, layout.height, 0);
        // Dry fraction of the dry time raised to 0.6, so colour shifts fast at first; e.g. halfway
        // through gives about 0.66.
        float dry = (float) Math.pow(Mth.m_14036_((float) (now - item.lastHit) / dryTicks, 0, 1), 0.6);
        int rgb = lerp(item.color, item.dried, dry);
        // washing fades the coat
        float visible = item.coverage * (1.0F - item.wash);
        // more visible blood lowers the threshold so the coat reaches further
        float threshold = 1.0F - (0.10F + 0.42F * visible);
        // Only the first flat sprite gets the hanging drop.
        for (int k = 0; k < layout.flats.length; k++) {
            if (layout.flatX[k] < 0) continue; // not placed on the canvas
            paintFlat(item, image, layout.flats[k], layout.flatX[k], layout.flatY[k],
                    k == 0, rgb, dry, threshold, opacity);
        }
        if (layout.solid) paintSolid(item, image, layout, rgb, dry, threshold, opacity);
        coat.texture.m_117985_();
        Perf.end(Perf.GEAR_PAINT, perf);
    }

    /**
     * Paint one flat sprite onto the canvas at (ox, oy). Blood spreads from the corner
     * farthest from the lower left, and the forming drop hangs below that tip. Colours
     * underneath come from the sprite's original image.
     */
    private static void paintFlat(Blood item, NativeImage image, TextureAtlasSprite sprite,
                                  int ox, int oy, boolean drips, int rgb, float dry,
                                  float threshold, float opacity) {
        // Coloured pixels are written at (ox + x, oy + y); transparent sprite pixels are left
        // clear.
        SpriteContents contents = sprite.m_245424_();
        int w = contents.m_246492_();
        int h = contents.m_245330_();
        NativeImage original = contents.getOriginalImage();
        // Reach is the pixel's distance from the lower-left corner over the diagonal, so it runs
        // 0..1 toward the upper right; e.g. the top-right pixel of a 16 px sprite is near 1.
        float diagonal = Mth.m_14116_(w * w + h * h);
        RandomSource noise = RandomSource.m_216335_(item.seed);
        // one noise value per diagonal lane
        float[] lanes = new float[w + h];
        for (int i = 0; i < lanes.length; i++) {
            // About 35 percent of lanes get up to 0.22 extra reach and the rest up to 0.05, giving
            // streaks along diagonals x + y.
            lanes[i] = noise.m_188501_() < 0.35F ? noise.m_188501_() * 0.22F : noise.m_188501_() * 0.05F;
        }
        // the tip is the opaque pixel farthest from the lower left
        float best = -1;
        int tipX = -1;
        int tipY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Drawn before the transparency check so each pixel's roll depends only on its
                // place in the scan.
                float roll = noise.m_188501_();
                if (contents.m_245970_(0, x, y)) continue;
                // Measured from the lower left with y flipped, since image rows grow downward.
                float reach = Mth.m_14116_((x + 0.5F) * (x + 0.5F)
                        + (h - y - 0.5F) * (h - y - 0.5F)) / diagonal;
                if (reach > best) {
                    best = reach;
                    tipX = x;
                    tipY = y;
                }
                daub(image, ox + x, oy + y, reach + lanes[x + y], roll, threshold,
                        rgb, original.m_84985_(x, y), dry, opacity);
            }
        }
        // the forming drop hangs below the tip in transparent pixels
        if (drips && tipX >= 0) {
            // The drop grows one pixel per swell step; the lowest is drawn at 0.85 tone, and
            // opaque pixels below the tip are skipped.
            for (int k = 1; k <= item.drop; k++) {
                int y = tipY + k;
                if (y < h && open(contents, tipX, y, w, h)) {
                    set(image, ox + tipX, oy + y, rgb, k == item.drop ? 0.85F : 1.0F, opacity);
                }
            }
        }
    }

    /**
     * Paint the solid pieces onto their canvas places. Reach is measured in model xy
     * from the lower corner of the solid pieces.
     */
    private static void paintSolid(Blood item, NativeImage image, Layout layout,
                                   int rgb, float dry, float threshold, float opacity) {
        // Same seeded lane values as paintFlat, but indexed by model position so lanes line up
        // across pieces.
        RandomSource noise = RandomSource.m_216335_(item.seed);
        float[] lanes = new float[LANES];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = noise.m_188501_() < 0.35F ? noise.m_188501_() * 0.22F : noise.m_188501_() * 0.05F;
        }
        for (Piece piece : layout.pieces) {
            if (piece.flat || piece.px < 0) continue;
            SpriteContents contents = piece.sprite.m_245424_();
            int w = contents.m_246492_();
            int h = contents.m_245330_();
            NativeImage original = contents.getOriginalImage();
            // Walks the margin rectangle; out-of-sprite coordinates clamp to the nearest edge
            // pixel, so margin pixels copy the edge.
            for (int j = 0; j < piece.y1 - piece.y0; j++) {
                for (int i = 0; i < piece.x1 - piece.x0; i++) {
                    int sx = Mth.m_14045_(piece.x0 + i, 0, w - 1);
                    int sy = Mth.m_14045_(piece.y0 + j, 0, h - 1);
                    if (contents.m_245970_(0, sx, sy)) continue;
                    float mx = piece.modelX(sx + 0.5F, sy + 0.5F);
                    float my = piece.modelY(sx + 0.5F, sy + 0.5F);
                    // Normalised by the layout reach, so the farthest opaque pixel is about 1.
                    float reach = Mth.m_14116_((mx - layout.minX) * (mx - layout.minX)
                            + (my - layout.minY) * (my - layout.minY)) / layout.reach;
                    // diagonal lanes in model space, one per sixteenth of a block
                    int lane = Math.floorMod(Mth.m_14143_((mx - layout.minX) * 16.0F)
                            - Mth.m_14143_((my - layout.minY) * 16.0F), LANES);
                    // per-pixel noise, stable for this seed and sprite
                    float roll = grain(item.seed, piece.spriteKey, sx, sy);
                    daub(image, piece.px + i, piece.py + j, reach + lanes[lane], roll,
                            threshold, rgb, original.m_84985_(sx, sy), dry, opacity);
                }
            }
        }
    }

    /** Tint one pixel where the spread reaches it, plus sparse specks just short of it. */
    private static void daub(NativeImage image, int x, int y, float reach, float roll,
                             float threshold, int rgb, int under, float dry, float opacity) {
        // Roll moves the edge by up to 0.03 either way; depth is how far past the threshold the
        // spread reaches.
        float depth = reach + (roll - 0.5F) * 0.06F - threshold;
        // About 7 percent of pixels up to 0.18 short of the edge become isolated specks.
        boolean speck = depth < 0.0F && depth > -0.18F && roll > 0.93F;
        if (depth < 0.0F && !speck) return;
        // E.g. depth 0.06 gives thickness 0.5; depth 0.12 or more gives 1; a roll under 0.3 thins
        // it to 60 percent.
        float thick = speck ? 0.6F : Mth.m_14036_(depth / 0.12F, 0.4F, 1.0F)
                * (roll < 0.3F ? 0.6F : 1.0F);
        tint(image, x, y, rgb, under, (0.55F + 0.4F * thick) * opacity, dry, roll);
    }

    /** A hashed value in [0, 1) for one sprite pixel. */
    private static float grain(int seed, int sprite, int x, int y) {
        // Mixes seed, sprite and pixel position so nearby pixels get unrelated values with no
        // random state.
        int h = seed ^ (sprite * 0x9E3779B9) ^ (x * 0x85EBCA6B) ^ (y * 0xC2B2AE35);
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        // The top 24 bits over 2^24 give a value in [0, 1).
        return (h >>> 8) / 16777216.0F;
    }

    /** Whether the pixel is outside the sprite or transparent. */
    private static boolean open(SpriteContents contents, int x, int y, int w, int h) {
        // Checks the bounds before touching the sprite, so no read falls outside it.
        return x < 0 || y < 0 || x >= w || y >= h || contents.m_245970_(0, x, y);
    }

    /**
     * One coated pixel, blended over the original colour. The blood tone follows the
     * brightness underneath, and very dark pixels get less blood.
     */
    private static void tint(NativeImage image, int x, int y, int rgb, int under, float alpha,
                             float dry, float roll) {
        // The original pixel stores red in the low byte, the blood colour stores red in the high
        // byte.
        int ur = under & 255;
        int ug = (under >> 8) & 255;
        int ub = (under >> 16) & 255;
        float lum = (0.299F * ur + 0.587F * ug + 0.114F * ub) / 255.0F;
        // Brighter pixels give lighter blood: tone runs 0.8 to 1.4, with ±0.08 from roll.
        float tone = 0.80F + lum * 0.6F + (roll - 0.5F) * 0.16F;
        // a wet sheen on bright pixels while the blood is fresh
        float shine = lum > 0.6F ? 0.4F * (1 - dry) * (lum - 0.6F) / 0.4F : 0;
        float br = Math.min(255, (rgb >> 16 & 255) * tone + 255 * shine);
        float bg = Math.min(255, (rgb >> 8 & 255) * tone + 200 * shine);
        float bb = Math.min(255, (rgb & 255) * tone + 190 * shine);
        // Dark pixels under 0.2 luminance take 60 percent of the blood alpha.
        float a = alpha * (lum < 0.2F ? 0.6F : 1.0F);
        int r = (int) Mth.m_14179_(a, ur, br);
        int g = (int) Mth.m_14179_(a, ug, bg);
        int b = (int) Mth.m_14179_(a, ub, bb);
        // Written fully opaque, with blue at bit 16 and red at bit 0 to match the read order.
        image.m_84988_(x, y, 0xFF000000 | b << 16 | g << 8 | r);
    }

    /**
     * Drop pixels replace a transparent pixel, so the alpha comes from opacity instead of a blend.
     */
    private static void set(NativeImage image, int x, int y, int rgb, float tone, float opacity) {
        int r = Math.min(255, (int) ((rgb >> 16 & 255) * tone));
        int g = Math.min(255, (int) ((rgb >> 8 & 255) * tone));
        int b = Math.min(255, (int) ((rgb & 255) * tone));
        int a = Math.round(opacity * 255);
        image.m_84988_(x, y, a << 24 | b << 16 | g << 8 | r);
    }

    /**
     * Unregisters the texture and clears the layout but keeps the coat object and location for
     * reuse.
     */
    private static void release(Coat coat) {
        if (coat.texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(coat.location);
            coat.texture = null;
        }
        coat.layout = null;
    }

    private static void close(Blood item) {
        for (Coat coat : item.coats) {
            if (coat != null) release(coat);
        }
    }

    /**
     * Frees everything, including all slots; draws and models are kept.
     */
    public void clear() {
        for (Blood item : items.values()) close(item);
        items.clear();
        layouts.clear();
        flatLayouts.clear();
        Arrays.fill(slots, false);
    }

    /**
     * Per-channel mix of two 0xRRGGBB colours, each channel truncated toward zero.
     */
    private static int lerp(int from, int to, float t) {
        int r = (int) Mth.m_14179_(t, (from >> 16) & 255, (to >> 16) & 255);
        int g = (int) Mth.m_14179_(t, (from >> 8) & 255, (to >> 8) & 255);
        int b = (int) Mth.m_14179_(t, from & 255, to & 255);
        return r << 16 | g << 8 | b;
    }

    /**
     * Remaps the atlas UVs of one sprite to 0..1 for the coat texture and draws in
     * white; vertices outside the sprite get zero alpha.
     *
     * <p>A null delegate accepts and drops everything.
     */
    private static final class Remap implements VertexConsumer {
        /**
         * Used as the sink for discarded draws.
         */
        static final VertexConsumer NONE = new Remap(null, null);

        private final VertexConsumer delegate;
        private final float u0, v0, du, dv;

        Remap(VertexConsumer delegate, TextureAtlasSprite sprite) {
            this.delegate = delegate;
            this.u0 = sprite == null ? 0 : sprite.m_118409_();
            this.v0 = sprite == null ? 0 : sprite.m_118411_();
            this.du = sprite == null ? 1 : sprite.m_118410_() - sprite.m_118409_();
            this.dv = sprite == null ? 1 : sprite.m_118412_() - sprite.m_118411_();
        }

        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                            float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
            if (delegate == null) return;
            // Normalises atlas UV into the sprite, so 0..1 covers the sprite and matches the coat
            // canvas made by Layout(sprite).
            float su = (u - u0) / du;
            float sv = (v - v0) / dv;
            // Vertices slightly outside the sprite (0.001 tolerance) still count as inside; others
            // are drawn with alpha 0.
            boolean inside = su > -1.0E-3F && su < 1.001F && sv > -1.0E-3F && sv < 1.001F;
            delegate.m_5954_(x, y, z, 1, 1, 1, inside ? 1 : 0, su, sv, overlay, light, normalX, normalY, normalZ);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            if (delegate != null) delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // the coat texture carries the colour; the vertex keeps only its opacity
            if (delegate != null) delegate.m_6122_(255, 255, 255, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            // Same normalisation as the full vertex call, for vertices built one element at a
            // time.
            if (delegate != null) delegate.m_7421_((u - u0) / du, (v - v0) / dv);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            if (delegate != null) delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            if (delegate != null) delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            if (delegate != null) delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            if (delegate != null) delegate.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
