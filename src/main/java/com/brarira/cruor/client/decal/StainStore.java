/*
 * Keeps client-side blood stains grouped by 16-block section, meshes each section's living stains
 * into one vertex buffer, and draws those buffers each frame. Stains enter through add or load,
 * which also evicts the oldest stains once the configured maximum is passed. The periodic slowTick
 * expires and washes stains and raises each section's refresh tick. Block changes mark sections
 * dirty and trim the support under stains. render spends a small per-frame budget rebuilding dirty
 * or due sections, then draws every loaded, visible section. One shared BufferBuilder serves every
 * rebuild, so rebuilds must run one at a time on the render thread.
 */
package com.brarira.cruor.client.decal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.CruorShaders;
import com.brarira.cruor.client.ShaderPacks;
import com.brarira.cruor.client.dev.Perf;
import com.brarira.cruor.client.sim.VoxelCollider;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side store of blood stains. Stains are grouped by 16-block section;
 * each section meshes its stains into one vertex buffer through
 * {@link StainMesher}, rebuilt when the section is marked dirty or when a
 * scheduled refresh (drying, wetness, fading, spreading) comes due.
 */
public final class StainStore {

    /** Receives the part of a stain's surface lost to a block change, as a
     *  range in the stain's own plane. */
    public interface Loss {
        /**
         * minS/maxS and minT/maxT are already cut down to both the changed block's unit cell and
         * the stain's clip rectangle, so the range never reaches past either.
         */
        void lost(Stain stain, double minS, double maxS, double minT, double maxT);
    }

    /** Section rebuilds allowed per rendered frame. */
    private static final int REBUILDS_PER_FRAME = 6;
    /** Refresh interval in ticks while a stain is still drying. */
    private static final int DRY_REFRESH = 100;
    /** Refresh interval in ticks while a stain is wet or fading in. */
    private static final int WET_REFRESH = 20;
    /** Refresh interval in ticks while a stain fades out or is being washed. */
    private static final int FADE_REFRESH = 20;
    /** Share of the lifetime spent fading out. */
    private static final float FADE_SHARE = 0.15F;
    /** Share of a shortened (footprint) lifetime spent fading out. */
    private static final float PRINT_FADE_SHARE = 0.34F;
    /** Refresh interval in ticks while a shortened-lifetime stain fades out. */
    private static final int PRINT_FADE_REFRESH = 5;
    /** Refresh interval in ticks while a stain spreads under a shader pack. */
    private static final int SPREAD_REFRESH = 2;

    /** One 16-block section: its stains and the vertex buffer built from them. */
    private static final class Section {
        /**
         * The packed section key that holds the stain's section, used both as the map key and to
         * recover the origin and chunk for loading checks.
         */
        final long key;
        /** The section's minimum corner. */
        final int originX, originY, originZ;
        /**
         * Can still hold dead stains; they are only removed when the section is rebuilt.
         */
        final List<Stain> stains = new ArrayList<>();
        VertexBuffer buffer;
        /**
         * False when the last rebuild emitted no vertices; such a section is skipped in render
         * even though its buffer may exist.
         */
        boolean hasGeometry;
        /**
         * Starts true so a new section is meshed the first time it is visible.
         */
        boolean dirty = true;
        /** Tick at which the geometry is rebuilt even if not dirty. */
        long refreshAt = Long.MAX_VALUE;
        /** Tick the buffer was last built at. */
        long builtAt;

        /**
         * The origin fields are derived once from the key so render and rebuild need no per-frame
         * unpacking.
         */
        Section(long key) {
            this.key = key;
            this.originX = SectionPos.m_123223_(SectionPos.m_123213_(key));
            this.originY = SectionPos.m_123223_(SectionPos.m_123225_(key));
            this.originZ = SectionPos.m_123223_(SectionPos.m_123230_(key));
        }
    }

