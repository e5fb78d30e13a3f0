/* Stand-in for Minecraft's SpriteContents: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** A sprite's own image, one frame. */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage image;

    /** Host hook. */
    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return image.m_84982_();
    }

    public int m_245330_() {
        return image.m_85084_();
    }

    /** Whether the texel at x, y of a frame is fully transparent. */
    public boolean m_245970_(int frame, int x, int y) {
        return (image.m_84985_(x, y) >>> 24) == 0;
    }

    public NativeImage getOriginalImage() {
        return image;
    }
}
