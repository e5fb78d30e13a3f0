/*
 * Simulates and draws short-lived tinted blood clouds inside fluids. add spawns a cloud or merges
 * into a nearby one, and tick ages, damps and sinks them. Every eighth tick, tick also samples the
 * fluid for flow, light and the surface height above. The camera's fog type picks between two
 * rendering paths that never both draw: renderSurface lays flat quads on the fluid surface when
 * the camera is out of water, and render draws camera-facing quads when it is in water. Both fill
 * the shared builder through vertex and hand it to draw, which uploads it and renders through
 * ShaderPacks or the stain shader; the pack and flatSprites fields set by the entry points steer
 * vertex.
 */
package com.brarira.cruor.client.sim;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.CruorShaders;
import com.brarira.cruor.client.ShaderPacks;
import com.brarira.cruor.client.decal.StainSprites;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Blood clouds in fluids.
 *
 * <p>Each cloud is drawn with a sprite of the cloud family, lit by the block
 * light where it sits and drifting with the flow of the fluid it is in.</p>
 */
public final class Clouds {

    /**
     * Cap on live clouds; when full, add evicts the oldest by removing the front of the list.
     */
    private static final int MAX_CLOUDS = 256;
    /** World size of one atlas texel in the pixel style (a sixteenth of a block). */
    private static final float TEXEL = 1f / 16f;

    public int count() {
        return clouds.size();
    }

    // ==================================================================
    //  SIMULATION
    // ==================================================================

    private static final class Cloud {
        /**
         * World position; velocity is added each tick, so velocity times partialTick extrapolates
         * the rendered position.
         */
        double x, y, z;
        float vx, vy, vz;
        int age;
        /**
         * Ticks until removal; add can extend it up to 260, and tick cuts it short once the cloud
         * leaves the fluid.
         */
        int life;
        /**
         * Selects the last sprite of the cloud family instead of the first.
         */
        boolean big;
        /**
         * Mirrors the sprite horizontally; fixed at creation.
         */
        final boolean flip;
        /**
         * Packed 0xRRGGBB tint.
         */
        final int color;
        /** Sampled every eighth tick, or lazily on render; -1 until then. */
        int light = -1;
        /** Fluid surface Y above the cloud, {@code NaN} when there is none. */
        double surface = Double.NaN;

