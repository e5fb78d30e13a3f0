/*
 * Registers the stain shader and keeps a handle to it once it loads. It also fills the shader's
 * lighting uniforms each time light is called. Sun direction and strength follow the sky angle,
 * and fall back to a weaker moonlight below the horizon.
 */
package com.brarira.cruor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

/** Cruor's stain shader and the lighting uniforms it reads. */
public final class CruorShaders {
    /**
     * Stays null until the register callback runs, so callers of stain must handle null.
     */
    private static ShaderInstance stain;

    private CruorShaders() {
    }

    public static ShaderInstance stain() {
        return stain;
    }

    /** Sets the specular, sun and sky uniforms on the shader. */
    public static void light(ShaderInstance shader) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;

        // Only dimensions with skylight get specular light.
        boolean on = CruorClientConfig.SPECULAR.get()
                && level != null && level.m_6042_().f_223549_();

        // The flag is always written. When it is off, the method returns and the sun and sky
        // uniforms keep their last values.
        shader.m_173356_("Specular").m_5985_(on ? 1.0f : 0.0f);

        if (!on) return;

        float partialTick = mc.m_91296_();
        float angle = level.m_46490_(partialTick);

        // Rain dims the light; below the horizon the moon takes over at a quarter strength.
        float x = -Mth.m_14031_(angle);
        float y = Mth.m_14089_(angle);
        float clear = 1.0f - level.m_46722_(partialTick) * 0.85f;

        float light;
        if (y >= 0) {
            // Light ramps up over the first sixth of the sun's height. y of 0.1 gives 0.6, and
            // full strength starts at y ≥ 1/6. Full rain makes clear 0.15.
            light = Mth.m_14036_(y * 6.0f, 0.0f, 1.0f) * clear;
        } else {
            // The vector is mirrored so it points at the moon, which sits opposite the sun.
            x = -x;
            y = -y;
            light = Mth.m_14036_(y * 6.0f, 0.0f, 1.0f) * 0.25f * level.m_46940_() * clear;
        }

        shader.m_173356_("SunDirection").m_5889_(x, y, 0.0f);
        shader.m_173356_("SunLight").m_5985_(light);

        // Sky colour at the camera.
        Vec3 sky = level.m_171660_(mc.f_91063_.m_109153_().m_90583_(), partialTick);
        shader.m_173356_("SkyColor").m_5889_((float) sky.f_82479_, (float) sky.f_82480_, (float) sky.f_82481_);
    }

    static void register(RegisterShadersEvent event) throws IOException {
        // The stain field is assigned in the callback once the shader loads. A resource failure
        // throws IOException out of register.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        Cruor.id("stain"), DefaultVertexFormat.f_85812_),
                shader -> stain = shader);
    }
}
