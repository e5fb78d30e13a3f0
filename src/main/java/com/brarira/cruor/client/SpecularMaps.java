/*
 * Builds, and keeps current, a specular image for each blood texture, which Iris loads through a
 * proxy set up in register. When Iris asks for a Texture, makeSpecular allocates a map the size of
 * the colour image and has the texture's Filler paint it. After that, refreshSpecular repaints
 * only the changed area when the config switch or the filler's state differs from what was last
 * written. tick is meant to be called regularly: it watches for a pack coming into use or the
 * switch flipping, and then refreshes every live texture in LIVE, which holds them weakly.
 */
package com.brarira.cruor.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;

/**
 * Gives blood the specular map a shader pack reads to decide how glossy a
 * surface is: a second texture beside the colour one whose red channel is
 * smoothness.
 *
 * Each blood texture fills its map through a filler, and the maps are handed
 * to Iris through its PBR loader registry. A map is only built when Iris asks
 * for it.
 */
public final class SpecularMaps {

    private SpecularMaps() {
    }

    /**
     * Fills the specular map of one texture. {@code source} is the colour map,
     * already filled, so the map can follow its pixels.
     */
    public interface Filler {

        void fill(NativeImage source, NativeImage specular);

        /**
         * Keys the map, so a texture whose state has changed is filled again and
         * one that has not is left alone.
         */
        default long state() {
            // A filler that keeps this default never changes state, so only the config switch
            // causes a refill.
            return 0L;
        }

        /**
         * The area {x0, y0, x1, y1} that {@link #fill} writes, or null for the
         * whole texture. The rest of {@code specular} is expected to stay zero,
         * so a refill only clears the old and new areas.
         */
        default int[] region() {
            // Null makes the next refresh clear and upload the whole map.
            return null;
        }
    }

    /** An empty area. */
    private static final int[] NOTHING = {0, 0, 0, 0};

    /**
     * Weak keys: a Texture dropped without close leaves once it is collected, and close removes it
     * at once.
     */
    private static final Set<Texture> LIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Starting with the switch on and no pack means the first tick that sees a pack refreshes
     * everything.
     */
    private static boolean tickedOn = true;
    private static boolean tickedPack;

    /** The reflectance value written beside the smoothness of every texel. */
    private static final int F0 = 5;

    /** Smoothness of fresh blood and of dried blood. */
    private static final float WET_SMOOTHNESS = 0.93f;

    /**
     * Dryness 0 gives red byte 237 (0.93 × 255) and dryness 1 gives 77 (0.30 × 255 = 76.5, rounded
     * up).
     */
    private static final float DRY_SMOOTHNESS = 0.30f;

    /**
     * A dynamic texture that carries a specular map built by its filler, which
     * lives and dies with it.
     */
    public static final class Texture extends DynamicTexture {

        private final Filler filler;
        private DynamicTexture specular;

        /** What the map holds, by what made it, so a reason not to touch it is cheap to know. */
        private boolean mapOn;
        /**
         * Until makeSpecular runs, specular is null and refreshSpecular returns early, so these
         * defaults are never compared.
         */
        private long mapState;

        /** The area the map was last filled in, or null for the whole map. */
        private int[] mapRegion;

        public Texture(NativeImage pixels, Filler filler) {
            super(pixels);
            this.filler = filler;
            // Every constructor registers the texture in LIVE so that tick can reach it.
            LIVE.add(this);
        }

        public Texture(int width, int height, boolean allocate, Filler filler) {
            super(width, height, allocate);
            this.filler = filler;
            LIVE.add(this);
        }

        /**
         * Refills and uploads the specular map when the config switch or the
         * filler's state has changed since it was last written.
         */
        public void refreshSpecular() {
            // Iris has not asked for a map yet; makeSpecular will fill one fresh when it does.
            if (specular == null) {
                return;
            }
            boolean on = CruorClientConfig.SPECULAR.get();
            long state = filler.state();
            if (on == mapOn && state == mapState) {
                return;
            }
            // Checked after the cheap comparison. Without a pack nothing is written and the
            // recorded state stays old, so the first tick with a pack still sees the difference.
            if (!ShaderPacks.active()) {
                return;
            }
            NativeImage pixels = specular.m_117991_();
            NativeImage source = m_117991_();
            // With either image gone, the map is dropped and refreshes stop until makeSpecular
            // builds a new one.
            if (pixels == null || source == null) {
                specular = null;
                return;
            }
            // Clear where the fill wrote last and where it writes now, then refill.
            int[] region = on ? filler.region() : NOTHING;
            // A last region of {0,0,8,8} and a new one of {4,4,16,12} give {0,0,16,12}, so a 16 by
            // 12 block is cleared and refilled.
            int[] area = union(mapRegion, region, pixels);
            int w = area[2] - area[0];
            int h = area[3] - area[1];
            // Both areas are empty: there is nothing to clear or upload, but the new state is
            // still recorded so this is not redone.
            if (w <= 0 || h <= 0) {
                written(on, state, region);
                return;
            }
            pixels.m_84997_(area[0], area[1], w, h, 0);
            if (on) {
                // The filler writes only inside its region, which union included in the cleared
                // area.
                filler.fill(source, pixels);
            }
            specular.m_117966_();
            // The upload is handed the area's corner twice plus its size, so it covers only the
            // rectangle just cleared and refilled.
            pixels.m_85003_(0, area[0], area[1], area[0], area[1], w, h, false, false);
            written(on, state, region);
        }

