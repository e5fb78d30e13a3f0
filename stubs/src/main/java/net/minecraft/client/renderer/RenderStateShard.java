/* Stand-in for Minecraft's RenderStateShard: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** One piece of render state, set up and cleared by its two actions; no GPU work is done. */
public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setup;
    private final Runnable clear;

    public static final ShaderStateShard f_173065_ = new ShaderStateShard("f_173065_");
    public static final ShaderStateShard f_173066_ = new ShaderStateShard("f_173066_");
    public static final ShaderStateShard f_173111_ = new ShaderStateShard("f_173111_");
    public static final ShaderStateShard f_173114_ = new ShaderStateShard("f_173114_");
    /** No blending. */
    public static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> RenderSystem.disableBlend(), () -> { });
    /** Alpha blending. */
    public static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency",
            () -> {
                // The game's translucent shard sets a separate blend function that keeps
                // destination alpha with one minus source alpha, and resets the default function
                // on clear; this one uses the default function and only disables blending on
                // clear.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }, () -> RenderSystem.disableBlend());
    /** Culling off. */
    public static final CullStateShard f_110110_ = new CullStateShard(false);
    public static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    public static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    public static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering",
            () -> {
                RenderSystem.polygonOffset(-1.0F, -10.0F);
                RenderSystem.enablePolygonOffset();
            }, () -> {
                RenderSystem.polygonOffset(0.0F, 0.0F);
                RenderSystem.disablePolygonOffset();
            });
    /**
     * This layering does nothing in this stub, unlike the game, where its setup pushes the
     * model-view stack scaled slightly toward the camera and its clear pops it.
     */
    public static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> { }, () -> { });
    /** Writes colour but not depth. */
    public static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);

    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.f_110133_ = name;
        this.setup = setup;
        this.clear = clear;
    }

    public void m_110185_() {
        setup.run();
    }

    public void m_110188_() {
        clear.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) {
            super(name, setup, clear);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + enabled + "]";
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final String label;

        /** A named stand-in for one of the game's shaders, which are not loaded here. */
        ShaderStateShard(String label) {
            // Setup hands RenderSystem a supplier that gives null, where the game supplies its
            // loaded shader program.
            super("shader", () -> RenderSystem.setShader(() -> null), () -> { });
            this.label = label;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + label + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) {
            super("texture", setup, clear);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are kept only for toString; the game's shard also sets the texture's
            // filtering from them when it sets up.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> { });
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public String toString() {
            return f_110133_ + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
                if (!cull) {
                    RenderSystem.disableCull();
                }
            }, () -> {
                if (!cull) {
                    RenderSystem.enableCull();
                }
            }, cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", () -> {
                if (lightmap && Minecraft.m_91087_() != null) {
                    Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
                }
            }, () -> {
                if (lightmap && Minecraft.m_91087_() != null) {
                    Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
                }
            }, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            // Both actions are empty, unlike the game, whose setup turns the overlay texture on
            // and whose clear turns it off when overlay is true.
            super("overlay", () -> { }, () -> { }, overlay);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean colour;
        private final boolean depth;

        public WriteMaskStateShard(boolean colour, boolean depth) {
            // The colour flag is ignored by both actions; the game also masks colour writes when
            // it is false.
            super("write_mask_state", () -> {
                if (!depth) {
                    RenderSystem.depthMask(false);
                }
            }, () -> {
                if (!depth) {
                    RenderSystem.depthMask(true);
                }
            });
            this.colour = colour;
            this.depth = depth;
        }

        @Override
        public String toString() {
            return f_110133_ + "[writeColor=" + colour + ", writeDepth=" + depth + "]";
        }
    }
}
