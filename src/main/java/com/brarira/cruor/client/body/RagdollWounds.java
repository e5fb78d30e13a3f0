/*
 * Captures the geometry of dead bodies as they render so that pending wounds can be painted onto
 * their wound textures, and records the body's other layers so they can be redrawn with bloodied
 * copies. The renderer calls drawing before a part, buffer for each render type it fetches, limb
 * around limb parts, and frameDone at the end of a frame. An armed part's vertices pass through a
 * Tee into the shared WoundPainter session, and finishSkin closes that session, paints the wounds
 * and may hand a surfacing function to the registered Surfacer. Other layers are recorded by the
 * single Recorder and replayed by flushLayer, first into the painter for untried wounds and then
 * through REMAP into a wound render type. All state is static and is reset part by part through
 * finish.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorRenderTypes;
import com.brarira.cruor.client.ShaderPacks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Captures the vertices of dead bodies' skin parts as they are drawn and paints
 * pending wounds into their wound textures. Other layers of the body (armour,
 * outer layers) are recorded and redrawn with their own wound textures.
 */
public final class RagdollWounds {

    /**
     * No instances: every piece of state below is static and shared by all callers.
     */
    private RagdollWounds() {}

    /** Receives a body id and a function that moves world points onto the captured surface. */
    public interface Surfacer {
        void surface(int id, UnaryOperator<Vec3> toSurface);
    }

    /** Which bodies want surfacing, and who does it; set by {@link #surfaceWith}. */
    private static IntPredicate wantsSurface = x -> false;
    /**
     * The default surfacer does nothing, so finishSkin's surfacing step is harmless until
     * surfaceWith is called.
     */
    private static Surfacer surfacer = (id, f) -> {};

    /** Set by {@link #drawing}, consumed by the next {@link #buffer}. */
    private static int armedId;
    /**
     * Kept beside armedTexture; buffer copies both into the capturing fields, because armedTexture
     * is cleared as soon as one buffer has taken the capture.
     */
    private static ResourceLocation armedSkin;
    private static ResourceLocation armedTexture;

    /** The capture currently in progress, fed by {@link Tee}. */
    private static int capturingId;
    /**
     * Copied from the armed fields in buffer, so a later drawing call can re-arm without
     * disturbing the capture that finishSkin still has to paint.
     */
    private static ResourceLocation capturingSkin;
    /**
     * Read from limb when the buffer is taken, so finishSkin paints limb or body wounds by the
     * flag that held at capture time, not at finish time.
     */
    private static boolean capturingLimb;
    /**
     * Non-null only while a capture is open; finishSkin uses it as the sign that there is
     * something to paint.
     */
    private static Tee tee;

    /** Textures seen drawn with an armor_cutout render type. */
    private static final Set<ResourceLocation> ARMOUR_TEXTURES = new HashSet<>();
    /** The body being drawn, whose other layers may carry blood. */
    private static int bodyId = -1;
    /**
     * bodyId of -1 means no body is current; bodySkin and bodyDrawn let layer skip the body's own
     * skin texture, which is captured rather than recorded.
     */
    private static ResourceLocation bodySkin;
    private static ResourceLocation bodyDrawn;
    /** The layer texture being recorded and the buffers it draws into. */
    private static ResourceLocation layer;
    /**
     * Held until flushLayer, which fetches the wound render type from these same buffers.
     */
    private static MultiBufferSource layerBuffers;

    /** Registers which bodies want their points moved onto the surface, and the surfacer that does it. */
    public static void surfaceWith(IntPredicate wants, Surfacer surface) {
        // Replaces any earlier registration, and both fields are written together so the predicate
        // and surfacer always match.
        wantsSurface = wants;
        surfacer = surface;
    }

