/* Stand-in for Minecraft's DynamicTexture: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

/** A texture whose pixels live in a {@link NativeImage} and are uploaded on demand. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        prepare();
        m_117985_();
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
        prepare();
    }

    private void prepare() {
        m_117966_();
        GlStateManager._texImage2D(pixels.m_84982_(), pixels.m_85084_());
    }

    /** Uploads the whole image to this texture. */
    public void m_117985_() {
        if (pixels != null) {
            m_117966_();
            pixels.m_85040_(0, 0, 0, false);
        }
    }

    /** The pixels, or null once closed. */
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            m_117964_();
            pixels = null;
        }
    }
}
