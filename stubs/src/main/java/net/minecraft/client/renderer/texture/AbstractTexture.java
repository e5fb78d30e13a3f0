/* Stand-in for Minecraft's AbstractTexture: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

/** A texture with a stand-in GL id, handed out on first use. */
public abstract class AbstractTexture implements AutoCloseable {
    private int id = -1;

    public int m_117963_() {
        if (id == -1) {
            id = GlStateManager._genTexture();
        }
        return id;
    }

    /** Gives the id back and drops what was uploaded to it. */
    public void m_117964_() {
        if (id != -1) {
            GlStateManager._deleteTexture(id);
            id = -1;
        }
    }

    public void m_117966_() {
        RenderSystem.bindTexture(m_117963_());
    }

    /** Loads the texture's pixels; nothing to load by default. */
    public void m_6704_(ResourceManager resources) throws IOException {
    }

    @Override
    public void close() {
    }
}
