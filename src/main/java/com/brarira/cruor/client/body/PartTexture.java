package com.brarira.cruor.client.body;

import net.minecraft.resources.ResourceLocation;

/**
 * The texture the quads currently being drawn are sampled from, recorded per quad by {@link ModelCapture}. Calls may nest,
 * hence the save-and-restore rather than a flat clear.
 */
public final class PartTexture {

    private PartTexture() {
    }

    static ResourceLocation current;

    /**
     * Says which texture the quads being emitted next are sampled from.
     *
     * @return what {@link #current} was, for {@link #done} to put back.
     */
    public static ResourceLocation drawing(ResourceLocation name) {
        // The old value is returned so a nested draw can put it back through done instead of
        // clearing it.
        ResourceLocation was = current;
        current = name;
        return was;
    }

    public static void done(ResourceLocation was) {
        current = was;
    }

    /**
     * A small tag for a texture: 0 for none, otherwise 1 to 3 from its hash code.
     */
    static int tag(ResourceLocation texture) {
        // floorMod keeps the result in 0 to 2 even for a negative hash, so a tag is always 0 to 3.
        return texture == null ? 0 : 1 + Math.floorMod(texture.hashCode(), 3);
    }
}
