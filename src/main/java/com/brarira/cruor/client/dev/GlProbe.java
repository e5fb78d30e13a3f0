/*
 * Dumps Cruor's GPU resources to disk and logs live OpenGL state while debugging rendering. dump
 * gathers the current stain texture plus three wound textures, binds each in turn to read its size
 * and pixels into a PNG, then unbinds and hands the stain and translucent entity shaders to
 * source, which writes the GLSL of every shader attached to each linked program. probe reads and
 * logs the program, texture units, samplers, blend and depth state. It temporarily switches the
 * active texture unit and restores the saved value at the end. Both read the GL context, so they
 * must be called on the thread that owns it.
 */
package com.brarira.cruor.client.dev;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.cruor.client.CruorShaders;
import com.brarira.cruor.client.decal.StainSprites;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Development GL dumps and state probes. {@code dump} writes Cruor's stain and
 * wound textures as PNG, and the sources of the stain and translucent entity
 * shaders, into the game directory. {@code probe} logs GL state and only runs
 * when {@code -Dcruor.gltest} is set.
 */
public final class GlProbe {
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    public static final boolean ON = System.getProperty("cruor.gltest") != null;

    private GlProbe() {
    }

    /** Dump the stain and wound textures and shader sources, file names tagged by the caller. */
    public static void dump(Minecraft mc, String tag) {
        List<net.minecraft.resources.ResourceLocation> ids = new ArrayList<>();
        StainSprites.Set sprites = StainSprites.current();
        if (sprites != null) ids.add(sprites.texture);
        // Frames 0, 1 and 2 are always added, so the list holds three ids, or four when a stain
        // sprite set exists.
        for (int frame = 0; frame < 3; frame++) ids.add(com.brarira.cruor.Cruor.id("wound/" + frame));
        for (net.minecraft.resources.ResourceLocation id : ids) {
            net.minecraft.client.renderer.texture.AbstractTexture tex =
                    mc.m_91097_().m_118506_(id);
            // The size and format queries below, and m_85045_, all read whatever texture is
            // bound to GL_TEXTURE_2D on the active unit.
            RenderSystem.bindTexture(tex.m_117963_());
            // Queries use mip level 0 only, so smaller mip levels are neither measured nor dumped.
            int w = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH);
            int h = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT);
            int internal = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT);
            com.brarira.cruor.Cruor.LOGGER.info("Cruor GL dump {}: id {} {}x{} internal format 0x{}",
                    id, tex.m_117963_(), w, h, Integer.toHexString(internal));
            // A width or height of 0 means level 0 has no storage; the texture is still logged but
            // no PNG is written.
            if (w > 0 && h > 0) {
                // try-with-resources closes the NativeImage even when writing throws.
                try (NativeImage img = new NativeImage(w, h, false)) {
                    img.m_85045_(0, false);
                    // Slashes in the path become underscores, so id path "wound/2" with tag "a"
                    // gives cruor_dump_a_wound_2.png.
                    img.writeToFile(mc.f_91069_.toPath()
                            .resolve("cruor_dump_" + tag + "_" + id.m_135815_().replace('/', '_') + ".png"));
                } catch (IOException e) {
                    com.brarira.cruor.Cruor.LOGGER.warn("Cruor GL dump failed", e);
                }
            }
        }
        // Leaves unit's 2D target bound to 0 rather than whatever was bound before dump ran.
        RenderSystem.bindTexture(0);
        source(mc, tag, "stain", CruorShaders.stain());
        source(mc, tag, "entity_translucent",
                net.minecraft.client.renderer.GameRenderer.getRendertypeEntityTranslucentShader());
    }

    /** The linked program's actual shaders, not just what the json names. */
    private static void source(Minecraft mc, String tag, String name,
                               net.minecraft.client.renderer.ShaderInstance shader) {
        // A missing shader is skipped silently and no .glsl file is written for it.
        if (shader == null) return;
        int program = shader.getId();
        // Room for at most 8 attached shaders; count[0] receives how many names GL actually wrote
        // into the array.
        int[] shaders = new int[8];
        int[] count = new int[1];
        org.lwjgl.opengl.GL20.glGetAttachedShaders(program, count, shaders);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count[0]; i++) {
            text.append("//// shader ").append(shaders[i]).append(" type 0x")
                    .append(Integer.toHexString(org.lwjgl.opengl.GL20.glGetShaderi(shaders[i],
                            org.lwjgl.opengl.GL20.GL_SHADER_TYPE)))
                    .append(System.lineSeparator());
            // Each shader's source is fetched with a length cap of 1048576 characters.
            text.append(org.lwjgl.opengl.GL20.glGetShaderSource(shaders[i],
                    1048576)).append(System.lineSeparator());
        }
        try {
            // Each dump writes to a fixed name per tag and shader, so a repeated tag replaces the
            // earlier file.
            java.nio.file.Files.writeString(mc.f_91069_.toPath()
                    .resolve("cruor_dump_" + tag + "_" + name + ".glsl"), text);
        } catch (IOException e) {
            com.brarira.cruor.Cruor.LOGGER.warn("Cruor GL dump failed", e);
        }
    }

    /**
     * Shared by all probe calls without synchronization; starting at 0 means the first call always
     * passes the throttle.
     */
    private static long last;

    /**
     * Log the current GL state: program, the first four texture units with their
     * textures, samplers and filters, blend func and depth func. Throttled to
     * once every three seconds.
     */
    public static void probe(String where) {
        if (!ON) return;
        long now = System.currentTimeMillis();
        // With last at 10000 ms, a call at 12500 returns early (2500 < 3000) and a call at 13000
        // logs and sets last to 13000.
        if (now - last < 3000) return;
        last = now;
        // Saved so the active unit can be restored after the loop below changes it.
        int unit = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE);
        int program = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM);
        StringBuilder out = new StringBuilder("Cruor GL probe at ").append(where)
                .append(": program ").append(program)
                .append(", active unit ").append(unit - org.lwjgl.opengl.GL13.GL_TEXTURE0)
                .append(" (game thinks ")
                .append(GlStateManager._getActiveTexture() - org.lwjgl.opengl.GL13.GL_TEXTURE0).append(")");
        for (int u = 0; u < 4; u++) {
            // Raw GL call that bypasses GlStateManager, so its cached unit is unchanged while GL's
            // active unit moves.
            org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + u);
            int tex = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
            int sampler = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL33.GL_SAMPLER_BINDING);
            // These filters belong to the texture bound to this unit's 2D target.
            int min = org.lwjgl.opengl.GL11.glGetTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER);
            int mag = org.lwjgl.opengl.GL11.glGetTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER);
            out.append(String.format("%n  unit %d: texture %d (shader texture %d), sampler %d, min 0x%x mag 0x%x",
                    u, tex, com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(u),
                    sampler, min, mag));
            // A bound sampler's filters take precedence over the texture's own, so both sets are
            // logged.
            if (sampler != 0) {
                out.append(String.format(", sampler min 0x%x mag 0x%x",
                        org.lwjgl.opengl.GL33.glGetSamplerParameteri(sampler,
                                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER),
                        org.lwjgl.opengl.GL33.glGetSamplerParameteri(sampler,
                                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER)));
            }
        }
        // Restores the raw enum value read at the start, not a 0-based index.
        org.lwjgl.opengl.GL13.glActiveTexture(unit);
        out.append(String.format("%n  blend %b src rgb 0x%x dst rgb 0x%x src a 0x%x dst a 0x%x eq 0x%x, color mask, depth func 0x%x",
                org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND),
                org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB),
                org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB),
                org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA),
                org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA),
                org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_RGB),
                org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_DEPTH_FUNC)));
        com.brarira.cruor.Cruor.LOGGER.info(out.toString());
    }
}
