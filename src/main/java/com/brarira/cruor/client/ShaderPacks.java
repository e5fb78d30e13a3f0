/*
 * Asks Iris through reflection whether a shader pack is in use or the shadow pass is being drawn,
 * and wraps the setup, drawing and teardown of blood vertex buffers. The Iris lookup runs once, on
 * the first call to active, and its results are kept in static fields that shadowPass reuses. A
 * caller calls begin, then draw for each buffer, then end with the type begin returned, so the
 * render state is set before any draw and cleared after it. lift scales blood colour for packs and
 * depends only on the config.
 */
package com.brarira.cruor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Shader pack support in one file.
 *
 * Iris is asked through reflection, so when Iris is absent every call answers
 * as if no pack were in use, having cost one failed lookup.
 *
 * The rest brightens blood colours for shader packs and draws blood buffers
 * with the blood render type's state set up.
 */
public final class ShaderPacks {

    /**
     * Set before the lookup is tried, so a failed lookup is never retried.
     */
    private static boolean looked;
    private static Object api;
    private static Method inUse;
    private static Method shadowPass;

    private ShaderPacks() {
    }

    /** Whether a shader pack is in use. */
    public static boolean active() {
        if (!looked) {
            looked = true;
            try {
                Class<?> iris = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = iris.getMethod("getInstance").invoke(null);
                inUse = iris.getMethod("isShaderPackInUse");
                shadowPass = iris.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError e) {
                // A null api makes every later call answer false without touching the Method
                // fields, which may be only partly set.
                api = null;
            }
        }
        if (api == null) {
            return false;
        }
        try {
            return (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Whether Iris is drawing the shadow pass. Only believed while a pack is
     * active.
     */
    public static boolean shadowPass() {
        // This also runs the one-time lookup, and it ensures api was found before shadowPass is
        // invoked on it.
        if (!active()) {
            return false;
        }
        try {
            return (Boolean) shadowPass.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * The factor to give a blood colour under a shader pack: the configured
     * brightness, but no more than takes the brightest channel to full and never
     * less than 1.
     */
    public static float lift(float r, float g, float b) {
        float top = Math.max(r, Math.max(g, b));
        float lift = CruorClientConfig.SHADER_PACK_BRIGHTNESS.get().floatValue();
        // With brightness 1.5 and a colour whose brightest channel is 0.8, the cap is 1 / 0.8 =
        // 1.25, so the factor is 1.25. With a black colour, top is 0 and the factor stays 1, which
        // avoids dividing by zero.
        return top > 0 ? Math.max(1.0f, Math.min(lift, 1.0f / top)) : 1.0f;
    }

    /** Sets up the blood render type's state and returns the type to end with. */
    public static RenderType begin(ResourceLocation texture) {
        RenderType type = CruorRenderTypes.blood(texture);
        // This must be matched by end with this same type, after the last draw.
        type.m_110185_();
        return type;
    }

    /** Binds the buffer and draws it with the current shader. */
    public static void draw(VertexBuffer buffer, Matrix4f worldPose, Matrix4f projection) {
        buffer.m_85921_();
        buffer.m_253207_(worldPose, projection, RenderSystem.getShader());
        // DEBUG is read once, when the class loads, so the property has to be set at startup.
        if (DEBUG) {
            debug();
        }
    }

    /**
     * With the cruor.shadertest system property set, the GL state of a blood
     * draw is logged once every few seconds.
     */
    private static final boolean DEBUG = System.getProperty("cruor.shadertest") != null;
    private static long lastDebug;

    private static void debug() {
        long now = System.currentTimeMillis();
        // Limits the log to at most one line every 3000 ms.
        if (now - lastDebug < 3000) {
            return;
        }
        lastDebug = now;

        // GL writes the red, green, blue and alpha write flags into the first four bytes.
        ByteBuffer mask = BufferUtils.createByteBuffer(16);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
        ShaderInstance shader = RenderSystem.getShader();

        Object phase;
        try {
            // Iris internals are reached by name. Any failure, including a null pipeline, is
            // logged in place of the phase rather than stopping the draw.
            Object pipeline = Class.forName("net.irisshaders.iris.Iris").getMethod("getPipelineManager")
                    .invoke(null);
            Object active = pipeline.getClass().getMethod("getPipelineNullable").invoke(pipeline);
            phase = active.getClass().getMethod("getPhase").invoke(active);
        } catch (Exception e) {
            phase = e.toString();
        }

        Cruor.LOGGER.info("Cruor pack draw: phase={}, shadowPass={}, shader={} ({}), program={}, colorMask={}{}{}{}, "
                        + "depthMask={}, drawFb={}, blend={}, depthTest={}",
                phase, shadowPass(), shader == null ? null : shader.m_173365_(),
                shader == null ? null : shader.getClass().getName(),
                GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                mask.get(0), mask.get(1), mask.get(2), mask.get(3),
                GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                GL11.glIsEnabled(GL11.GL_BLEND), GL11.glIsEnabled(GL11.GL_DEPTH_TEST));
    }

    /**
     * Ends what begin started, given the type begin returned: the static VertexBuffer call comes
     * first, then the type's state is cleared.
     */
    public static void end(RenderType type) {
        VertexBuffer.m_85931_();
        type.m_110188_();
    }
}
