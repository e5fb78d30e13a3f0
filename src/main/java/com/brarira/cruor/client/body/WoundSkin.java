/*
 * Keeps a growing list of blood texels for one skin and paints them into a tall texture that
 * stacks several copies of that skin. The strike entry points, spatter and wound, first store the
 * blood, mask, locator, armour flag, time and random source in fields. Shape helpers then turn the
 * stroke into texels through paint, drip and brighten, which all end in addTexel, and the fields
 * are cleared once the stroke is done. Later, update repaints the texels that have appeared,
 * shading each from fresh to dried colour and recording dryness for the gloss map, and bake
 * composites the result over the base skin.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.platform.NativeImage;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.SpecularMaps;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.dev.Perf;
import com.brarira.cruor.hit.DamageCategory;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The wounds of one skin, painted into a private texture that the base skin is baked under. It
 * lists every wounded texel separately, since drips can run away from the spot a wound was struck.
 * The texture stacks several copies of the skin vertically, and a stroke may land on any of them.
 * <p>
 * Repaints happen only when something is due: a texel appearing, the fade revealing a different
 * number of texels, or blood still drying. Blood steps from its fresh colour to its dried one, and
 * the gloss map follows the same drying steps.
 */
final class WoundSkin {

    /** Maps stroke coordinates to a packed texture spot, or a negative value where nothing may be painted. */
    interface Locator {
        /**
         * Returns a value packed like spot(u, v, copy), and callers treat any negative result as a
         * refusal. The drip flag is true for drip steps (dripSpot) and false for direct strokes
         * (paintable), so the two kinds of lookup can be told apart.
         */
        long locate(int u, int v, boolean drip);
    }

    /** Base cap on tracked texels, scaled up for finer masks. */
    private static final int MAX_TEXELS = 2000;
    /** Most wounded texels allowed for this skin, raised when a finer mask is laid. */
    private int limit = MAX_TEXELS;
    /** How often, in ticks, the texture is repainted while blood is still drying. */
    private static final int DRY_REPAINT = 40;
    /** How many distinct dryness steps the gloss walks through. */
    private static final int GLOSS_STEPS = 12;

    /**
     * Key under which the constructor registers the texture and close releases it.
     */
    final ResourceLocation location;
    /** The slot this skin was created for. */
    final int slot;
    /**
     * Size of one copy of the skin; the texture itself is width by height * copies.
     */
    final int width;
    final int height;
    /** How many copies of the skin are stacked in the texture. */
    final int copies;

    /**
     * Holds the wound image and its gloss map, the latter filled through the filler from
     * specular().
     */
    private final SpecularMaps.Texture texture;
    /** The blood newly painted texels take their colours from. */
    private BloodType blood;
    /** The texels that hold blood, as indices into the full (stacked) surface, in paint order. */
    private int[] index = new int[64];
    /** The blood's colour while it is wet and once it has dried, kept per texel so a strand keeps its own. */
    private int[] fresh = new int[64];
    private int[] dried = new int[64];
    /** When each texel first shows. */
    private long[] appear = new long[64];
    /** When this texel was painted, kept so weathering can read how dry the blood has gone. */
    private long[] born = new long[64];
    /** Each texel's brightness multiplier; above 1 marks a highlight that fades as it dries. */
    private float[] shade = new float[64];
    /** Each wounded texel's dryness, in steps, or -1 where there is no blood to reflect. */
    private float[] dryness = new float[64];
    /** The rectangle min-x,min-y,max-x+1,max-y+1 the live pixels cover, for repainting only that. */
    private final int[] covered = new int[4];
    /** The rectangle the last update touched, so callers can re-bake just that part. */
    final int[] changed = new int[4];
    /** A fingerprint of the shown texels and their dryness steps, so the gloss map is only rewritten on change. */
    private long gloss;
    /**
     * False until the first update uploads the whole texture; after that only the changed
     * rectangle is sent.
     */
    private boolean uploaded;
    /** Which texels already hold a wound, so two strokes landing together record one, not two. */
    private final boolean[] taken;
    /** Wounded texels tracked. */
    int count;
    /** Incremented on every repaint. */
    int version;
    /** When the texture was last painted into, and the earliest pending appearance. */
    private long painted = Long.MIN_VALUE;
    /**
     * Earliest appear time among texels not yet shown, or Long.MAX_VALUE when none is pending;
     * update treats reaching it as a reason to repaint and recomputes it on every pass.
     */
    private long nextAppear = Long.MAX_VALUE;
    /** The latest instant any painted texel finishes drying: periodic repaints stop after it. */
    private long dryUntil;
    /** How many texels the last repaint revealed. */
    private int lastShown = -1;
    /** The mask the current stroke paints within. */
    private SkinMasks.Mask mask;
    /** Maps the current stroke's coordinates onto texture spots. */
    private Locator locator;
    /** Whether the paint being laid onto this skin comes through armour rather than the body itself. */
    private boolean armour;
    /** The time of the current stroke, read while painting. */
    private long now;
    /**
     * Random source of the current stroke; like mask and locator, it is only set between the start
     * and the end of spatter or wound.
     */
    private RandomSource random;