        /**
         * Called only from the Iris proxy's load. It returns null when the colour texture has no
         * pixels, and Iris is then given nothing.
         */
        private AbstractTexture makeSpecular() {
            NativeImage source = m_117991_();
            if (source == null) {
                return null;
            }
            // Same width and height as the colour image, so a filler can index both with the same
            // coordinates.
            NativeImage map = new NativeImage(source.m_84982_(), source.m_85084_(), true);
            boolean on = CruorClientConfig.SPECULAR.get();
            long state = filler.state();
            int[] region = on ? filler.region() : NOTHING;
            if (on) {
                filler.fill(source, map);
            }
            // Kept so that refreshSpecular can repaint this same texture later.
            specular = new DynamicTexture(map);
            written(on, state, region);
            return specular;
        }

        private void written(boolean on, long state, int[] region) {
            mapOn = on;
            mapState = state;
            // Cloned so that a filler reusing its region array can't change what was recorded.
            mapRegion = region == null ? null : region.clone();
        }

        @Override
        public void close() {
            // Removed before closing so that tick never refreshes a closed texture.
            LIVE.remove(this);
            super.close();
        }
    }

    /**
     * The bounding box of two areas, clamped to the map. The whole map when
     * either is unknown, nothing when both are empty.
     */
    private static int[] union(int[] a, int[] b, NativeImage pixels) {
        int width = pixels.m_84982_();
        int height = pixels.m_85084_();
        // An unknown area means any texel may be set, so all of it must be cleared.
        if (a == null || b == null) {
            return new int[]{0, 0, width, height};
        }
        boolean aEmpty = a[2] <= a[0] || a[3] <= a[1];
        boolean bEmpty = b[2] <= b[0] || b[3] <= b[1];
        if (aEmpty && bEmpty) {
            return NOTHING;
        }
        int[] u = aEmpty ? b.clone()
                : bEmpty ? a.clone()
                : new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                        Math.max(a[2], b[2]), Math.max(a[3], b[3])};
        // Clamps the near edges to the map and each far edge to between its near edge and the map:
        // {-4,2,20,6} on a 16 by 16 map becomes {0,2,16,6}, and a box wholly off the map becomes
        // empty instead of negative.
        u[0] = Mth.m_14045_(u[0], 0, width);
        u[1] = Mth.m_14045_(u[1], 0, height);
        u[2] = Mth.m_14045_(u[2], u[0], width);
        u[3] = Mth.m_14045_(u[3], u[1], height);
        return u;
    }

    /**
     * The specular texel for a dryness from 0 (wet) to 1 (dry): smoothness
     * falling from wet to dry, with the reflectance beside it.
     */
    public static int texel(float dryness) {
        int smoothness = Math.round(255.0f * Mth.m_14179_(
                Mth.m_14036_(dryness, 0.0f, 1.0f), WET_SMOOTHNESS, DRY_SMOOTHNESS));
        return 0x500 | smoothness;
    }

    /**
     * Refreshes every live texture when a shader pack comes into use or the
     * config switch changes while one is.
     */
    public static void tick() {
        boolean on = CruorClientConfig.SPECULAR.get();
        boolean pack = ShaderPacks.active();
        // Acts only on the tick a pack appears, or the switch flips while one is active; each
        // texture then decides for itself whether its map is stale.
        if (pack && (!tickedPack || on != tickedOn)) {
            // Walks a snapshot, so the weak set can change during the loop without disturbing it.
            for (Texture texture : LIVE.toArray(new Texture[0])) {
                texture.refreshSpecular();
            }
        }
        tickedOn = on;
        tickedPack = pack;
    }

    /**
     * Plugs into Iris, or does nothing. Every call to Iris is by name, because
     * it may not be installed.
     */
    public static void register() {
        // The loader package differs between Iris versions, so each is tried.
        String[] homes = {"net.irisshaders.iris.pbr.loader.",
                "net.irisshaders.iris.texture.pbr.loader."};
        for (String home : homes) {
            try {
                Class<?> loader = Class.forName(home + "PBRTextureLoader");
                Class<?> consumer = Class.forName(home + "PBRTextureLoader$PBRTextureConsumer");
                Class<?> registry = Class.forName(home + "PBRTextureLoaderRegistry");
                Method accept = consumer.getMethod(
                        "acceptSpecularTexture", AbstractTexture.class);
                // Through a proxy, since Iris's loader interface cannot be named here.
                InvocationHandler handler = (self, method, args) -> switch (method.getName()) {
                    // The texture is taken from the first argument and the consumer from the
                    // third; anything that is not a Cruor Texture is ignored.
                    case "load" -> {
                        if (args[0] instanceof Texture texture) {
                            AbstractTexture map = texture.makeSpecular();
                            if (map != null) {
                                accept.invoke(args[2], map);
                            }
                        }
                        yield null;
                    }
                    // Object's methods are answered by identity, and every other call returns
                    // null.
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == args[0];
                    case "toString" -> "Cruor blood specular maps";
                    default -> null;
                };
                // Defined in the loader interface's own class loader, so the proxy can implement
                // that interface.
                Object proxy = Proxy.newProxyInstance(loader.getClassLoader(), new Class[]{loader}, handler);
                Object singleton = registry.getField("INSTANCE").get(null);
                registry.getMethod("register", Class.class, loader)
                        .invoke(singleton, Texture.class, proxy);
                Cruor.LOGGER.info("Cruor: blood has specular maps for shader packs");
                return;
            } catch (ClassNotFoundException e) {
                // Not this packaging; the next one may be.
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // ClassNotFoundException is caught first, so only it moves on to the next
                // packaging; any other failure ends the search with a warning.
                Cruor.LOGGER.warn("Cruor couldn't give blood specular maps for shader packs: {}",
                        e.toString());
                return;
            }
        }
    }
}