    /**
     * Arms the next buffer for capture when the drawn texture belongs to a dead
     * body with pending wounds or a surfacing request.
     */
    public static void drawing(Object key, ResourceLocation skin, ResourceLocation drawn) {
        // Ends any open capture or layer recording first, so a new part never feeds vertices into
        // the previous part's painter session.
        finish();
        if (skin == null || drawn == null || ShaderPacks.shadowPass()) {
            return;
        }
        // Only textures that CorpseSkins can map back to a body id are considered; anything else
        // draws untouched.
        Integer id = CorpseSkins.idOf(key);
        if (id == null) {
            return;
        }
        BodyBlood.Body body = ClientBlood.BODIES.dead(id);
        // Limb parts are armed only for pending limb wounds and never become the current body, so
        // their other layers are not recorded.
        if (limb) {
            if (!CruorClientConfig.WOUNDS.get() || body == null || !body.pendingLimb()) {
                return;
            }
        } else {
            // The body becomes current even when it ends up not armed, so its other layers can
            // still be recorded by buffer and layer.
            bodyId = id;
            bodySkin = skin;
            bodyDrawn = drawn;
            boolean paint = CruorClientConfig.WOUNDS.get() && body != null && body.pending();
            // A body with nothing to paint is still captured when the surfacer wants it, because
            // surfacing needs the captured surface too.
            if (!paint && !wantsSurface.test(id)) {
                return;
            }
        }
        armedId = id;
        armedSkin = skin;
        armedTexture = drawn;
    }

    /**
     * Returns the consumer for a render type, wrapped to capture the armed skin
     * part or to record a layer of the current body.
     */
    public static VertexConsumer buffer(MultiBufferSource buffers, RenderType type) {
        // Any new buffer request ends the layer recorded so far, so each recording holds exactly
        // one render type's quads.
        flushLayer();
        VertexConsumer consumer = buffers.m_6299_(type);
        // Already one of our own wrappers: pass through.
        if (consumer instanceof Tee || consumer instanceof SharedUvs.Remap || consumer instanceof Recorder) {
            // Returning our own wrappers as they are keeps a vertex from being captured, remapped
            // or recorded twice.
            return consumer;
        }
        // Shared skins get their UVs remapped; otherwise the buffer draws as-is.
        VertexConsumer remapped = CorpseSkins.remap(type, consumer);
        // The capture sees the remapped consumer's input, which is the same vertex stream the real
        // buffer receives.
        VertexConsumer out = remapped != null ? remapped : consumer;
        if (armedTexture == null) {
            // Nothing armed: a layer of the current body may still be recorded.
            return bodyId < 0 ? out : layer(buffers, type, out);
        }
        // Capture the armed part from the remapped vertices.
        armedTexture = null;
        // Clearing armedTexture above means only the first buffer after drawing captures; later
        // types of the same part fall through to layer recording.
        capturingId = armedId;
        capturingSkin = armedSkin;
        capturingLimb = limb;
        BodyBlood.Body body = ClientBlood.BODIES.dead(armedId);
        // Opens the shared painter session; a body that vanished still opens one with a null
        // layout, and finishSkin then finds no body and skips painting.
        tee = new Tee(out, WoundPainter.begin(body == null ? null : body.layout));
        return tee;
    }

    /** Ends the current part: flushes any recorded layer and paints the finished capture. */
    public static void finish() {
        // Order matters: flushLayer still needs bodyId, so the body fields are cleared only after
        // it runs.
        armedTexture = null;
        flushLayer();
        bodyId = -1;
        bodyDrawn = null;
        bodySkin = null;
        // The capture is painted last, once the layer recording has been replayed.
        finishSkin();
    }

    /** Whether the parts being drawn belong to a limb. */
    private static boolean limb;
    /**
     * Distance in blocks within which a wound counts as lying on the captured limb; onThisLimb
     * compares squared distances against it.
     */
    private static final double LIMB_REACH = 0.4;

    /** Marks whether the following parts belong to a limb. */
    public static void limb(boolean on) {
        // Closes the current part before the flag changes, so the limb state in force at capture
        // time stays with that capture.
        finish();
        limb = on;
    }