    /**
     * The texture is height * copies tall and taken is sized to match, so any key built as (copy *
     * height + v) * width + u fits. The texture is handed to the game's texture manager under
     * location, so the skin has to be released with close.
     */
    WoundSkin(int slot, ResourceLocation location, int width, int height, BloodType blood) {
        this.slot = slot;
        this.location = location;
        this.width = width;
        this.height = height;
        this.copies = copiesFor(width, height);
        this.blood = blood;
        this.texture = new SpecularMaps.Texture(width, height * copies, true, specular());
        this.taken = new boolean[width * height * copies];
        Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
    }

    /** How many copies of the skin the texture stacks; larger skins get fewer. */
    static int copiesFor(int width, int height) {
        // For example, a 64 by 64 skin (4096 texels) gets 8 copies and a 512-high texture, 128 by
        // 128 (16384) gets 4, and anything larger gets 2.
        return width * height <= 4096 ? 8 : width * height <= 16384 ? 4 : 2;
    }

    /**
     * Marks one texel in the given copy. When the mask is finer than the base, every solid fine
     * texel beneath the base texel is marked instead.
     */
    void add(int u, int v, int copy, long appear, float shade, long now) {
        // A high-res mask holds several texels per base texel; fill every solid one beneath it.
        int fine = mask == null ? 1 : mask.fine();
        if (fine <= 1) {
            addTexel(u, v, copy, appear, shade, now);
            return;
        }
        // For fine 2, base texel (3, 5) expands to fine texels 6..7 by 10..11, and each is kept
        // only if it is solid in the base mask.
        for (int fy = 0; fy < fine; fy++) {
            for (int fx = 0; fx < fine; fx++) {
                int hu = u * fine + fx, hv = v * fine + fy;
                if (mask.base().solid(hu, hv)) {
                    addTexel(hu, hv, copy, appear, shade, now);
                }
            }
        }
    }

    /**
     * Silently drops texels outside one copy, outside the stack of copies or beyond limit, so
     * strokes near edges or on a full skin need no checks of their own.
     */
    private void addTexel(int u, int v, int copy, long appear, float shade, long now) {
        if (u < 0 || v < 0 || u >= width || v >= height || copy < 0 || copy >= copies || count >= limit) {
            return;
        }
        // Whole copies come first in the key: for a 64 by 64 skin, copy 1, v 3, u 10 gives (64 +
        // 3) * 64 + 10 = 4298, which update reads back as column 4298 % 64 = 10 and stacked row
        // 4298 / 64 = 67.
        int key = (copy * height + v) * width + u;
        if (taken[key]) {
            // Already wounded: deepen rather than restart, so the older spot keeps its age.
            int at = find(key);
            // A lower shade is darker, so only a darker second stroke changes the texel; its
            // appear time, birth and colours stay as they were.
            if (at >= 0 && shade < this.shade[at]) {
                this.shade[at] = shade;
            }
            return;
        }
        taken[key] = true;
        // All seven per-texel arrays must grow together, because one position indexes them all;
        // doubling keeps appends cheap.
        if (count == index.length) {
            int grown = count * 2;
            index = Arrays.copyOf(index, grown);
            this.appear = Arrays.copyOf(this.appear, grown);
            born = Arrays.copyOf(born, grown);
            this.shade = Arrays.copyOf(this.shade, grown);
            dryness = Arrays.copyOf(dryness, grown);
            fresh = Arrays.copyOf(fresh, grown);
            dried = Arrays.copyOf(dried, grown);
        }
        index[count] = key;
        // Colours are taken from the blood that is current at paint time, so a later stroke with
        // another blood type leaves earlier texels as they are.
        fresh[count] = blood.color();
        dried[count] = blood.dried();
        this.appear[count] = appear;
        this.born[count] = now;
        this.shade[count] = shade;
        count++;
        // Lowering nextAppear makes the next update repaint once this texel is due.
        nextAppear = Math.min(nextAppear, appear);
    }

    /** Packs a copy and a texel position into one long. */
    static long spot(int u, int v, int copy) {
        // Twenty bits each for u and v, with the copy above bit 40: copy 2, v 5, u 7 packs as (2
        // << 40) | (5 << 20) | 7. spotX and spotY read the fields back through a 20-bit mask.
        return ((long) copy << 40) | ((long) v << 20) | u;
    }