        Cloud(double x, double y, double z, float vx, float vz, int life, boolean big, boolean flip, int color) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vz = vz;
            this.life = life;
            this.big = big;
            this.flip = flip;
            this.color = color;
        }
    }

    private final List<Cloud> clouds = new ArrayList<>();
    private final RandomSource random = RandomSource.m_216327_();
    /**
     * Scratch position shared by tick, surface and render; surface moves it upward, so its value
     * is never kept between calls.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public void add(double x, double y, double z, float size, int color, float vx, float vz) {
        // Merge into a nearby young mist instead of stacking every droplet.
        for (Cloud cloud : clouds) {
            double dx = cloud.x - x, dy = cloud.y - y, dz = cloud.z - z;
            // Merges only into clouds in the first half of their life within 0.3 blocks (0.09
            // squared); each merge adds 10 ticks, up to 260.
            if (cloud.age < cloud.life / 2 && dx * dx + dy * dy + dz * dz < 0.09) {
                cloud.life = Math.min(cloud.life + 10, 260);
                // size at least 0.03 or life past 160 marks it big, and once big it stays big; a
                // new cloud needs size 0.04.
                cloud.big |= size >= 0.03f || cloud.life > 160;
                return;
            }
        }
        // New clouds are appended, so the front of the list is the oldest.
        if (clouds.size() >= MAX_CLOUDS) clouds.remove(0);
        // Life grows with size: size 0.05 adds 45, giving 115..154 ticks.
        int life = 70 + random.m_188503_(40) + (int) (size * 900f);
        // Only a third of the given horizontal speed is kept; vertical speed starts at zero.
        clouds.add(new Cloud(x, y, z, vx * 0.3f, vz * 0.3f, life, size >= 0.04f, random.m_188499_(), color));
    }

    /**
     * Advance one tick. Every eighth tick a cloud samples the fluid it sits
     * in, so it rides that fluid's current.
     */
    public void tick(Level level) {
        // Iterates backwards so removing index i never skips the next cloud.
        for (int i = clouds.size() - 1; i >= 0; i--) {
            Cloud cloud = clouds.get(i);
            if (++cloud.age >= cloud.life) {
                clouds.remove(i);
                continue;
            }
            // Fires at ages 1, 9, 17 and so on, so a new cloud samples on its first tick.
            if ((cloud.age & 7) == 1) {
                pos.m_122169_(cloud.x, cloud.y, cloud.z);
                FluidState fluid = level.m_6425_(pos);
                if (fluid.m_76178_()) {
                    // Left the fluid: fade it out fast.
                    cloud.life = Math.min(cloud.life, cloud.age + 4);
                } else {
                    Vec3 flow = fluid.m_76179_(level, pos);
                    // Flow is scaled by 0.012 and added to velocity; only its horizontal
                    // components are used.
                    cloud.vx += (float) flow.f_82479_ * 0.012f;
                    cloud.vz += (float) flow.f_82481_ * 0.012f;
                    cloud.light = LevelRenderer.m_109541_(level, pos);
                    // Hug the actual surface the cloud drifts under.
                    cloud.surface = surface(level, fluid);
                }
            }
            // Horizontal speed loses 8 percent a tick, vertical 10 percent plus a constant pull,
            // so a still cloud settles at sinking about 0.004 blocks a tick.
            cloud.vx *= 0.92f;
            cloud.vz *= 0.92f;
            cloud.vy = cloud.vy * 0.9f - 0.0004f;
            cloud.x += cloud.vx;
            cloud.y += cloud.vy;
            cloud.z += cloud.vz;
        }
    }

    /**
     * Y of the fluid surface above {@code pos}: the top of the highest fluid
     * block within four blocks up, or {@code NaN} if it is covered or deeper.
     */
    private double surface(Level level, FluidState fluid) {
        // Climbs at most four blocks, moving the shared pos along; fluid always holds the state at
        // pos.
        for (int up = 0; up < 4; up++) {
            BlockPos above = pos.m_7494_();
            FluidState next = level.m_6425_(above);
            // The first non-fluid block above ends the climb: if it passes the m_60804_ check the
            // surface is hidden, otherwise the surface is pos's Y plus the fluid height at pos.
            if (next.m_76178_()) {
                // A solid block on top hides the surface.
                return level.m_8055_(above).m_60804_(level, above) ? Double.NaN
                        : pos.m_123342_() + fluid.m_76155_(level, pos);
            }
            pos.m_122190_(above);
            fluid = next;
        }
        return Double.NaN;
    }

    // ==================================================================
    //  RENDERING
    // ==================================================================

    private final BufferBuilder builder = new BufferBuilder(4096);
    /**
     * Created on the first draw and reused every frame.
     */
    private VertexBuffer buffer;
    /**
     * Set by each render entry point before the builder is filled, and read by vertex and draw.
     */
    private boolean pack;
    /**
     * Set whose flat atlas vertex maps UVs into while pack is on.
     */
    private StainSprites.Set flatSprites;

    /**
     * Flat, horizontal quads painted just above the fluid surface over each
     * cloud, fading with depth. Drawn while the camera is not under water;
     * under water {@link #render} draws camera-facing quads instead.
     */
    public void renderSurface(PoseStack poseStack, Matrix4f projection, Camera camera, float partialTick, Level level) {
        // Nothing to draw with no clouds or with the camera in water, where render takes over.
        if (clouds.isEmpty() || camera.m_167685_() == FogType.WATER) return;
        StainSprites.Set sprites = StainSprites.current();
        ShaderInstance shader = CruorShaders.stain();
        pack = ShaderPacks.active();
        // Without the stain shader the path still runs when a shader pack is active.
        if (sprites == null || shader == null && !pack) return;
        if (pack) {
            sprites.flat();
            flatSprites = sprites;
        }
        StainSprites.Sprite[] family = sprites.family("cloud");
        // Returning here is fine because the builder has not been started yet.
        if (family.length == 0) return;

        final Vec3 cam = camera.m_90583_();
        double range = CruorClientConfig.RENDER_DISTANCE.get();
        float texel = sprites.pixel ? TEXEL : sprites.spreadScale();

        // From here every path reaches draw, which ends the builder.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);

        for (Cloud cloud : clouds) {
            // Clouds with no known surface, including those not yet sampled, are left to nothing
            // on this path.
            if (Double.isNaN(cloud.surface)) continue;
            float depth = (float) (cloud.surface - cloud.y);
            // Too deep below the surface, or above it.
            if (depth > 1.2f || depth < 0f) continue;
            // Camera-relative position, just above the surface.
            float cx = (float) (cloud.x + cloud.vx * partialTick - cam.f_82479_);
            // Lifted 0.004 above the surface; draw's polygon offset further keeps it from
            // z-fighting.
            float cy = (float) (cloud.surface + 0.004 - cam.f_82480_);
            float cz = (float) (cloud.z + cloud.vz * partialTick - cam.f_82481_);
            // Distance cull, compared squared.
            if (cx * cx + cy * cy + cz * cz > range * range) continue;

            StainSprites.Sprite sprite = family[cloud.big ? family.length - 1 : 0];
            // t runs from 0 to 1 over the cloud's life.
            float t = (cloud.age + partialTick) / cloud.life;
            // Example: 8 frames at t 0.25 gives sqrt 0.5, so frame 4 is reached at a quarter of
            // life.
            int frame = Math.min(sprite.frames() - 1, (int) ((float) Math.sqrt(t) * sprite.frames()));
            // Fades with t squared and linearly with depth: depth 0.6 halves it, depth 1.2 gives
            // zero.
            float alpha = 0.65f * (1f - t * t) * (1f - depth / 1.2f);

            // Frames sit side by side along u, du apart.
            float u0 = sprite.u0() + frame * sprite.du();
            float u1 = u0 + sprite.du();
            float v0 = sprite.v0();
            float v1 = v0 + sprite.dv();
            // Swapping u mirrors the quad.
            if (cloud.flip) {
                float swap = u0;
                u0 = u1;
                u1 = swap;
            }
            int rgb = cloud.color;
            float r = ((rgb >> 16) & 0xFF) / 255f;
            float g = ((rgb >> 8) & 0xFF) / 255f;
            float b = (rgb & 0xFF) / 255f;

            // Half width in world units: a 16-texel pixel sprite gives 0.5 blocks.
            float half = sprite.w() * texel * 0.5f;
            int light = Math.max(cloud.light, 0);
            // Horizontal quad.
            vertex(cx - half, cy, cz - half, r, g, b, alpha, u0, v0, light);
            vertex(cx - half, cy, cz + half, r, g, b, alpha, u0, v1, light);
            vertex(cx + half, cy, cz + half, r, g, b, alpha, u1, v1, light);
            vertex(cx + half, cy, cz - half, r, g, b, alpha, u1, v0, light);
        }

        // true makes draw apply the polygon offset for flat quads.
        draw(poseStack, projection, sprites, shader, true);
    }

    /** Camera-facing quads, drawn while the camera is under water. */
    public void render(PoseStack poseStack, Matrix4f projection, Camera camera, float partialTick, Level level) {
        // Same checks as renderSurface, with the fog test reversed.
        if (clouds.isEmpty() || camera.m_167685_() != FogType.WATER) return;
        StainSprites.Set sprites = StainSprites.current();
        ShaderInstance shader = CruorShaders.stain();
        pack = ShaderPacks.active();
        if (sprites == null || shader == null && !pack) return;
        if (pack) {
            sprites.flat();
            flatSprites = sprites;
        }
        StainSprites.Sprite[] family = sprites.family("cloud");
        if (family.length == 0) return;

        final Vec3 cam = camera.m_90583_();
        // The camera's left and up vectors span the billboard plane.
        final Vector3f left = camera.m_252775_();
        final Vector3f up = camera.m_253028_();
        double range = CruorClientConfig.RENDER_DISTANCE.get();
        // Pixel atlas uses a fixed texel size; the smooth atlas has its own scale.
        float texel = sprites.pixel ? TEXEL : sprites.spreadScale();

        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);

        for (Cloud cloud : clouds) {
            float cx = (float) (cloud.x + cloud.vx * partialTick - cam.f_82479_);
            // Unlike the surface path, y is extrapolated too.
            float cy = (float) (cloud.y + cloud.vy * partialTick - cam.f_82480_);
            float cz = (float) (cloud.z + cloud.vz * partialTick - cam.f_82481_);
            if (cx * cx + cy * cy + cz * cz > range * range) continue;
            // A cloud not yet sampled by tick gets its light sampled here once, using the shared
            // pos.
            if (cloud.light < 0) {
                pos.m_122169_(cloud.x, cloud.y, cloud.z);
                cloud.light = LevelRenderer.m_109541_(level, pos);
            }

            // Big clouds use the last sprite of the family, others the first.
            StainSprites.Sprite sprite = family[cloud.big ? family.length - 1 : 0];
            float t = (cloud.age + partialTick) / cloud.life;
            // Frames advance with the square root of age, so early frames hold longer.
            int frame = Math.min(sprite.frames() - 1, (int) ((float) Math.sqrt(t) * sprite.frames()));
            // Stronger than the surface path and with no depth term.
            float alpha = 0.8f * (1f - t * t);

            float u0 = sprite.u0() + frame * sprite.du();
            float u1 = u0 + sprite.du();
            if (cloud.flip) {
                float swap = u0;
                u0 = u1;
                u1 = swap;
            }
            int rgb = cloud.color;
            float r = ((rgb >> 16) & 0xFF) / 255f;
            float g = ((rgb >> 8) & 0xFF) / 255f;
            float b = (rgb & 0xFF) / 255f;

            float half = sprite.w() * texel * 0.5f;
            // Half-extent offsets along up and along left; the four corners combine them with
            // opposite signs.
            float ax = up.x() * half, ay = up.y() * half, az = up.z() * half;
            float sx = left.x() * half, sy = left.y() * half, sz = left.z() * half;
            float v0 = sprite.v0();
            float v1 = v0 + sprite.dv();
            vertex(cx - ax - sx, cy - ay - sy, cz - az - sz, r, g, b, alpha, u1, v1, cloud.light);
            vertex(cx + ax - sx, cy + ay - sy, cz + az - sz, r, g, b, alpha, u1, v0, cloud.light);
            vertex(cx + ax + sx, cy + ay + sy, cz + az + sz, r, g, b, alpha, u0, v0, cloud.light);
            vertex(cx - ax + sx, cy - ay + sy, cz - az + sz, r, g, b, alpha, u0, v1, cloud.light);
        }

        draw(poseStack, projection, sprites, shader, false);
    }

    private void draw(PoseStack poseStack, Matrix4f projection, StainSprites.Set sprites,
                      ShaderInstance shader, boolean onSurface) {
        // Ends the builder; on a null result nothing is drawn.
        BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
        if (rendered == null) return;
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);

        // The shader-pack path uploads and draws through ShaderPacks with its own RenderType and
        // skips the state changes below.
        if (pack) {
            buffer.m_85921_();
            buffer.m_231221_(rendered);
            RenderType type = ShaderPacks.begin(sprites.flat());
            try {
                ShaderPacks.draw(buffer, poseStack.m_85850_().m_252922_(), projection);
            } finally {
                ShaderPacks.end(type);
            }
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Remembers whether depth testing was on so finally can put it back.
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        RenderSystem.enableDepthTest();
        // No depth writes, so overlapping translucent clouds don't hide each other; culling is off
        // so quads show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        if (onSurface) {
            // Pull the flat quads toward the camera so they don't z-fight with the surface.
            RenderSystem.enablePolygonOffset();
            RenderSystem.polygonOffset(-1f, -10f);
        }

        RenderSystem.setShaderTexture(0, sprites.texture);
        // Paired with the call in finally that turns the lightmap off again.
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        try {
            buffer.m_85921_();
            buffer.m_231221_(rendered);
            buffer.m_253207_(poseStack.m_85850_().m_252922_(), projection, shader);
            VertexBuffer.m_85931_();
        } finally {
            // Turn the lightmap off again and restore the render state.
            Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
            if (onSurface) {
                RenderSystem.polygonOffset(0f, 0f);
                RenderSystem.disablePolygonOffset();
            }
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            // Depth testing is only disabled again if it was off before.
            if (!depthTest) RenderSystem.disableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    private void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v, int light) {
        if (pack) {
            // Shader packs: brighten the colour and map into the flat atlas.
            float lift = ShaderPacks.lift(r, g, b);
            // Pack path: colour multiplied by lift, u and v remapped into the flat atlas with band
            // applied to v, and an upward normal.
            builder.m_5954_(x, y, z, r * lift, g * lift, b * lift, a, flatSprites.flatU(u),
                    flatSprites.band(flatSprites.flatV(v), 1f), OverlayTexture.f_118083_,
                    Math.max(light, 0), 0f, 1f, 0f);
        } else {
            // Non-pack path passes u and v through unchanged with overlay 0.
            builder.m_5954_(x, y, z, r, g, b, a, u, v, 0, Math.max(light, 0), -1f, -1f, 0f);
        }
    }

    /**
     * Drops every cloud; the builder and vertex buffer are kept.
     */
    public void clear() {
        clouds.clear();
    }
}
