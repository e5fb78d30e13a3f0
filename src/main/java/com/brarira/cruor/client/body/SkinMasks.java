/*
 * Builds, for a texture, a grid of which pixels are opaque by reading the texture back from the
 * GPU, and caches it by resource location until clear is called. Mask.coarse derives
 * lower-resolution grids that keep a link to their source, and union merges two same-sized masks.
 * get binds the texture to read it, so it needs a current render context and leaves texture 0
 * bound when it succeeds.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL11;

/**
 * Masks of a texture's opaque pixels, read back from the GPU and cached per texture.
 */
final class SkinMasks {

    /**
     * A texture's opaque pixels as a grid. A reduced mask also keeps its reduction factor
     * {@code fine} and the mask {@code base} it was reduced from.
     */
    record Mask(int width, int height, boolean[] solid, int fine, Mask base) {

        Mask(int width, int height, boolean[] solid) {
            this(width, height, solid, 1, null);
        }

        boolean solid(int x, int y) {
            // Coordinates outside the grid read as not solid, so callers and coarse may probe past
            // the edges.
            return x >= 0 && y >= 0 && x < width && y < height && solid[y * width + x];
        }

        /**
         * This mask reduced by {@code fine} in each direction; each cell takes the pixel at the
         * centre of its block.
         */
        Mask coarse(int fine) {
            if (fine <= 1) {
                return this;
            }
            // Sizes round down but never reach 0: a 64-wide mask with fine 4 gives 16 cells, a
            // 5-wide one with fine 8 gives 1.
            int w = Math.max(1, width / fine);
            int h = Math.max(1, height / fine);
            boolean[] grain = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Cell x samples pixel x*fine + fine/2, so with fine 4 cell 3 reads pixel 14;
                    // samples past the edge read false.
                    grain[y * w + x] = solid(x * fine + fine / 2, y * fine + fine / 2);
                }
            }
            return new Mask(w, h, grain, fine, this);
        }
    }

    /**
     * Holds only successful readbacks; a null result is not stored, so a texture of unusable size
     * is read again on every call.
     */
    private static final Map<ResourceLocation, Mask> MASKS = new HashMap<>();

    private SkinMasks() {}

    /**
     * The mask of this texture, read back from the bound GL texture and cached. Pixels with
     * alpha of at least 128 count as solid. Null when the texture's size is not between 1 and
     * 1024 pixels in each direction.
     */
    static Mask get(ResourceLocation location) {
        Mask cached = MASKS.get(location);
        if (cached != null) {
            return cached;
        }
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(location);
        RenderSystem.bindTexture(texture.m_117963_());
        int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Checking before allocating caps a mask at 1024 by 1024 flags.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024) {
            return null;
        }
        boolean[] solid = new boolean[width * height];
        try (NativeImage image = new NativeImage(width, height, false)) {
            image.m_85045_(0, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The top byte of each pixel is tested, so alpha 128 to 255 counts as solid.
                    solid[y * width + x] = image.m_84985_(x, y) >>> 24 >= 128;
                }
            }
        }
        RenderSystem.bindTexture(0);
        Mask mask = new Mask(width, height, solid);
        MASKS.put(location, mask);
        return mask;
    }

    /**
     * Two masks of the same size as one, solid wherever either is. Returns {@code base}
     * unchanged when either is missing or their sizes differ.
     */
    static Mask union(Mask base, Mask layer) {
        if (base == null || layer == null || base.width != layer.width || base.height != layer.height) {
            return base;
        }
        // Cloning leaves the cached base mask unchanged; the result has fine 1 and no base.
        boolean[] solid = base.solid.clone();
        for (int i = 0; i < solid.length; i++) {
            solid[i] |= layer.solid[i];
        }
        return new Mask(base.width, base.height, solid);
    }

    /** Drops all cached masks. */
    static void clear() {
        MASKS.clear();
    }
}
