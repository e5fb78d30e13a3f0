package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * Marks a wound render pass and routes quads drawn with part textures to their wound buffers
 * while it runs.
 */
public final class WoundPass {
    /**
     * Nesting depth; it is static, so all passes share it.
     */
    private static int depth;

    /**
     * Maps a part texture to the consumer its quads go to during the pass, or null to drop them.
     * Cleared when the outermost pass ends.
     */
    private static Function<ResourceLocation, VertexConsumer> parts;

    private WoundPass() {}

    public static boolean active() {
        return depth > 0;
    }

    /**
     * The consumer for quads drawn with this texture: the routed one while a pass with routing
     * runs, otherwise the one handed in.
     */
    public static VertexConsumer forPart(ResourceLocation texture, VertexConsumer handed) {
        // Routing may return null, which drops the quads. A null texture always gets the handed
        // consumer.
        return texture != null && parts != null ? parts.apply(texture) : handed;
    }

    /** Enters a pass; passes nest by depth. */
    static void begin() {
        // Keeps whatever routing is already set.
        depth++;
    }

    /** Enters a pass that routes part textures through the given function. */
    static void begin(Function<ResourceLocation, VertexConsumer> parts) {
        // Replaces any outer routing, which stays replaced until the outermost pass ends.
        depth++;
        WoundPass.parts = parts;
    }

    static void end() {
        if (--depth == 0) {
            parts = null;
        }
    }
}
