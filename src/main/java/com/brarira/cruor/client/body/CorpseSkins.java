/*
 * Builds a per-corpse copy of an entity skin with its wounds baked in, so a dead body can be drawn
 * with the wounded texture. texture maps a render key to a dead body's id, downloads the skin from
 * the GPU once, and keeps a Baked texture per id and skin that is rebaked whenever the WoundSkin
 * version moves, only partly when it moved by one. OWNERS lets other keys stand for an id, DRAWN
 * records when an id was last drawn, and remap finds the Baked behind a RenderType so vertices can
 * be remapped onto the stacked copies. tick evicts textures that go unused or whose body is gone,
 * and clear drops everything.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.SpecularMaps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL11;

public final class CorpseSkins {

    private CorpseSkins() {}

    /**
     * One baked texture per dead-body id and source skin.
     */
    private record Key(int id, ResourceLocation skin) {}

    private static final class Baked {
        final ResourceLocation location;
        final SpecularMaps.Texture texture;
        final NativeImage base;
        final int id;
        final int copies;
        /**
         * The WoundSkin version last baked into this texture; -1 until the first bake.
         */
        int version = -1;
        long used;

        Baked(ResourceLocation location, NativeImage base, int id, int copies) {
            this.location = location;
            this.id = id;
            this.base = base;
            this.copies = copies;
            // The texture is copies base images tall; its specular data is read from the live
            // body's WoundSkin on each call, so it goes empty once the body is gone.
            this.texture = new SpecularMaps.Texture(
                    base.m_84982_(), base.m_85084_() * copies, false,
                    new SpecularMaps.Filler() {
                        @Override
                        public void fill(NativeImage pixels, NativeImage specular) {
                            WoundSkin wounds = wounds();
                            if (wounds != null) {
                                wounds.specular().fill(pixels, specular);
                            }
                        }

                        @Override
                        public long state() {
                            WoundSkin wounds = wounds();
                            return wounds == null ? 0L : wounds.specular().state();
                        }

                        @Override
                        public int[] region() {
                            WoundSkin wounds = wounds();
                            // A zeroed region when no body exists.
                            return wounds == null ? new int[4] : wounds.specular().region();
                        }

                        private WoundSkin wounds() {
                            BodyBlood.Body body = ClientBlood.BODIES.dead(id);
                            return body == null ? null : body.skin;
                        }
                    });
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
        }

        /**
         * Releases the registered texture and the downloaded base image; the Baked must not be
         * used afterwards.
         */
        void close() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
            base.close();
        }
    }

    private static final Map<Key, Baked> BAKED = new HashMap<>();
    /**
     * Keys whose download failed or did not match the wound skin's size; they are not retried
     * until tick clears the set.
     */
    private static final Set<Key> UNFIT = new HashSet<>();
    /**
     * Maps any render key to a dead-body id; see transfer and forget.
     */
    private static final Map<Object, Integer> OWNERS = new HashMap<>();
    /**
     * Last tick at which texture returned each id.
     */
    private static final Map<Integer, Long> DRAWN = new HashMap<>();
    /**
     * Render type to Baked, holding null for types that match none so they are not scanned again.
     */
    private static final Map<RenderType, Baked> TYPES = new IdentityHashMap<>();
    /**
     * Null by design, so the type cache can record a miss.
     */
    private static final Baked NONE = null;
    private static int next;

    private static final long UNUSED_TICKS = 100L;

    /**
     * Returns null whenever the caller should keep the original skin: wounds off, unknown key, no
     * dead body, no wounds, or an unusable download.
     */
    public static ResourceLocation texture(Object key, ResourceLocation skin) {
        if (skin == null || !CruorClientConfig.WOUNDS.get()) {
            return null;
        }
        Integer id = idOf(key);
        if (id == null) {
            return null;
        }
        BodyBlood bodies = ClientBlood.BODIES;
        BodyBlood.Body body = bodies.dead(id);
        if (body == null || body.skin == null || body.skin.count == 0) {
            return null;
        }

        WoundSkin wounds = body.skin;
        long now = bodies.now();
        // Wounds are advanced to now before baking, with the same tick-based dry time as armour
        // wounds.
        wounds.update(now, Math.max(1L, ((long) CruorClientConfig.DRY_TIME.get()) * 20L), body.fade(now));

        Key at = new Key(id, skin);
        Baked baked = BAKED.get(at);
        if (baked == null) {
            if (UNFIT.contains(at)) {
                return null;
            }
            // The base comes from the texture that body.drawn(skin) names and must match the wound
            // skin's width and height, or the key is marked unfit.
            NativeImage base = download(body.drawn(skin));
            if (base == null || base.m_84982_() != wounds.width || base.m_85084_() != wounds.height) {
                if (base != null) {
                    base.close();
                }
                UNFIT.add(at);
                return null;
            }
            // Each bake gets a new location from the counter, which clear does not reset.
            baked = new Baked(Cruor.id("corpse/" + next++), base, id, wounds.copies);
            BAKED.put(at, baked);
        }

        if (baked.version != wounds.version) {
            NativeImage pixels = baked.texture.m_117991_();
            // With no image to write into, the caller keeps the original skin this frame.
            if (pixels == null) {
                return null;
            }
            // When exactly one version behind, only the changed rectangle [x0, y0, x1, y1] is
            // rebaked and uploaded, so area {4, 8, 12, 16} rewrites an 8×8 block at (4, 8), and an
            // area with x1 ≤ x0 uploads nothing; otherwise the whole image is rebaked and
            // uploaded.
            if (baked.version == wounds.version - 1) {
                int[] area = wounds.changed;
                if (area[2] > area[0]) {
                    wounds.bake(baked.base, pixels, area);
                    baked.texture.m_117966_();
                    pixels.m_85003_(0, area[0], area[1], area[0], area[1], area[2] - area[0], area[3] - area[1], false, false);
                }
            } else {
                wounds.bake(baked.base, pixels, null);
                baked.texture.m_117985_();
            }
            // Specular data is refreshed after either path.
            baked.texture.refreshSpecular();
            baked.version = wounds.version;
        }
        // These stamps keep the texture alive in tick and mark the id as drawn for owned.
        baked.used = now;
        DRAWN.put(id, now);
        return baked.location;
    }

    public static Integer idOf(Object key) {
        Integer owner = OWNERS.get(key);
        // An Integer key is its own id unless an owner mapping overrides it.
        return owner != null ? owner : key instanceof Integer number ? number : null;
    }

    public static void transfer(Object from, Object to) {
        Integer id = idOf(from);
        // Copies the id from one key to another; a key transferred to itself is left alone, and
        // the source mapping stays.
        if (id != null && !from.equals(to)) {
            OWNERS.put(to, id);
        }
    }

    public static void forget(Object key) {
        OWNERS.remove(key);
    }

    public static boolean owned(int id) {
        Long drawn = DRAWN.get(id);
        // True while some key still maps to the id or it was drawn at most 100 ticks ago; drawn at
        // 1000, it is still owned at 1100 but not at 1101.
        return OWNERS.containsValue(id) || (drawn != null && ClientBlood.BODIES.now() - drawn <= UNUSED_TICKS);
    }

    static SharedUvs.Remap remap(RenderType type, VertexConsumer consumer) {
        Baked baked;
        // The baked texture is found by matching "Optional[<location>]" in the render type's text;
        // the result is cached, and the cache is emptied once it passes 4096 entries.
        if (!TYPES.containsKey(type)) {
            String name = type.toString();
            baked = NONE;
            for (Baked candidate : BAKED.values()) {
                if (name.contains("Optional[" + candidate.location + "]")) {
                    baked = candidate;
                    break;
                }
            }
            if (TYPES.size() > 4096) {
                TYPES.clear();
            }
            TYPES.put(type, baked);
        } else {
            baked = TYPES.get(type);
        }
        // Null tells the caller to write vertices unchanged: there is no wounded texture, or it
        // has only one copy.
        if (baked == null || baked.copies <= 1) {
            return null;
        }
        BodyBlood.Body body = ClientBlood.BODIES.dead(baked.id);
        // A new Remap on each call; a body that has gone gives a null layout.
        return new SharedUvs.Remap().begin(consumer, baked.copies, body != null ? body.layout : null);
    }

    public static void tick(long now) {
        Iterator<Map.Entry<Key, Baked>> it = BAKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Baked> entry = it.next();
            // A texture is closed after more than 100 unused ticks or as soon as its body leaves
            // the dead list, and render-type entries that point at it are removed so remap cannot
            // return it.
            if (now - entry.getValue().used > UNUSED_TICKS || ClientBlood.BODIES.dead(entry.getKey().id) == null) {
                Baked gone = entry.getValue();
                gone.close();
                it.remove();
                TYPES.values().removeIf(baked -> baked == gone);
            }
        }
        // Unfit keys are retried only when tick is called on a multiple of 200.
        if (now % 200L == 0L) {
            UNFIT.clear();
        }
        // Drawn stamps older than 100 ticks are dropped.
        DRAWN.values().removeIf(drawn -> now - drawn > UNUSED_TICKS);
    }

    /**
     * Closes every baked texture and empties all the maps.
     */
    public static void clear() {
        for (Baked baked : BAKED.values()) {
            baked.close();
        }
        BAKED.clear();
        UNFIT.clear();
        OWNERS.clear();
        DRAWN.clear();
        TYPES.clear();
    }

    private static NativeImage download(ResourceLocation location) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(location);
        RenderSystem.bindTexture(texture.m_117963_());
        int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Textures with no size or more than 1024 on a side are refused; the texture is unbound on
        // both paths.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024) {
            RenderSystem.bindTexture(0);
            return null;
        }
        NativeImage image = new NativeImage(width, height, false);
        // Fills the image from the texture while it is still bound.
        image.m_85045_(0, false);
        RenderSystem.bindTexture(0);
        return image;
    }
}
