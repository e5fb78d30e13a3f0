/* Stand-in for Minecraft's GlStateManager: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;

/**
 * No GPU work: texture ids, the bound texture and each texture's level-0 pixels are kept in
 * memory, so images uploaded can be read back and their sizes asked.
 */
public class GlStateManager {
    private static final Map<Integer, NativeImage> TEXTURES = new HashMap<>();
    private static int nextId = 1;
    private static int bound;

    public static int _genTexture() {
        synchronized (TEXTURES) {
            return nextId++;
        }
    }

    /** The active texture unit: only unit 0 is ever selected here. */
    public static int _getActiveTexture() {
        return org.lwjgl.opengl.GL13.GL_TEXTURE0;
    }

    public static void _bindTexture(int id) {
        bound = id;
    }

    public static void _deleteTexture(int id) {
        synchronized (TEXTURES) {
            NativeImage image = TEXTURES.remove(id);
            if (image != null) {
                image.close();
            }
        }
        if (bound == id) {
            bound = 0;
        }
    }

    /** The bound texture's level-0 width or height; 0 when nothing is stored there. */
    public static int _getTexLevelParameter(int target, int level, int name) {
        NativeImage image = boundImage();
        if (image == null || level != 0) {
            return 0;
        }
        if (name == GL11.GL_TEXTURE_WIDTH) {
            return image.m_84982_();
        }
        if (name == GL11.GL_TEXTURE_HEIGHT) {
            return image.m_85084_();
        }
        return 0;
    }

    /** Gives the bound texture fresh, cleared storage of the given size. */
    public static void _texImage2D(int width, int height) {
        if (bound == 0) {
            return;
        }
        synchronized (TEXTURES) {
            NativeImage old = TEXTURES.put(bound, new NativeImage(width, height, true));
            if (old != null) {
                old.close();
            }
        }
    }

    static NativeImage boundImage() {
        synchronized (TEXTURES) {
            return TEXTURES.get(bound);
        }
    }

    static void upload(NativeImage from, int x, int y, int skipX, int skipY, int w, int h) {
        if (bound == 0) {
            return;
        }
        NativeImage to;
        synchronized (TEXTURES) {
            to = TEXTURES.get(bound);
            if (to == null || to.pixels() == null) {
                to = new NativeImage(Math.max(1, x + w), Math.max(1, y + h), true);
                TEXTURES.put(bound, to);
            }
        }
        int[] src = from.pixels();
        int[] dst = to.pixels();
        for (int j = 0; j < h; j++) {
            int sy = skipY + j, dy = y + j;
            if (sy < 0 || sy >= from.m_85084_() || dy < 0 || dy >= to.m_85084_()) {
                continue;
            }
            for (int i = 0; i < w; i++) {
                int sx = skipX + i, dx = x + i;
                if (sx < 0 || sx >= from.m_84982_() || dx < 0 || dx >= to.m_84982_()) {
                    continue;
                }
                dst[dy * to.m_84982_() + dx] = src[sy * from.m_84982_() + sx];
            }
        }
    }

    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA,
        ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA,
        ONE_MINUS_CONSTANT_COLOR, ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }
}