    /** Clears all per-frame state at the end of a frame. */
    public static void frameDone() {
        // The open layer is dropped here before finish runs, so flushLayer finds nothing and a
        // recording left open at frame end is never replayed.
        layer = null;
        layerBuffers = null;
        RECORDER.out = null;
        limb = false;
        finish();
    }

    /** Starts recording a layer of the current body when it may carry blood. */
    private static VertexConsumer layer(MultiBufferSource buffers, RenderType type, VertexConsumer out) {
        // Returns null for render types that are not entity or armour layers, for emissive ones
        // and for this mod's own textures.
        ResourceLocation texture = layerTexture(type);
        // The body's own skin is handled by the Tee capture and must not be redrawn as a layer.
        if (texture == null || texture.equals(bodySkin) || texture.equals(bodyDrawn)) {
            return out;
        }
        if (!CruorClientConfig.WOUNDS.get()) {
            return out;
        }
        BodyBlood.Body body = ClientBlood.BODIES.dead(bodyId);
        if (body == null || !bloodFor(body, texture)) {
            return out;
        }
        // The painter session is shared, and paintLayer opens a new one during replay, so the skin
        // capture must be finished and painted before recording starts.
        finishSkin();
        layer = texture;
        layerBuffers = buffers;
        // Resets the recorder's count, so each layer starts empty.
        return RECORDER.begin(out);
    }