    /**
     * Sections are created on demand by add and only dropped in render after a rebuild leaves them
     * empty, or by clear.
     */
    private final Long2ObjectMap<Section> sections = new Long2ObjectOpenHashMap<>();
    /**
     * Every added stain in insertion order, oldest first; it drives eviction and slowTick, and may
     * hold dead stains until slowTick or eviction removes them.
     */
    private final ArrayDeque<Stain> order = new ArrayDeque<>();
    /**
     * Shared by every rebuild, so only one section can be meshed at a time.
     */
    private final BufferBuilder builder = new BufferBuilder(64 * 1024);
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    /**
     * Count of stains not yet marked dead; kill and the unsupported branch of rebuild are the only
     * places that lower it.
     */
    private int live;
    /** Whether the sections were last meshed for a shader pack; a change
     *  marks every section dirty. */
    private boolean builtForPack;
    /** Birth tick of the newest regular floor splat; lets {@link #wetSplat}
     *  skip the search when none is recent. */
    private long lastFloorSplat = Long.MIN_VALUE / 2;
    // render statistics, reported once per slowTick
    private int rebuildCount, frames;
    private long rebuildNanos, renderNanos;
    private int lastRebuilds;
    private float lastRebuildMs, lastRenderMs;

    /** Adds a stain and evicts the oldest stains beyond the configured maximum. */
    public void add(Stain stain) {
        // The stain's own section field picks the bucket; a new Section is made when none exists
        // yet.
        Section section = sections.computeIfAbsent(stain.section, Section::new);
        section.stains.add(stain);
        section.dirty = true;
        order.addLast(stain);
        live++;
        // A regular floor splat that is not a footprint.
        if (stain.face == Direction.UP && stain.kind == Stain.SPLAT && !stain.print)
            lastFloorSplat = Math.max(lastFloorSplat, stain.born);
        // Eviction polls from the oldest end; an entry that is already dead is popped without
        // lowering live, so the loop continues until enough live stains are killed or the order is
        // empty.
        int max = CruorClientConfig.MAX_STAINS.get();
        while (live > max && !order.isEmpty()) kill(order.pollFirst());
    }

    /** Marks a stain dead and its section dirty; the stain is dropped from its
     *  section on the next rebuild and from the order on the next slow tick. */
    private void kill(Stain stain) {
        // Guards against double counting when a stain is killed both by eviction and by expiry.
        if (stain.dead) return;
        stain.dead = true;
        live--;
        Section sec = sections.get(stain.section);
        if (sec != null) sec.dirty = true;
    }

    public int count() {
        return live;
    }

    /**
     * The figures come from the last slowTick, not the current frame.
     */
    public String stats() {
        return String.format("%d stains in %d sections, %d rebuilds/s (%.2f ms), draw %.3f ms/frame",
                live, sections.size(), lastRebuilds, lastRebuildMs, lastRenderMs);
    }

    /**
     * Finds the largest regular floor splat near the given position, at about
     * the same height, still within its wet window, not mostly washed and at
     * least {@code minArea} large. Returns null if there is none.
     */
    public Stain wetSplat(double x, double y, double z, double reach, float minArea, long now, long wetTicks) {
        // No recent floor splat means no candidate can exist.
        if (now - lastFloorSplat > wetTicks * 2) return null;
        // Among stains of equal area the first one met wins, because a candidate must be strictly
        // larger than the current best.
        Stain best = null;
        long lastKey = Long.MIN_VALUE;
        // Checks the sections under the four corners of the square of side 2·reach around (x, z)
        // at height y, so a splat just across a section edge is found.
        for (int c = 0; c < 4; c++) {
            long k = SectionPos.m_123209_(
                SectionPos.m_235865_(x + ((c & 1) == 0 ? -reach : reach)),
                SectionPos.m_235865_(y),
                SectionPos.m_235865_(z + ((c & 2) == 0 ? -reach : reach)));
            // Only a repeat of the previous corner's key is skipped; a section met twice is
            // scanned again but cannot change the result, since ties never replace the best.
            if (k == lastKey) continue;
            lastKey = k;
            Section section = sections.get(k);
            if (section == null) continue;
            for (Stain s : section.stains) {
                if (s.face != Direction.UP || s.kind != Stain.SPLAT || s.print || s.dead) continue;
                if (s.wash > 0.5F) continue;
                if (Math.abs(s.y - y) > 0.2) continue;
                // The wet window scales with the surface's wetness.
                if (now - s.born > wetTicks * Math.max(0.5F, s.surface.wet())) continue;
                float a = s.area();
                if (a < minArea) continue;
                if (best != null && a <= best.area()) continue;
                // The stain's extents are widened by reach, so a splat counts when the query point
                // lies within reach of its footprint on both horizontal axes.
                if (Math.abs(s.x - x) < s.extentS() + reach && Math.abs(s.z - z) < s.extentT() + reach)
                    best = s;
            }
        }
        return best;
    }

