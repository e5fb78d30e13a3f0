/* Stand-in for Minecraft's RenderSystem: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;

/**
 * Plain render state: nothing reaches the GPU. The shader, the shader textures and the inverse
 * view rotation are kept so they can be read back; the other switches do nothing.
 */
public class RenderSystem {
    private static ShaderInstance shader;
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();

    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean on) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static void bindTexture(int id) {
        GlStateManager._bindTexture(id);
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[unit] = texture;
        }
    }

    /** The id of the texture set on a shader unit, 0 when none is set. */
    public static int getShaderTexture(int unit) {
        if (unit < 0 || unit >= SHADER_TEXTURES.length) {
            return 0;
        }
        ResourceLocation texture = SHADER_TEXTURES[unit];
        if (texture != null && net.minecraft.client.Minecraft.m_91087_() != null) {
            return net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_();
        }
        return 0;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier == null ? null : supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return INVERSE_VIEW_ROTATION;
    }
}
