/* Stand-in for Minecraft's TextureManager: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by location; an unknown location is read from the resources on first ask. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** Registers a texture, loading it and closing any other one held at that location. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(resources());
        } catch (IOException e) {
            // Left without pixels, as a missing texture.
        }
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) {
            old.close();
            old.m_117964_();
        }
    }

    /** The texture at a location, read from the resources (or left empty) if none is held. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = textures.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            m_118495_(location, texture);
        }
        return texture;
    }

    /** Drops and closes the texture at a location. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) {
            texture.close();
            texture.m_117964_();
        }
    }

    /** Host hook: every texture held. */
    public java.util.Collection<AbstractTexture> all() {
        return textures.values();
    }

    private static ResourceManager resources() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null ? null : minecraft.m_91098_();
    }
}