    /** Marks the stain's section for a rebuild. */
    public void touch(Stain stain) {
        Section section = sections.get(stain.section);
        if (section != null) section.dirty = true;
    }

    /**
     * A block changed: marks the sections around it dirty and, if its
     * collision shape changed, updates which blocks the nearby stains have
     * lost as support, reporting newly lost parts to {@code loss}.
     */
    public void blockChanged(Level level, VoxelCollider collider, BlockPos pos, BlockState oldState,
            BlockState newState, Loss loss) {
        // With no stains at all there is nothing to dirty or trim.
        if (sections.isEmpty()) return;
        // Sections within two blocks of the change along every axis.
        List<Section> near = new ArrayList<>(8);
        // Probes the eight corners of a 4-block cube centred on the block; since sections are 16
        // wide, this finds every section within two blocks, and the contains check keeps each only
        // once.
        for (int dx = -2; dx <= 2; dx += 4) for (int dy = -2; dy <= 2; dy += 4) for (int dz = -2; dz <= 2; dz += 4) {
            Section t = sections.get(SectionPos.m_123209_(
                SectionPos.m_123171_(pos.m_123341_() + dx), SectionPos.m_123171_(pos.m_123342_() + dy),
                SectionPos.m_123171_(pos.m_123343_() + dz)));
            if (t != null && !near.contains(t)) { t.dirty = true; near.add(t); }
        }
        if (near.isEmpty()) return;
        // An unchanged collision shape cannot move any supporting face.
        double[] before = collider.boxes(level, pos, oldState);
        double[] after = collider.boxes(level, pos, newState);
        // Comparing the box arrays lets purely visual changes stop after the sections are marked
        // dirty.
        if (Arrays.equals(before, after)) return;
        boolean full = collider.isFullCube(level, pos, newState);
        // The packed position of the changed block, used to record this block as lost support for
        // a stain.
        long cell = pos.m_121878_();
        for (Section section : near) {
            for (Stain s : section.stains) {
                if (s.dead) continue;
                // A positive face direction means the stain faces along its axis, so the
                // supporting block lies on the negative side of the stain's plane.
                Direction.Axis axis = s.face.m_122434_();
                boolean outward = s.face.m_122421_() == Direction.AxisDirection.POSITIVE;
                double plane = s.n();
                // The block the stain lies on.
                int under = Mth.m_14107_(outward ? plane - 1e-3 : plane + 1e-3);
                // The changed block's coordinate along the stain's normal axis, compared with
                // under and its neighbour.
                int n = pos.m_123304_(axis);
                // ps and pt are the block's coordinates in the stain's own plane: for X faces they
                // are z and y, for Y faces x and z, for Z faces x and y.
                int ps = axis == Direction.Axis.X ? pos.m_123343_() : pos.m_123341_();
                int pt = axis == Direction.Axis.Y ? pos.m_123343_() : pos.m_123342_();
                // Stains whose clipped footprint does not reach this block's unit cell in their
                // plane are left alone.
                if (!overlaps(s, ps, pt)) continue;
                // Loss is reported only when the old shape had a face on the stain's plane and the
                // new one has none, and only once per block thanks to the lost(cell) check.
                if (under == n) {
                    // The face under the stain was removed: report the part over this block.
                    if (hasFace(before, axis, outward, n, plane) && !hasFace(after, axis, outward, n, plane)
                        && !s.lost(cell)) {
                        s.lose(cell);
                        loss.lost(s, Math.max(ps, s.clipMinS), Math.min(ps + 1, s.clipMaxS),
                            Math.max(pt, s.clipMinT), Math.min(pt + 1, s.clipMaxT));
                    }
                } else if (full && under + (outward ? 1 : -1) == n && Math.abs(plane - (outward ? n : n + 1)) < 1e-3) {
                    // A full block placed directly in front of the stain, flush with its plane,
                    // hides it; the lost cell is the supporting block in line with the new one,
                    // not the new block itself.
                    long k = switch (axis) {
                        case X -> BlockPos.m_121882_(under, pos.m_123342_(), pos.m_123343_());
                        case Y -> BlockPos.m_121882_(pos.m_123341_(), under, pos.m_123343_());
                        case Z -> BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), under);
                    };
                    // A full block now covers the stain's face.
                    s.lose(k);
                }
            }
        }
    }

    /**
     * Intersects the stain's extent around its centre with its clip rectangle, then tests that
     * overlap against the unit cell at (ps, pt).
     */
    private static boolean overlaps(Stain s, int ps, int pt) {
        double s0 = Math.max(s.s() - s.extentS(), s.clipMinS), s1 = Math.min(s.s() + s.extentS(), s.clipMaxS);
        double t0 = Math.max(s.t() - s.extentT(), s.clipMinT), t1 = Math.min(s.t() + s.extentT(), s.clipMaxT);
        return s1 > ps && s0 < ps + 1 && t1 > pt && t0 < pt + 1;
    }

    /** Whether one of the block's boxes has a face on the given plane. */
    private static boolean hasFace(double[] b, Direction.Axis axis, boolean outward, int n, double plane) {
        // Boxes come in groups of six, read here as three minimum coordinates followed by three
        // maximums relative to the block, so the axis ordinal selects the right pair.
        int a = axis.ordinal();
        for (int i = 0; i < b.length; i += 6) {
            // Outward faces sit on a box's maximum, inward faces on its minimum; the 3e-3
            // tolerance absorbs rounding in stored stain positions.
            double surface = n + (outward ? b[i + 3 + a] : b[i + a]);
            if (Math.abs(surface - plane) < 3e-3) return true;
        }
        return false;
    }

    /** Publishes the render statistics, expires old stains and washes stains
     *  in water or rain. */
    public void slowTick(Level level, long now) {
        // Moves the counters gathered since the last call into the published fields and zeroes
        // them, so stats reports one interval's totals.
        lastRebuilds = rebuildCount;
        lastRebuildMs = rebuildNanos / 1e6f;
        lastRenderMs = frames == 0 ? 0 : renderNanos / 1e6f / frames;
        frames = rebuildCount = 0;
        renderNanos = rebuildNanos = 0;
        // The config value is multiplied by 20 to get ticks, so it is read as seconds.
        long life = CruorClientConfig.STAIN_LIFETIME.get() * 20L;
        boolean raining = level.m_46471_();
        Iterator<Stain> it = order.iterator();
        while (it.hasNext()) {
            Stain s = it.next();
            if (s.dead) { it.remove(); continue; }
            float wash0 = s.wash;
            // Expiry uses the per-stain lifetime, so footprints can expire before regular stains.
            if (now - s.born > lifetime(s, life)) { kill(s); it.remove(); continue; }
            // The probe sits 0.01 blocks in front of the face, in the cell the stain faces rather
            // than the block it lies on.
            probe.m_122178_(Mth.m_14107_(s.x + s.face.m_122429_() * 0.01),
                Mth.m_14107_(s.y + s.face.m_122430_() * 0.01),
                Mth.m_14107_(s.z + s.face.m_122431_() * 0.01));
            // Submerged stains wash fast; rain washes exposed ones slowly.
            if (!level.m_6425_(probe).m_76178_()) {
                // Fluid in that cell adds a quarter per slow tick, so a submerged stain is gone
                // after four slow ticks.
                s.wash += 0.25F;
            } else if (raining && s.face != Direction.DOWN && level.m_46758_(probe)) {
                // Rain needs the probe cell to pass the level check; floors take 25 slow ticks and
                // walls 50 to wash away, and ceilings (DOWN faces) never wash in rain.
                s.wash += s.face == Direction.UP ? 0.04F : 0.02F;
            }
            if (s.wash >= 1) { kill(s); it.remove(); continue; }
            // A change in wash moves the section's refresh to now, so the next render rebuilds it
            // with the lower opacity if budget and visibility allow.
            if (s.wash != wash0) {
                Section sec = sections.get(s.section);
                if (sec != null) sec.refreshAt = Math.min(sec.refreshAt, now);
            }
        }
    }

    public void render(PoseStack poseStack, Matrix4f projection, Vec3 cam, Frustum frustum,
                       Level level, VoxelCollider collider, long now, float partialTicks) {
        // No sprite set means nothing can be textured, so the frame is skipped before any state
        // changes.
        if (sections.isEmpty()) return;
        StainSprites.Set set = StainSprites.current();
        if (set == null) return;
        long frameStart = System.nanoTime();
        frames++;
        double range = CruorClientConfig.RENDER_DISTANCE.get();
        double cutoff = range * range;
        // Ticks including partial ticks, so BuiltAgo can advance smoothly between rebuilds.
        float time = (now + partialTicks);
        // At most this many sections are remeshed per frame; others stay dirty and keep drawing
        // their old buffer until a later frame has budget.
        int budget = REBUILDS_PER_FRAME;
        // Switching between shader pack and vanilla pipeline needs a remesh.
        boolean packOn = ShaderPacks.active();
        if (packOn != builtForPack) {
            builtForPack = packOn;
            for (Section sec : sections.values()) sec.dirty = true;
        }
        ShaderInstance shader = CruorShaders.stain();
        // The vanilla pipeline cannot draw without the stain shader, while the pack path does not
        // use it.
        if (shader == null && !packOn) return;
        RenderType packType = null;
        // Recorded so the finally block only turns depth testing back off if it was off before.
        boolean depthWasOn = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        if (packOn) {
            packType = ShaderPacks.begin(set.flat());
        } else {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enablePolygonOffset();
            // Negative polygon offset pulls the decals toward the camera so they win depth ties
            // against the block faces under them.
            RenderSystem.polygonOffset(-1.0F, -10.0F);
            RenderSystem.setShaderTexture(0, set.texture);
            Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
            shader.m_173356_("Spread").m_5985_(set.spread);
            shader.m_173356_("Soft").m_5985_(set.pixel ? 0.0F : 1.0F);
            CruorShaders.light(shader);
        }
        StainMesher.mode(packOn, set);
        try {
        // An explicit iterator is used so emptied sections can be removed mid-loop.
        for (var it = sections.values().iterator(); it.hasNext(); ) {
            Section sec = it.next();
            double dx = sec.originX + 8 - cam.f_82479_, dy = sec.originY + 8 - cam.f_82480_, dz = sec.originZ + 8 - cam.f_82481_;
            // Distance is from the section's centre; a fixed margin is added to the squared range
            // so sections near the limit are still drawn.
            if (dx * dx + dy * dy + dz * dz > cutoff + 768) continue;
            // Skip sections whose chunk is not loaded.
            if (!level.m_7232_(SectionPos.m_123213_(sec.key), SectionPos.m_123230_(sec.key))) continue;
            // The box tested against the frustum is one block larger than the section on every
            // side.
            AABB aabb = new AABB(sec.originX - 1, sec.originY - 1, sec.originZ - 1,
                sec.originX + 17, sec.originY + 17, sec.originZ + 17);
            if (!frustum.m_113029_(aabb)) continue;
            // Sections that are far, unloaded or outside the frustum are never rebuilt, so they
            // can stay dirty and stay in the map until seen.
            if ((sec.dirty || now >= sec.refreshAt) && budget > 0) {
                budget--;
                long r0 = System.nanoTime();
                rebuild(sec, level, collider, now);
                rebuildNanos += System.nanoTime() - r0;
                Perf.end(Perf.STAIN_REBUILD, r0);
                rebuildCount++;
                // Emptied sections free their buffer and leave the map.
                if (sec.stains.isEmpty()) {
                    if (sec.buffer != null) sec.buffer.close();
                    it.remove();
                    continue;
                }
            }
            // A rebuild that produced no vertices leaves hasGeometry false and the section is
            // skipped.
            if (!sec.hasGeometry) continue;
            // Each section's vertices are relative to its origin, so the model-view is translated
            // by origin minus camera.
            Matrix4f modelView = new Matrix4f(poseStack.m_85850_().m_252922_())
                .translate((float) (sec.originX - cam.f_82479_), (float) (sec.originY - cam.f_82480_), (float) (sec.originZ - cam.f_82481_));
            if (packOn) {
                ShaderPacks.draw(sec.buffer, modelView, projection);
            } else {
                // Tells the shader how long ago, in ticks, this section's buffer was built, so it
                // can animate from the baked values.
                shader.m_173356_("BuiltAgo").m_5985_(time - sec.builtAt);
                sec.buffer.m_85921_();
                sec.buffer.m_253207_(modelView, projection, shader);
            }
        }
        VertexBuffer.m_85931_();
        } finally {
            if (packOn) {
                ShaderPacks.end(packType);
            } else {
                // Restore the render state changed above.
                Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
                RenderSystem.polygonOffset(0.0F, 0.0F);
                RenderSystem.disablePolygonOffset();
                RenderSystem.enableCull();
                RenderSystem.depthMask(true);
                // Depth testing is left on only if the frame had it on before this method forced
                // it on.
                if (!depthWasOn) RenderSystem.disableDepthTest();
                RenderSystem.disableBlend();
            }
            renderNanos += System.nanoTime() - frameStart;
        }
    }

    /**
     * Remeshes one section's stains into its buffer, drops dead or unsupported
     * stains, and schedules the section's next refresh from the stains' drying,
     * wetness, fading and spreading clocks.
     */
    private void rebuild(Section sec, Level level, VoxelCollider collider, long now) {
        // Clearing dirty first means a block change during the rebuild is not lost; it sets dirty
        // again for a later frame.
        sec.dirty = false;
        sec.builtAt = now;
        long life = CruorClientConfig.STAIN_LIFETIME.get() * 20L;
        // At least one tick, so a zero config doesn't divide by zero.
        long dryTicks = Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L);
        // Stains stay wet for a third of the drying time, scaled later by surface wetness.
        long wetTicks = Math.max(1L, dryTicks / 3);
        // The regular fade starts at 85% of the lifetime; with life 6000 ticks that is tick 5100.
        long fadeAt = (long) (life * (1.0F - FADE_SHARE));
        long next = Long.MAX_VALUE;
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        for (Iterator<Stain> it = sec.stains.iterator(); it.hasNext(); ) {
            Stain s = it.next();
            if (s.dead) { it.remove(); continue; }
            float age = now - s.born;
            long lt = lifetime(s, life);
            // A footprint whose cap shortened its lifetime fades over its last 34%, for example
            // from about tick 132 of a 200-tick life; a cap at or above the regular life keeps the
            // regular fade.
            long fadeStart = lt == life ? fadeAt : (long) (lt * (1.0F - PRINT_FADE_SHARE));
            float dry = dryness(age, dryTicks);
            float wetUntil = wetTicks * s.surface.wet();
            // With wetUntil 400 ticks, a stain aged 100 ticks gets wet 0.75; a zero wet factor
            // gives no wet look at all.
            float wet = wetUntil <= 0 ? 0 : 1.0F - Mth.m_14036_(age / wetUntil, 0.0F, 1.0F);
            int color = lerpColor(s.color, s.dried, dry);
            // Washing reduces opacity linearly, then the fade-out and fade-in factors multiply on
            // top.
            float opacity = s.opacity * (1.0F - s.wash);
            if (age > fadeStart) opacity *= 1.0F - Mth.m_14036_(
                (age - fadeStart) / Math.max(1.0F, lt - fadeStart), 0.0F, 1.0F);
            boolean entering = s.fadeTicks > 0 && now - s.fadeStart < s.fadeTicks;
            if (entering) opacity *= Mth.m_14036_((float) (now - s.fadeStart) / s.fadeTicks, 0.0F, 1.0F);
            // Ramp start relative to now in the low 16 bits, ramp length in the high 16 bits.
            int ramp = 0;
            float lvlFrom = -1, lvlTo = -1;
            if (s.spreads()) {
                if (builtForPack) {
                    // Shader packs get the current level baked in and a frequent refresh while growing.
                    lvlFrom = lvlTo = s.level(now);
                    if (s.growing(now)) next = Math.min(next, now + SPREAD_REFRESH);
                } else {
                    lvlTo = s.levelTo;
                    if (s.growing(now)) {
                        lvlFrom = s.levelFrom;
                        // Packs the ramp start offset, floored at -32768 and kept as 16-bit two's
                        // complement, with the ramp length clamped to a short; a start 30 ticks
                        // ahead with 200 ramp ticks gives 200 << 16 | 30.
                        ramp = (int) (Math.max(-32768, s.rampStart - now) & 0xFFFF)
                            | (Mth.m_14045_(s.rampTicks, -32768, 32767) << 16);
                    } else {
                        lvlFrom = lvlTo;
                    }
                }
            }
            // Colour channels are unpacked from the lerped 0xRRGGBB value into 0–1 floats.
            if (!StainMesher.emit(s, builder, level, collider, sec.originX, sec.originY, sec.originZ,
                    ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, opacity,
                    ramp, lvlFrom, lvlTo, wet)) {
                // Nothing left to support the stain.
                s.dead = true;
                // Marked dead directly instead of through kill; the section list drops it now, and
                // order drops it at the next slowTick.
                live--;
                it.remove();
                continue;
            }
            // The soonest of all stains' due times wins; wet or fading-in stains refresh every 20
            // ticks and drying ones every 100 ticks.
            if (age < wetUntil || entering)
                next = Math.min(next, now + WET_REFRESH);
            else if (age < dryTicks)
                next = Math.min(next, now + DRY_REFRESH);
            // Fading or washed stains keep refreshing; a stain not yet fading schedules one
            // rebuild at the tick its fade begins.
            if (age > fadeStart || s.wash > 0)
                next = Math.min(next, now + (lt == life ? FADE_REFRESH : PRINT_FADE_REFRESH));
            else
                // Refresh once when the fade begins.
                next = Math.min(next, s.born + fadeStart);
        }
        sec.refreshAt = next;

        // A null result means no vertices were emitted, so the old buffer is kept but not drawn.
        BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
        sec.hasGeometry = rendered != null;
        if (rendered == null) return;
        // The buffer is created on the first rebuild that emits geometry and reused after that.
        if (sec.buffer == null) sec.buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        sec.buffer.m_85921_();
        sec.buffer.m_231221_(rendered);
        VertexBuffer.m_85931_();
    }

    /** Footprints live at most {@code FOOTPRINT_FADE} seconds when that is set. */
    private static long lifetime(Stain stain, long life) {
        // A zero or negative cap disables the limit; a cap of 10 gives footprints min(life, 200)
        // ticks.
        int cap = CruorClientConfig.FOOTPRINT_FADE.get();
        return stain.print && cap > 0 ? Math.min(life, cap * 20L) : life;
    }

    /** Writes the persistent stains, skipping fading footprints, dead stains
     *  and stains without a sprite key; ages are stored relative to now. */
    public void save(DataOutputStream out, StainSprites.Set set, long now) throws IOException {
        // Walking order writes stains oldest first, so reloading with add keeps the same eviction
        // order.
        List<Stain> kept = new ArrayList<>();
        for (Stain s : order) {
            if (s.print && CruorClientConfig.FOOTPRINT_FADE.get() > 0) continue;
            if (s.dead || set.key(s.sprite) == null) continue;
            kept.add(s);
        }
        // Every field below is read back by load in exactly this order; changing one side without
        // the other breaks the stream.
        out.writeInt(kept.size());
        for (Stain s : kept) {
            out.writeByte(s.face.m_122411_());
            out.writeDouble(s.x);
            out.writeDouble(s.y);
            out.writeDouble(s.z);
            out.writeFloat(s.cos);
            out.writeFloat(s.sin);
            out.writeFloat(s.halfLength);
            out.writeFloat(s.halfWidth);
            out.writeUTF(set.key(s.sprite));
            out.writeInt(s.color);
            out.writeInt(s.dried);
            out.writeFloat(s.opacity);
            // Storing age instead of birth tick keeps the stain's age correct when the clock
            // differs after loading.
            out.writeLong(now - s.born);
            out.writeByte(s.kind);
            // -1 marks a stain that does not spread; a spreading one stores its level at save
            // time.
            out.writeFloat(s.spreads() ? s.level(now) : -1);
            out.writeDouble(s.clipMinS);
            out.writeDouble(s.clipMaxS);
            out.writeDouble(s.clipMinT);
            out.writeDouble(s.clipMaxT);
            long[] lost = s.lostBlocks();
            // The count is written as a short, so lost-block lists are read back with the same
            // width.
            out.writeShort(lost == null ? 0 : lost.length);
            if (lost != null) for (long p : lost) out.writeLong(p);
            out.writeFloat(s.wash);
            out.writeByte(s.surface.ordinal());
        }
    }

    /** Reads stains written by {@link #save}, skipping those whose sprite is
     *  unknown, and returns how many were added. */
    public int load(DataInputStream in, StainSprites.Set set, long now) throws IOException {
        // All fields are read even for an unknown sprite, so the stream stays aligned for the next
        // stain.
        int n = in.readInt(), loaded = 0;
        for (int i = 0; i < n; i++) {
            Direction face = Direction.m_122376_(in.readByte());
            double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
            float cos = in.readFloat(), sin = in.readFloat(), len = in.readFloat(), wid = in.readFloat();
            StainSprites.Sprite sprite = set.byKey(in.readUTF());
            int color = in.readInt(), dried = in.readInt();
            float opacity = in.readFloat();
            long age = in.readLong();
            byte kind = in.readByte();
            float level = in.readFloat();
            double csMinS = in.readDouble(), csMaxS = in.readDouble(), ctMinT = in.readDouble(), ctMaxT = in.readDouble();
            // Reads the count as a signed short, matching the writeShort in save.
            long[] lost = new long[in.readShort()];
            for (int k = 0; k < lost.length; k++) lost[k] = in.readLong();
            float wash = in.readFloat();
            Surface surface = Surface.byId(in.readByte());
            // Stains whose sprite key is not in the current set are dropped.
            if (sprite != null) {
                Stain s = new Stain(face, x, y, z, cos, sin, len, wid, sprite, color, dried, opacity, now - age, kind);
                // Restore a spreading stain fully settled at its saved level.
                if (level >= 0) { s.levelTo = level; s.levelFrom = level; }
                s.clipMinS = csMinS; s.clipMaxS = csMaxS; s.clipMinT = ctMinT; s.clipMaxT = ctMaxT;
                s.setLost(lost);
                s.wash = wash;
                s.surface = surface;
                // add applies the stain limit, so loaded stains can evict each other and the
                // returned count can exceed the live count.
                add(s);
                loaded++;
            }
        }
        return loaded;
    }

    public void clear() {
        // Closes every buffer before dropping the sections.
        for (Section sec : sections.values()) if (sec.buffer != null) sec.buffer.close();
        sections.clear();
        order.clear();
        live = 0;
    }

    /** Eased drying progress in [0, 1]. */
    private static float dryness(float age, long dryTicks) {
        // The 0.6 power makes colour change fastest early: at half the drying time progress is
        // about 0.66.
        return (float) Math.pow(Mth.m_14036_(age / dryTicks, 0.0F, 1.0F), 0.6);
    }

    /** The stain color at the given age, between fresh and dried. */
    public static int colorAt(int color, int dried, float age) {
        // Uses the same floor of one tick as rebuild, so a zero drying time gives full dryness.
        return lerpColor(color, dried, dryness(age, Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L)));
    }

    /**
     * Interpolates the red, green and blue channels separately; any bits above the low 24 are
     * dropped.
     */
    private static int lerpColor(int a, int b, float t) {
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }
}
