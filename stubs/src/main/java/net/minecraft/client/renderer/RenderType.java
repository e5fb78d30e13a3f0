/* Stand-in for Minecraft's RenderType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A kind of geometry with its vertex format and the render state it draws with. Its text,
 * {@code RenderType[name:CompositeState[...]]}, names the texture as {@code Optional[ns:path]}.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** Entity models drawn with a texture, cut out, both sides: what living renderers use. */
    public static RenderType m_110458_(ResourceLocation texture) {
        synchronized (ENTITY_CUTOUT_NO_CULL) {
            return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, t -> m_173215_("entity_cutout_no_cull",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                    CompositeState.m_110628_()
                            .m_173290_(new TextureStateShard(t, false, false))
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110691_(true)));
        }
    }

    @Override
    public String toString() {
        return "RenderType[" + f_110133_ + ":" + format + "," + mode + "," + bufferSize + ","
                + affectsCrumbling + "," + sortOnUpload + "]";
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::m_110185_),
                    () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + f_110133_ + ":" + state + "]";
        }
    }

    /** The state shards a render type sets up, in order. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + shards + ", outlineProperty=" + outline + "]";
        }

        public static final class CompositeStateBuilder {
            private RenderStateShard texture = new EmptyTextureStateShard(() -> { }, () -> { });
            private RenderStateShard shader = new ShaderStateShard("none");
            private RenderStateShard transparency = f_110134_;
            private RenderStateShard cull = new CullStateShard(true);
            private RenderStateShard lightmap = new LightmapStateShard(false);
            private RenderStateShard overlay = new OverlayStateShard(false);
            private RenderStateShard layering = new LayeringStateShard("no_layering", () -> { }, () -> { });
            private RenderStateShard writeMask = new WriteMaskStateShard(true, true);

            private CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard overlay) {
                this.overlay = overlay;
                return this;
            }

            public CompositeStateBuilder m_110669_(LayeringStateShard layering) {
                this.layering = layering;
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                // The list holds only these eight shards; the game's builder also adds depth test,
                // output target, texturing and line shards, so both the set-up order and the
                // printed CompositeState differ from the game's.
                return new CompositeState(new ArrayList<>(List.of(texture, shader, transparency, cull,
                        lightmap, overlay, layering, writeMask)), outline);
            }
        }
    }
}