    /**
     * A small spatter of one to four texels: dragged along the hit direction on a glancing hit,
     * scattered around the spot otherwise, with a short drip for the larger ones.
     */
    void spatter(SkinMasks.Mask mask, Locator locator, int u, int v, int down, float kbX, float kbZ,
            float power, boolean armour, BloodType blood, long now, RandomSource random) {
        // Every stroke field must be set before painting, because paint, drip and tone read these
        // fields rather than taking parameters.
        this.blood = blood;
        lay(mask);
        this.locator = locator;
        this.armour = armour;
        this.now = now;
        this.random = random;

        // A bigger spatter covers more texels.
        int dots = power < 0.03F ? 1 : power < 0.05F ? 2 : power < 0.08F ? 3 : 4;
        float len = Mth.m_14116_(kbX * kbX + kbZ * kbZ);
        boolean drag = len > 0.35F;
        if (len > 0.0001F) {
            kbX /= len;
            kbZ /= len;
        }
        // Some spatters start a little darker.
        float freshness = random.m_188501_() < 0.3F ? 0.86F : 1.0F;
        // The first dot always lands on the struck texel at the stroke time. With power 0.04 one
        // more dot follows, and with 0.08 or above three more follow.
        paint(u, v, now, freshness);
        for (int i = 1; i < dots; i++) {
            // When the hit drags, the rest of the blood runs along its travel, darker at the far
            // end; a head-on spatter fans out on all sides instead.
            if (drag) {
                // Dot i lands i texels along the normalised direction and appears i ticks later;
                // the last one is drawn at 0.92.
                int cu = Math.round(u + kbX * i), cv = Math.round(v + kbZ * i);
                paint(cu, cv, now + i, i == dots - 1 ? 0.92F : freshness);
            } else {
                // Each dot that doesn't drag picks one of the four neighbours at random, so two
                // dots can land on the same texel and merge through addTexel.
                int[] d = (new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } })[random.m_188503_(4)];
                paint(u + d[0], v + d[1], now, 0.92F);
            }
        }
        // A stray blot near the larger spatters.
        if (dots >= 3 && random.m_188501_() < 0.5F) {
            // The offsets run from -2 to 2 on each axis.
            paint(u + random.m_188503_(5) - 2, v + random.m_188503_(5) - 2, now + 1, 0.95F);
        }
        // Larger spatters run down the skin.
        if (dots >= 3 && down != 0) {
            // The drip starts one texel below the spot and runs two to four texels for three dots
            // or three to five for four, ten ticks after the strike.
            drip(u, v + down, down, (dots - 1) + random.m_188503_(3), now + 10);
        }

        // Clearing these ends the stroke; blood, armour and now keep their last values.
        this.mask = null;
        this.locator = null;
        this.random = null;
    }

    /** Paints in the given mask and raises the texel cap to match its resolution. */
    private void lay(SkinMasks.Mask mask) {
        this.mask = mask;
        // The cap only ever rises. A fine of 2 gives 2000 * 4 = 8000, a fine of 3 would give 18000
        // but is held at 8000, and a later coarse mask leaves the cap where it was.
        limit = Math.max(limit, Math.min(MAX_TEXELS * mask.fine() * mask.fine(), 8000));
    }

    /** Lays each strike down in the shape its damage type makes. */
    void wound(SkinMasks.Mask mask, Locator locator, int u, int v, float extent, int down, float force,
            DamageCategory category, boolean exit, float kbX, float kbZ, boolean armour,
            BloodType blood, long now, RandomSource random) {
        this.blood = blood;
        lay(mask);
        this.locator = locator;
        this.armour = armour;
        this.now = now;
        this.random = random;

        // Each damage type leaves its own shape; a fall bruises a little smaller.
        switch (category) {
            // Only the pierce case reads exit, and only the slash reads kbX and kbZ.
            case SHARP -> slash(u, v, extent, down, force, kbX, kbZ);
            case PIERCE -> {
                if (exit) {
                    exitWound(u, v, extent, down, force);
                } else {
                    puncture(u, v, extent, down, force);
                }
            }
            case EXPLOSION -> shrapnel(u, v, extent, down, force);
            case FALL -> bruise(u, v, extent * 0.8F, down, force);
            default -> bruise(u, v, extent, down, force);
        }

        this.mask = null;
        this.locator = null;
        this.random = null;
    }

    /**
     * A cut along the hit direction: a dark line with lighter tips, blood welling up on one side,
     * a highlight near its start, and drips below it when there is a downward direction.
     */
    private void slash(int u, int v, float extent, int down, float force, float kbX, float kbZ) {
        float len = Mth.m_14116_(kbX * kbX + kbZ * kbZ);
        float dx, dz;
        // Without a usable knockback direction, the cut runs horizontally along u.
        if (len < 1.0E-4F) {
            dx = 1.0F;
            dz = 0.0F;
        } else {
            dx = kbX / len;
            dz = kbZ / len;
        }
        // For the half-length, extent 2 gives round(2.5 + r) for a random r below 1, so 3 or 4
        // texels each way, and the result is held between 2 and 5.
        int half = Mth.m_14045_(Math.round(extent + 0.5F + random.m_188501_()), 2, 5);
        // Force 7 or more doubles the dark line with a second row on the side away from the
        // welling blood.
        boolean deep = force >= 7.0F;
        // side points the welling blood down the skin when there is a down direction, and to a
        // random side otherwise.
        int side = down != 0 ? down : (random.m_188499_() ? 1 : -1);
        // The previous texel, so that half-steps rounding to the same texel are painted once.
        int prevU = Integer.MIN_VALUE;
        int prevV = Integer.MIN_VALUE;
        // Walk the cut in half-step increments so no texel can be skipped.
        for (float t = -half; t <= half; t += 0.5F) {
            int cu = Math.round(u + dx * t), cv = Math.round(v + dz * t);
            if (cu == prevU && cv == prevV) {
                continue;
            }
            prevU = cu;
            prevV = cv;
            // Texels appear staggered along the cut, so it opens from end to end.
            long appear = now + (long) ((t + half) * 0.4F);
            // With half 3, t runs from -3 to 3 in 13 samples; the tips are the samples with |t|
            // above 2, and the far end appears (long) (6 * 0.4) = 2 ticks after the near one.
            boolean tip = Math.abs(t) > half - 1.0F;
            paint(cu, cv, appear, tone(tip ? 0.75F : 0.5F));
            if (deep && !tip) {
                paint(cu, cv - side, appear, tone(0.62F));
            }
            // Blood wells up on one side of the line a little later.
            if (random.m_188501_() < 0.75F) {
                paint(cu, cv + side, appear + 3 + random.m_188503_(4),
                        random.m_188501_() < 0.25F ? 0.82F : 1.0F);
            }
            // The middle of a cut smears across a stroke or two rather than staying one line thin.
            if (Math.abs(t) < half * 0.5F && random.m_188501_() < 0.4F) {
                paint(cu, cv + side * 2, appear + 6 + random.m_188503_(5), 0.92F);
            }
        }
        // The highlight sits one texel back from the cut's centre, against the direction, on the
        // welling side.
        brighten(Math.round(u - dx), Math.round(v - dz) + side);
        if (down == 0) {
            return; // no downward direction to drip along
        }
        // Force 8 or more drips three times, force from 4 up to 8 drips twice, and anything less
        // drips once.
        int drips = force >= 8.0F ? 3 : force >= 4.0F ? 2 : 1;
        for (int i = 0; i < drips; i++) {
            // Each drip starts somewhere along the middle 80% of the cut, two texels downward.
            float t = (random.m_188501_() * 2 - 1) * half * 0.8F;
            int lu = Math.round(u + dx * t), lv = Math.round(v + dz * t) + down * 2;
            // Force 5 gives round(4 + 3r), so 4 to 7 texels, always held between 2 and 10.
            int dripLen = Mth.m_14045_(Math.round(2 + force * 0.4F + random.m_188501_() * 3), 2, 10);
            drip(lu, lv, down, dripLen, now + 8);
        }
    }

    /** A tight dark puncture with a lighter ring around it and a drip below. */
    private void puncture(int u, int v, float extent, int down, float force) {
        // The centre is darkest, the four edge neighbours follow a tick later, and then each
        // diagonal is added at even odds at full brightness.
        paint(u, v, now, tone(0.4F));
        for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
            paint(u + d[0], v + d[1], now + 1, tone(0.78F));
        }
        for (int[] d : new int[][] { { 1, 1 }, { -1, 1 }, { 1, -1 }, { -1, -1 } }) {
            if (random.m_188501_() < 0.5F) {
                paint(u + d[0], v + d[1], now + 2, 1.0F);
            }
        }
        // Wider punctures add a sparse ring at radius 2 and start their drip three texels down
        // instead of two.
        if (extent >= 2.2F) {
            ring(u, v, 2.0F, 0.4F, now + 3);
        }
        if (down != 0) {
            int len = Mth.m_14045_(Math.round(4 + force * 0.4F + random.m_188501_() * 3), 4, 11);
            drip(u, v + down * (extent >= 2.2F ? 3 : 2), down, len, now + 5);
        }
    }

    /** An exit wound: a ragged hole, dark in the middle and lighter outward, with flecks around it. */
    private void exitWound(int u, int v, float extent, int down, float force) {
        // Extent 2 gives radius 2.9 and span ceil(4.4) = 5, so an 11 by 11 square is tested; the
        // span leaves room for the random wobble of up to 0.8 that pulls farther texels inside.
        float radius = extent * 1.2F + 0.5F;
        int span = (int) Math.ceil(radius + 1.5F);
        for (int dv = -span; dv <= span; dv++) {
            for (int du = -span; du <= span; du++) {
                // Wobbling the radius gives the hole a ragged edge instead of drawing a compass.
                float d = Mth.m_14116_(du * du + dv * dv) + (random.m_188501_() - 0.5F) * 1.6F;
                if (d > radius) {
                    continue;
                }
                // The torn plug is near black; bruised flesh around it, and a lighter rim.
                float shade = d < 1.1F ? 0.42F : (d < radius * 0.6F ? 0.7F
                        : random.m_188501_() < 0.3F ? 0.85F : 1.0F);
                // Texels appear two ticks per texel of distance, so the hole spreads outward.
                paint(u + du, v + dv, now + (long) (d * 2), tone(shade));
            }
        }
        flecks(u, v, radius, 4 + random.m_188503_(3));
        if (down == 0) {
            return;
        }
        // An exit wound runs with two drips.
        int drips = 2;
        for (int i = 0; i < drips; i++) {
            int lu = u + random.m_188503_(3) - 1;
            // Both drips start just below the hole's edge, within one texel either side of its
            // centre column.
            int lv = v + down * (int) Math.ceil(radius);
            int len = Mth.m_14045_(Math.round(3 + force * 0.4F + random.m_188501_() * 3), 3, 10);
            drip(lu, lv, down, len, now + 6);
        }
    }

    /**
     * A blunt blow: a ragged round patch of darker texels with some dropped, a few flecks, and a
     * short drip only when the blow was hard.
     */
    private void bruise(int u, int v, float extent, int down, float force) {
        // Extent 1 gives radius 1.15 and span ceil(2.35) = 3, so a 7 by 7 square is tested.
        float r = extent * 1.15F;
        int span = (int) Math.ceil(r + 1.2F);
        for (int dv = -span; dv <= span; dv++) {
            for (int du = -span; du <= span; du++) {
                float d = Mth.m_14116_(du * du + dv * dv) + (random.m_188501_() - 0.5F) * 1.2F;
                if (d > r) {
                    continue;
                }
                // A quarter of the candidate texels are skipped at random, which leaves the patch
                // speckled.
                if (random.m_188501_() < 0.25F) {
                    continue;
                }
                // Mostly mid tones, with a few darker and a few lighter texels.
                float roll = random.m_188501_();
                float shade = roll < 0.1F ? 0.58F : (roll < 0.75F ? 0.72F : 0.86F);
                // Texels appear outward from the centre.
                paint(u + du, v + dv, now + (long) (d * 4) + random.m_188503_(3), tone(shade));
            }
        }
        // Zero or one fleck.
        flecks(u, v, r, random.m_188503_(2));
        // Only a hard blow drips.
        if (force >= 6.0F && down != 0) {
            drip(u, v + down * (int) Math.ceil(r * 0.7F), down, 2 + random.m_188503_(3), now + 8);
        }
    }

    /**
     * Fragments: a cluster of small dark blots with lighter rims scattered around the blast's
     * centre; the first two each get a drip.
     */
    private void shrapnel(int u, int v, float extent, int down, float force) {
        // Force 9 gives 3 + 3 = 6 pieces, force 15 would give 8 and is held at 7, and weak hits
        // give 3.
        int shards = Mth.m_14045_(3 + (int) (force / 3), 3, 7);
        float spread = extent * 2.5F + 2.0F;
        for (int i = 0; i < shards; i++) {
            float angle = random.m_188501_() * 6.2831855F;
            // sqrt spreads the pieces evenly over the disc rather than crowding the centre
            float d = i == 0 ? 0.0F : spread * Mth.m_14116_(random.m_188501_());
            int su = u + Math.round(Mth.m_14089_(angle) * d), sv = v + Math.round(Mth.m_14031_(angle) * d);
            long appear = now + random.m_188503_(3);
            paint(su, sv, appear, tone(0.5F));
            for (int[] x : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                if (random.m_188501_() < 0.7F) {
                    paint(su + x[0], sv + x[1], appear + 1,
                            random.m_188501_() < 0.3F ? 0.82F : 1.0F);
                }
            }
            if (i < 2 && down != 0) {
                drip(su, sv + down * 2, down, 2 + random.m_188503_(4), appear + 6);
            }
        }
        // Three flecks fall just outside the whole spread.
        flecks(u, v, spread, 3);
    }

    /** A sparse ring of bright texels at the given radius. */
    private void ring(int u, int v, float radius, float chance, long appear) {
        // Only texels within half a texel of the radius qualify, each taken with the given chance.
        int span = (int) Math.ceil(radius);
        for (int dv = -span; dv <= span; dv++) {
            for (int du = -span; du <= span; du++) {
                float d = Mth.m_14116_(du * du + dv * dv);
                if (d > radius - 0.5F && d <= radius + 0.5F && random.m_188501_() < chance) {
                    paint(u + du, v + dv, appear, 1.0F);
                }
            }
        }
    }

    /** Lone droplets thrown off a wound, scattered just beyond the given radius. */
    private void flecks(int u, int v, float radius, int count) {
        for (int i = 0; i < count; i++) {
            float angle = random.m_188501_() * 6.2831855F;
            // The distance is 1.2 to 2.8 texels beyond the radius, so flecks land just clear of
            // the wound's edge.
            float d = radius + 1.2F + random.m_188501_() * 1.6F;
            paint(u + Math.round(Mth.m_14089_(angle) * d), v + Math.round(Mth.m_14031_(angle) * d),
                    now + 1, 0.9F);
        }
    }

    /**
     * Paints blood running from {@code (u, v)}, one texel per step along {@code down}, with a slim
     * chance at each step to shift sideways. The run stops where the next texel cannot take a drip.
     * Suppressed by config and for blood that does not flow.
     */
    private void drip(int u, int v, int down, int length, long appear) {
        // Both checks apply to every drip, whichever wound shape asked for it.
        if (!CruorClientConfig.WOUND_DRIPS.get() || !blood.flows()) {
            return;
        }
        for (int i = 0; i < length; i++) {
            // Each step asks the locator in drip mode and tests the mask, so a run ends at the
            // first texel that can't take it rather than skipping over it.
            long spot = dripSpot(u, v);
            if (spot < 0) {
                return; // nowhere left to run
            }
            boolean tip = i == length - 1;
            // The last texel is darker, at 0.7. Drip texels go through add, so with a fine mask
            // every solid texel beneath each step is filled.
            add(spotX(spot), spotY(spot), spotCopy(spot), appear, tip ? 0.7F : 0.92F, now);
            // Each step appears 4 to 7 ticks after the last, so the run creeps downward over time.
            appear += 4 + random.m_188503_(4);
            v += down;
            // Now and then the drip shifts a texel sideways and keeps the new course.
            if (random.m_188501_() < 0.12F) {
                int sway = random.m_188499_() ? 1 : -1;
                // A sideways shift happens only if the neighbouring column can take the drip;
                // otherwise the drip keeps straight.
                if (dripSpot(u + sway, v) >= 0) {
                    u += sway;
                }
            }
        }
    }

    /** The spot a drip at {@code (u, v)} lands on, or -1 when it falls outside the texture or the mask. */
    private long dripSpot(int u, int v) {
        // Unlike paintable, this asks the locator with the drip flag set, then applies the same
        // bounds and mask test.
        long spot = locator.locate(u, v, true);
        if (spot < 0) {
            return -1;
        }
        int x = spotX(spot), y = spotY(spot);
        // x and y can't be negative after the 20-bit masks, so only the upper bounds are tested.
        return x >= width || y >= height || !mask.solid(x, y) ? -1 : spot;
    }

    /** Strokes over armour are kept light. */
    private float tone(float shade) {
        // For example, a puncture centre at 0.4 is drawn at 0.86 over armour, while shades already
        // above 0.86 pass through.
        return armour ? Math.max(shade, 0.86F) : shade;
    }

    /** Paints one texel if the locator and the mask accept it. */
    private void paint(int u, int v, long appear, float shade) {
        // Passes the stroke time as the texel's birth, so drying counts from the stroke, not from
        // when the texel appears.
        long spot = paintable(u, v);
        if (spot >= 0) {
            add(spotX(spot), spotY(spot), spotCopy(spot), appear, shade, now);
        }
    }

    /** Marks the texels under one base texel as a highlight that fades back to plain blood as it dries. */
    private void brighten(int u, int v) {
        // With a plain mask, the loop below runs once, for the texel itself.
        long spot = paintable(u, v);
        if (spot < 0) {
            return;
        }
        int x = spotX(spot), y = spotY(spot), copy = spotCopy(spot);
        // Light every solid fine texel beneath this base texel.
        int fine = mask.fine();
        for (int fy = 0; fy < fine; fy++) {
            for (int fx = 0; fx < fine; fx++) {
                int hx = x * fine + fx, hy = y * fine + fy;
                if (fine > 1 && !mask.base().solid(hx, hy)) {
                    continue;
                }
                // An existing texel has its shade set to 1.3 even if a darker stroke had set it
                // lower; a missing one is added, appearing four ticks after the stroke.
                int at = find((copy * height + hy) * width + hx);
                if (at >= 0) {
                    shade[at] = 1.3F;
                } else {
                    addTexel(hx, hy, copy, now + 4, 1.3F, now);
                }
            }
        }
    }

    /** An in-range, mask-solid spot the current strike may paint, else -1. */
    private long paintable(int u, int v) {
        long spot = locator.locate(u, v, false);
        if (spot < 0) {
            return -1;
        }
        int x = spotX(spot), y = spotY(spot);
        return x >= width || y >= height || !mask.solid(x, y) ? -1 : spot;
    }

    private static int spotX(long spot) {
        return (int) (spot & 0xfffffL);
    }

    private static int spotY(long spot) {
        return (int) ((spot >> 20) & 0xfffffL);
    }

    private int spotCopy(long spot) {
        // Copies beyond the stack are folded onto the last copy instead of being dropped.
        return Math.min((int) (spot >> 40), copies - 1);
    }

    private int find(int key) {
        // A linear scan over all tracked texels, so each repeat hit costs up to count comparisons.
        for (int i = 0; i < count; i++) {
            if (index[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Repaints the texture as far as its blood has appeared and dried. {@code fade} hides wounds
     * from the newest back: at 0 every texel shows, at 1 none does.
     */
    void update(long now, long dryTicks, float fade) {
        // Repaint only when a texel is due to appear, the fade reveals a different number of
        // texels, or blood is still drying and the repaint interval has passed.
        int shown = (int) (count * (1.0F - Mth.m_14036_(fade, 0.0F, 1.0F)));
        // && binds tighter than ||, so the drying clause needs both 40 ticks since the last paint
        // and some blood still drying. The first call is always due because painted starts at
        // Long.MIN_VALUE. shown counts from the oldest: with 100 texels and fade 0.25, indices 0
        // to 74 are drawn and the 25 newest stay hidden.
        boolean due = painted == Long.MIN_VALUE || now >= nextAppear || shown != lastShown
                || now - painted >= DRY_REPAINT && now < dryUntil;
        if (!due) {
            return;
        }
        // painted and lastShown are updated even when the image is missing, so that case waits for
        // the next trigger.
        painted = now;
        lastShown = shown;
        NativeImage image = texture.m_117991_();
        if (image == null) {
            return;
        }
        long perf = Perf.start();
        if (covered[2] > covered[0]) {
            // Clears the last pass's rectangle to zero before redrawing, which also removes texels
            // that fade now hides.
            image.m_84997_(covered[0], covered[1], covered[2] - covered[0], covered[3] - covered[1], 0);
        }
        // The bounds start inverted so the first drawn texel sets them; maxU and maxV are
        // exclusive.
        int minU = Integer.MAX_VALUE, minV = Integer.MAX_VALUE, maxU = 0, maxV = 0;
        long gloss = shown; // the reveal depth is part of the fingerprint
        dryUntil = 0;
        // Recomputed from the waiting texels; only texels within shown contribute.
        nextAppear = Long.MAX_VALUE;
        // Texels not painted this pass have no gloss.
        Arrays.fill(dryness, 0, count, -1.0F);
        for (int i = 0; i < shown; i++) {
            if (appear[i] > now) {
                nextAppear = Math.min(nextAppear, appear[i]);
                continue;
            }
            // seep is the share of dryTicks since the texel was painted, and the 0.6 power makes
            // early drying fast: seep 0.5 gives about 0.66, which quantises to round(0.66 * 11) =
            // 7 and is stored as 7/11.
            float seep = Mth.m_14036_((now - born[i]) / (float) dryTicks, 0.0f, 1.0f);
            float dry = (float) Math.pow(seep, 0.6);
            // Dryness is quantised to the gloss steps.
            dryness[i] = Math.round(dry * (GLOSS_STEPS - 1)) / (float) (GLOSS_STEPS - 1);
            // The fingerprint folds in each drawn texel's key and step in order, so it changes
            // when a texel appears, moves a step drier or is hidden.
            gloss = gloss * 31 + index[i] * (long) GLOSS_STEPS + Math.round(dry * (GLOSS_STEPS - 1));
            int u = index[i] % width, v = index[i] / width;
            minU = Math.min(minU, u);
            minV = Math.min(minV, v);
            maxU = Math.max(maxU, u + 1);
            maxV = Math.max(maxV, v + 1);
            // dryUntil ends as the latest finish among drawn texels, and periodic repaints stop
            // once that time has passed.
            dryUntil = Math.max(dryUntil, born[i] + dryTicks);
            int rgb = lerp(fresh[i], dried[i], dry);
            // Highlights fade to plain blood as they dry.
            float shade = this.shade[i] > 1.0F ? Mth.m_14179_(dry, this.shade[i], 1.0F) : this.shade[i];
            // Channels are clamped, so 200 * 1.3 = 260 becomes 255.
            int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
            int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
            int b = Math.min(255, (int) ((rgb & 0xFF) * shade));
            // Alpha 255: wounds are opaque blood rather than blended overlay.
            image.m_84988_(index[i] % width, index[i] / width, 0xFF000000 | (b << 16) | (g << 8) | r);
        }
        // With no texel drawn the bounds stay inverted, and they are reset to an empty rectangle
        // at the origin.
        if (maxU <= minU) {
            minU = minV = maxU = maxV = 0;
        }
        // Report what changed this pass, the union of the old and new covered areas, and after the
        // first full upload send only that region.
        boolean was = covered[2] > covered[0];
        boolean is = maxU > minU;
        // changed is the union of the old and new bounds: old (0,0,10,10) and new (5,5,20,20) give
        // (0,0,20,20). With no new pixels it is the old rectangle, and with no old ones it is the
        // new.
        changed[0] = !was ? minU : (!is ? covered[0] : Math.min(minU, covered[0]));
        changed[1] = !was ? minV : (!is ? covered[1] : Math.min(minV, covered[1]));
        changed[2] = !was ? maxU : (!is ? covered[2] : Math.max(maxU, covered[2]));
        changed[3] = !was ? maxV : (!is ? covered[3] : Math.max(maxV, covered[3]));
        covered[0] = minU;
        covered[1] = minV;
        covered[2] = maxU;
        covered[3] = maxV;
        this.gloss = gloss;
        // The first upload sends the whole image; later ones bind the texture and send just the
        // changed rectangle at its own position.
        if (!uploaded) {
            texture.m_117985_();
            uploaded = true;
        } else if (changed[2] > changed[0]) {
            texture.m_117966_();
            image.m_85003_(0, changed[0], changed[1], changed[0], changed[1],
                    changed[2] - changed[0], changed[3] - changed[1], false, false);
        }
        // Called after every repaint, with gloss already stored, so the filler reports the new
        // fingerprint.
        texture.refreshSpecular();
        version++;
        Perf.end(Perf.WOUND_PAINT, perf);
    }

    /** The filler that bakes the gloss map from each texel's dryness. */
    SpecularMaps.Filler specular() {
        // The filler reads this skin's fields live: gloss for state, and the covered array itself,
        // not a copy, for region.
        return new SpecularMaps.Filler() {
            @Override public void fill(NativeImage pixels, NativeImage specular) {
                bakeSpecular(specular);
            }
            @Override public long state() {
                return gloss;
            }
            @Override public int[] region() {
                return covered;
            }
        };
    }

    /** Writes each painted texel's dryness into the gloss map. */
    void bakeSpecular(NativeImage out) {
        // Texels left at -1 by the last update, because they were hidden or not yet shown, are not
        // written.
        for (int i = 0; i < count; i++) {
            if (dryness[i] >= 0) {
                out.m_84988_(index[i] % width, index[i] / width, SpecularMaps.texel(dryness[i]));
            }
        }
    }

    /** Composites the base skin with the wound pixels, within {@code region} when one is given. */
    void bake(NativeImage base, NativeImage out, int[] region) {
        // The wound image may be absent, in which case the skin is copied unchanged.
        NativeImage image = texture.m_117991_();
        int minX, minY, maxX, maxY;
        // Without a region the whole stacked texture is baked; a given region is clipped to it.
        if (region == null) {
            minX = minY = 0;
            maxX = width;
            maxY = height * copies;
        } else {
            minX = Math.max(0, region[0]);
            minY = Math.max(0, region[1]);
            maxX = Math.min(width, region[2]);
            maxY = Math.min(height * copies, region[3]);
        }
        for (int v = minY; v < maxY; v++) {
            for (int u = minX; u < maxX; u++) {
                // Wounds span the stacked copies, skin does not: every copy reads the same skin.
                int skin = base.m_84985_(u, v % height);
                // Where the skin is transparent the wound is ignored, so blood never covers holes
                // in the skin.
                int wound = image != null && (skin >>> 24) != 0 ? image.m_84985_(u, v) : 0;
                if (wound >>> 24 == 0) {
                    out.m_84988_(u, v, skin);
                    continue;
                }
                // The wound's alpha is coverage, not opacity: keep the skin's, swap the colours in.
                out.m_84988_(u, v, (skin & 0xFF000000) | (wound & 0xFFFFFF));
            }
        }
    }

    /**
     * Releases the texture that the constructor registered under location.
     */
    void close() {
        Minecraft.m_91087_().m_91097_().m_118513_(location);
    }

    /**
     * t = 0 gives the fresh colour and t = 1 the dried one, each channel blended and truncated;
     * the result has no alpha, which update adds.
     */
    private static int lerp(int fresh, int dried, float t) {
        int r = (int) Mth.m_14179_(t, (fresh >> 16) & 0xFF, (dried >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (fresh >> 8) & 0xFF, (dried >> 8) & 0xFF);
        int b = (int) Mth.m_14179_(t, fresh & 0xFF, dried & 0xFF);
        return (r << 16) | (g << 8) | b;
    }
}