    /** Whether a layer already shows blood or has wounds still to be tried on it. */
    private static boolean bloodFor(BodyBlood.Body body, ResourceLocation texture) {
        // The body's own layers share the body skin's wound texture, so they show blood exactly
        // when that skin holds any.
        if (body.ownLayers.contains(texture)) {
            return body.skin != null && body.skin.count > 0;
        }
        // Worn layers keep their own wound skin per texture; one with any painted marks draws
        // without further checks.
        WoundSkin skin = body.armour.get(texture);
        if (skin != null && skin.count > 0) {
            return true;
        }
        if (!CruorClientConfig.ARMOUR_WOUNDS.get()) {
            return false;
        }
        // Otherwise a worn layer is recorded only if some wound still has to be tried on this
        // texture.
        for (BodyBlood.Wound wound : body.wounds) {
            if (untried(wound, texture)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A wound qualifies once it is painted on the skin, has no spatter, is not a limb wound and
     * has not yet been tried on this texture; a null tried set means nothing has been tried.
     */
    private static boolean untried(BodyBlood.Wound wound, ResourceLocation texture) {
        return wound.painted && wound.spatter == 0 && !wound.limb
                && (wound.layersTried == null || !wound.layersTried.contains(texture));
    }

    /** Ends a layer recording and redraws its quads with the layer's wound texture. */
    private static void flushLayer() {
        // flushLayer runs on every buffer request, so it returns at once when nothing is being
        // recorded.
        ResourceLocation texture = layer;
        if (texture == null) {
            return;
        }
        MultiBufferSource buffers = layerBuffers;
        // State is cleared before the early returns below, so a recording is never flushed twice.
        layer = null;
        layerBuffers = null;
        RECORDER.out = null;
        BodyBlood bodies = ClientBlood.BODIES;
        BodyBlood.Body body = bodies.dead(bodyId);
        // A recording with fewer than four vertices has zero quads and is discarded.
        if (body == null || RECORDER.quads() == 0) {
            return;
        }
        long now = bodies.now();
        boolean own = body.ownLayers.contains(texture);
        // Worn layers get wounds painted on demand; the body's own layers share its skin.
        if (!own && CruorClientConfig.ARMOUR_WOUNDS.get()) {
            // Painting happens before the skin lookup, so a first painting on this texture is
            // drawn in the same frame.
            paintLayer(body, texture, bodies, now);
        }
        WoundSkin skin = own ? body.skin : body.armour.get(texture);
        if (skin == null || skin.count == 0) {
            return;
        }
        // The dry time is multiplied by 20 and held to at least 1, so a setting of 0 still gives a
        // divisor of 1; the body's fade at the current time is passed along.
        skin.update(now, Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L), body.fade(now));
        // Own layers use the body wound type, textures seen with armor_cutout use the armour wound
        // type, and all other worn layers the plain layer wound type.
        RenderType wound = own
                ? CruorRenderTypes.wound(skin.location)
                : ARMOUR_TEXTURES.contains(texture)
                        ? CruorRenderTypes.armourWound(skin.location)
                        : CruorRenderTypes.layerWound(skin.location);
        // The recorded quads are replayed in white into the wound type's buffer, their UVs
        // remapped through the skin's copies and the body layout.
        RECORDER.replay(REMAP.begin(buffers.m_6299_(wound), skin.copies, body.layout));
    }

    /** Paints the body's skin wounds onto a layer texture they have not been tried on yet.
     *  Without a mask for the texture nothing is painted. */
    private static void paintLayer(BodyBlood.Body body, ResourceLocation texture,
                                   BodyBlood bodies, long now) {
        // This cheap pass skips the replay below when no wound is left to try on this texture.
        boolean any = false;
        for (BodyBlood.Wound wound : body.wounds) {
            any |= untried(wound, texture);
        }
        if (!any) {
            return;
        }
        SkinMasks.Mask mask = SkinMasks.get(texture);
        // Without a mask the wounds are left untried, so they are tried again whenever the layer
        // is flushed.
        if (mask == null) {
            return;
        }
        // Feed the recorded layer geometry to the painter.
        RECORDER.replay(WoundPainter.begin(body.layout));
        // A replay that yields no geometry paints nothing and leaves the wounds untried.
        if (WoundPainter.finish() == 0) {
            return;
        }
        // Textures the body wears as gear or has seen as armour are painted as armour; any other
        // layer as a plain layer.
        WoundPainter.Cover cover = body.gear.contains(texture) || ARMOUR_TEXTURES.contains(texture)
                ? WoundPainter.Cover.ARMOUR : WoundPainter.Cover.LAYER;
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity living = bodies.creature(body, mc.f_91073_);
        for (BodyBlood.Wound wound : body.wounds) {
            if (!untried(wound, texture)) {
                continue;
            }
            // The wound is marked tried before the position check, so a wound with no position is
            // not offered to this texture again.
            wound.triedOn(texture);
            if (wound.world == null && living == null) {
                continue; // No position to paint from.
            }
            // The first argument supplies this texture's armour wound skin at the requested size,
            // through bodies.armourFor.
            WoundPainter.paint((w, h) -> bodies.armourFor(body, texture, w, h), mask,
                    wound, body.blood, living, mc.m_91296_(), now, cover);
        }
    }

    /**
     * The texture a layer render type draws, or null where there is none to use.
     * The texture is parsed once per type from the type's string form and memoised.
     */

    /** Memoised texture per render type. */

    private static final Map<RenderType, ResourceLocation> LAYER_TEXTURES = new IdentityHashMap<>();

    /** Marks memoised types with no usable texture. */

    private static final ResourceLocation NO_LAYER = new ResourceLocation("cruor", "none");

    /**
     * A type whose texture could not be used is stored as NO_LAYER, which keeps a known miss apart
     * from a map miss and avoids parsing its string again.
     */
    private static ResourceLocation layerTexture(RenderType type) {
        ResourceLocation texture = LAYER_TEXTURES.get(type);
        if (texture == null) {
            texture = NO_LAYER;
            // The string is parsed only on the first lookup for a type, as the map is keyed by
            // identity.
            String name = type.toString();
            // The type's name sits between "RenderType[" and the first colon.
            int start = name.startsWith("RenderType[") ? "RenderType[".length() : -1;
            int colon = start < 0 ? -1 : name.indexOf(':', start);
            // A name without the prefix or without a colon leaves kind empty, which matches no
            // layer type below.
            String kind = colon < 0 ? "" : name.substring(start, colon); // "entity_cutout_..."
            // Only entity and armour layers, never emissive ones.
            boolean layered = (kind.startsWith("entity_cutout") || kind.startsWith("entity_translucent")
                    || kind.startsWith("entity_solid") || kind.startsWith("entity_smooth_cutout")
                    || kind.startsWith("armor_cutout")) && !kind.contains("emissive");
            // The texture is read from the first "Optional[" to the next closing bracket; with no
            // such text end stays -1 and the type is memoised as NO_LAYER.
            int at = name.indexOf("Optional[");
            int end = at < 0 ? -1 : name.indexOf(']', at);
            if (layered && end > at) {
                ResourceLocation parsed = ResourceLocation.m_135820_(name.substring(at + "Optional[".length(), end));
                // A parse that gives null, or a texture in the "cruor" namespace, leaves the
                // result as NO_LAYER.
                if (parsed != null && !parsed.m_135827_().equals("cruor")) {
                    texture = parsed; // never our own blood textures
                }
                // Remember armour textures, with a bounded set.
                if (texture != NO_LAYER && kind.startsWith("armor_cutout")
                        && ARMOUR_TEXTURES.size() < 4096) {
                    // Later render types reach flushLayer and paintLayer through this set, which
                    // marks the texture as armour for cover and wound type.
                    ARMOUR_TEXTURES.add(texture);
                }
            }
            // The memo is emptied once it passes 4096 entries, so it stays bounded and types
            // dropped from it are simply parsed again.
            if (LAYER_TEXTURES.size() > 4096) {
                LAYER_TEXTURES.clear();
            }
            LAYER_TEXTURES.put(type, texture);
        }
        return texture == NO_LAYER ? null : texture;
    }

    /** Ends the capture, paints its pending wounds and surfaces the body if asked. */
    private static void finishSkin() {
        // Called from finish and layer even when nothing was captured; with no tee open it does
        // nothing.
        if (tee == null) {
            return;
        }
        // The renderer may still hold the Tee, so its capture is cut off to keep later vertices
        // out of the next painter session.
        tee.capture = null;
        tee = null;
        // A zero result means no geometry reached the painter, which leaves nothing to paint or
        // surface onto.
        if (WoundPainter.finish() == 0) {
            return; // Nothing captured.
        }
        int id = capturingId;
        BodyBlood bodies = ClientBlood.BODIES;
        BodyBlood.Body body = bodies.dead(id);
        boolean onLimb = capturingLimb;
        if (body != null && (onLimb ? body.pendingLimb() : body.pending()) && CruorClientConfig.WOUNDS.get()) {
            // The mask is looked up for the texture the body draws with its captured skin.
            SkinMasks.Mask mask = SkinMasks.get(body.drawn(capturingSkin));
            if (mask != null) {
                Minecraft mc = Minecraft.m_91087_();
                LivingEntity living = bodies.creature(body, mc.f_91073_);
                Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
                for (BodyBlood.Wound wound : body.wounds) {
                    // Each wound is painted once, and only on a capture whose limb flag matches
                    // its own.
                    if (wound.painted || wound.limb != onLimb) {
                        continue;
                    }
                    if (onLimb && !onThisLimb(wound, camera)) {
                        // Belongs to another limb; give up after a number of tries.
                        if (++wound.tries > 40) {
                            wound.painted = true;
                        }
                        continue;
                    }
                    // Both flags are set before the position check, so a wound with no position is
                    // settled instead of retried every frame.
                    wound.painted = true;
                    wound.armourChecked = true;
                    if (wound.world == null && living == null) {
                        continue; // No position to paint from.
                    }
                    // bodies.skinFor supplies the body's skin wound texture at the size the
                    // painter asks for.
                    WoundPainter.paint((w, h) -> bodies.skinFor(body, w, h), mask,
                            wound, body.blood, living, mc.m_91296_(),
                            bodies.now(), WoundPainter.Cover.SKIN);
                }
                // Called once after all wounds are handled, when a mask was found.
                body.settle();
            } else {
                // No mask for this skin: give up on its wounds after a number of tries.
                for (BodyBlood.Wound wound : body.wounds) {
                    // The same give-up rule as for limb misses: a wound that reaches 41 tries
                    // without a mask is marked painted.
                    if (!wound.painted && wound.limb == onLimb && ++wound.tries > 40) {
                        wound.painted = true;
                    }
                }
            }
        }
        // Surfacing is offered only for body captures, never limb ones, and whether or not
        // anything was painted.
        if (!onLimb && wantsSurface.test(id)) {
            // Moves world points onto the captured surface, working relative to the camera.
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            surfacer.surface(id, point -> {
                // The point is shifted into camera-relative space for the painter's surface query
                // and shifted back; a null answer returns the point unchanged.
                Vec3 on = WoundPainter.surface(point.m_82546_(camera));
                return on == null ? point : on.m_82549_(camera);
            });
        }
    }

    /** Whether a wound lies within reach of the captured limb's surface. Wounds without a
     * world position count as on it.
     */
    private static boolean onThisLimb(BodyBlood.Wound wound, Vec3 camera) {
        // A wound with no world position cannot be placed, so it is taken as lying on whichever
        // limb is captured.
        if (wound.world == null) {
            return true;
        }
        Vec3 at = wound.world.m_82546_(camera);
        Vec3 on = WoundPainter.surface(at);
        // Squared distances spare a square root: a point 0.3 away gives 0.09, under 0.16, and
        // counts as on the limb, while one 0.5 away gives 0.25 and does not.
        return on != null && on.m_82557_(at) < LIMB_REACH * LIMB_REACH;
    }

    /**
     * Forwards every call to the real buffer, and positions, UVs and vertex ends
     * to the capture as well.
     */
    private static final class Tee implements VertexConsumer {
        final VertexConsumer out;
        /**
         * Set to null by finishSkin, after which the Tee only forwards to out.
         */
        VertexConsumer capture;

        Tee(VertexConsumer out, VertexConsumer capture) {
            this.out = out; this.capture = capture;
        }

        @Override
        public void m_5954_(float x, float y, float z, float rf, float g, float b, float a,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
            out.m_5954_(x, y, z, rf, g, b, a, u, v, overlay, light, nx, ny, nz);
            if (capture != null) {
                // Full vertices go to both buffers in full, colour and lighting included.
                capture.m_5954_(x, y, z, rf, g, b, a, u, v, overlay, light, nx, ny, nz);
            }
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            out.m_5483_(x, y, z);
            if (capture != null) {
                capture.m_5483_(x, y, z);
            }
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            out.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            out.m_7421_(u, v);
            if (capture != null) {
                capture.m_7421_(u, v);
            }
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            out.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            out.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            out.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            // The capture is told each vertex end, so the painter sees the same vertex boundaries
            // as the real buffer.
            out.m_5752_();
            if (capture != null) {
                capture.m_5752_();
            }
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            out.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            out.m_141991_();
        }
    }

    /** Records layer quads for replay. */
    private static final Recorder RECORDER = new Recorder();

    /** Remaps replayed quads for the wound texture. */
    private static final SharedUvs.Remap REMAP = new SharedUvs.Remap();

    /**
     * Forwards to the real buffer and records each vertex, with the current part
     * pivot of each quad, so the quads can be replayed into another buffer.
     */
    private static final class Recorder implements VertexConsumer {
        /**
         * Overlay and light are ints stored as float bits and read back with floatToRawIntBits on
         * replay.
         */
        private static final int STRIDE = 10; // x y z u v overlay light nx ny nz
        VertexConsumer out;
        /**
         * Vertices and pivots double together, so the pivot array always has room for every quad
         * the vertex array can hold.
         */
        private float[] vertices = new float[STRIDE * 1024]; // 256 quads before the first grow
        /** Part pivot per quad, three floats each. */
        private float[] pivots = new float[256 * 3];
        /**
         * Quads are taken as every four vertices; a trailing partial quad is ignored by quads and
         * replay.
         */
        private int count; // vertexes recorded
        private double cx, cy, cz;
        private float cu, cv, cnx, cny, cnz;
        /**
         * Packed as v in the high 16 bits and u in the low 16 bits; for u 240 and v 15 this gives
         * 15 × 65536 + 240 = 983280.
         */
        private int cOverlay, cLight;

        Recorder begin(VertexConsumer out) {
            this.out = out;
            count = 0;
            return this;
        }

        int quads() {
            return count / 4;
        }

        private void add(float x, float y, float z, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
            // With 1024 vertices recorded, the next add grows the arrays to 2048 vertices and 512
            // quad pivots.
            if ((count + 1) * STRIDE > vertices.length) {
                vertices = Arrays.copyOf(vertices, vertices.length * 2);
                pivots = Arrays.copyOf(pivots, pivots.length * 2);
            }
            // First vertex of a quad: remember the current part pivot.
            if ((count & 3) == 0) {
                int q = (count / 4) * 3;
                pivots[q] = PartPivot.x;
                pivots[q + 1] = PartPivot.y;
                pivots[q + 2] = PartPivot.z;
            }
            int b = count++ * STRIDE;
            float[] f = vertices;
            f[b] = x; f[b + 1] = y; f[b + 2] = z;
            f[b + 3] = u; f[b + 4] = v;
            f[b + 5] = Float.intBitsToFloat(overlay);
            f[b + 6] = Float.intBitsToFloat(light);
            f[b + 7] = nx; f[b + 8] = ny; f[b + 9] = nz;
        }

        /**
         * Replays every recorded quad into a buffer in white, each under the part
         * pivot it was recorded with.
         */
        void replay(VertexConsumer into) {
            float[] f = vertices;
            for (int q = 0; q < count / 4; q++) {
                // Each quad is replayed under the pivot it was recorded with, so consumers reading
                // PartPivot see the same part as in the first draw.
                PartPivot.drawing(pivots[q * 3], pivots[q * 3 + 1], pivots[q * 3 + 2]);
                for (int k = 0; k < 4; k++) {
                    int b = (q * 4 + k) * STRIDE;
                    into.m_5954_(f[b], f[b + 1], f[b + 2], 1f, 1f, 1f, 1f,
                            f[b + 3], f[b + 4], Float.floatToRawIntBits(f[b + 5]),
                            Float.floatToRawIntBits(f[b + 6]), f[b + 7], f[b + 8], f[b + 9]);
                }
            }
            // PartPivot is released once after the last quad.
            PartPivot.done();
        }

        // -- VertexConsumer: forwarded to the real buffer first, then recorded --

        @Override
        public void m_5954_(float x, float y, float z, float rf, float g, float b, float a,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // out is null after a flush, and then calls are only recorded; replays in paintLayer
            // read the recorded arrays rather than calling these methods.
            if (out != null) {
                out.m_5954_(x, y, z, rf, g, b, a, u, v, overlay, light, nx, ny, nz);
            }
            // A full vertex is recorded straight away without touching the current values used by
            // the builder-style calls.
            add(x, y, z, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            if (out != null) {
                out.m_5483_(x, y, z);
            }
            // The builder-style calls below only store the current values; m_5752_ commits them as
            // one vertex.
            cx = x;
            cy = y;
            cz = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            if (out != null) {
                out.m_6122_(r, g, b, a);
            }
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            if (out != null) {
                out.m_7421_(u, v);
            }
            cu = u;
            cv = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            if (out != null) {
                out.m_7122_(u, v);
            }
            cOverlay = (v << 16) | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            if (out != null) {
                out.m_7120_(u, v);
            }
            cLight = (v << 16) | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            if (out != null) {
                out.m_5601_(x, y, z);
            }
            cnx = x;
            cny = y;
            cnz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            if (out != null) {
                out.m_5752_();
            }
            // Positions are recorded as floats, narrowed from the doubles given here.
            add((float) cx, (float) cy, (float) cz, cu, cv, cOverlay, cLight, cnx, cny, cnz);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // Forwarded only; these calls leave nothing in the recording.
            if (out != null) {
                out.m_7404_(r, g, b, a);
            }
        }

        @Override
        public void m_141991_() {
            if (out != null) {
                out.m_141991_();
            }
        }
    }
}
