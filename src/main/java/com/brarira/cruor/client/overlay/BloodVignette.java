/*
 * Draws a blood-coloured screen overlay and short-lived splat sprites near the side edges. The
 * overlay grows more opaque as health falls below forty percent of max, and it flares briefly on
 * each hit. tick runs once per client tick and owns all state: it keeps a health baseline, turns
 * drops into a decaying flash, spawns splats, and ages and removes them. render reads that state
 * each frame, interpolates the flash with partialTick, and blits the vignette and splats tinted by
 * the player's blood colour. Both calls must go to the one shared INSTANCE.
 */
package com.brarira.cruor.client.overlay;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.cruor.Cruor;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.blood.BloodType;
import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.hit.DamageCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The blood vignette GUI overlay.
 *
 * <p>Health-driven by default: the screen edges bleed in proportion to how
 * critical the player is, and a heartbeat pulse makes it throb. Whenever the
 * player takes a hit, the overlay flashes and blood <em>splats</em> are
 * placed near the left or right edge of the screen, sliding slowly down
 * while they fade.</p>
 */
public final class BloodVignette implements IGuiOverlay {

    public static final BloodVignette INSTANCE = new BloodVignette();

    /**
     * Vignette textures for the pixel and smooth sprite styles; render picks one by sprites.pixel
     * and blits it as a square 48 or 256 texels wide.
     */
    private static final ResourceLocation PIXEL = Cruor.id("textures/gui/vignette_pixel.png");
    private static final ResourceLocation SMOOTH = Cruor.id("textures/gui/vignette_smooth.png");

    /** Maximum concurrent splats on the screen. */
    private static final int MAX_SPLATS = 6;

    /** One splat on the vignette. Values are screen fractions, simulated on tick. */
    private static final class Splat {
        /**
         * x and y are fractions of screen width and height for the splat's centre before drift;
         * size is a fraction of screen height.
         */
        final float x;
        final float y;
        final float size;
        final StainSprites.Sprite sprite;
        /**
         * Ticks the splat lives; tick removes it once age reaches this, and render starts fading
         * it after 40 percent of it.
         */
        final int life;
        int age;

        Splat(float x, float y, float size, StainSprites.Sprite sprite, int life) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.sprite = sprite;
            this.life = life;
        }
    }

    private final RandomSource random = RandomSource.m_216327_();
    private final List<Splat> splats = new ArrayList<>();

    /**
     * Health from the previous tick; -1 means there is no baseline, so the first tick after a
     * reset never counts as a hit.
     */
    private float lastHealth = -1f;
    /** Smoothed impact flash, fed by health deltas, decays in {@link #tick}. */
    private float flash;
    /**
     * Flash value before the latest tick, so render can interpolate between it and flash with
     * partialTick.
     */
    private float previousFlash;
    /**
     * Tick counter that drives the heartbeat phase in render.
     */
    private int ticks;
    /**
     * Sprite style the current splats were made with; a change clears them because their sprites
     * belong to the old set.
     */
    private StainSprites.Style style;
    private LocalPlayer lastPlayer;

    private BloodVignette() {
    }

    /** Called once per client tick. */
    public void tick() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        previousFlash = flash;
        ticks++;

        StainSprites.Set sprites = StainSprites.current();
        if (sprites != null && sprites.style != style) {
            style = sprites.style;
            splats.clear();
        }

        // A different player instance, or one that fails the m_6084_ check, resets baseline, flash
        // and splats, so health from an earlier player or life is never read as damage.
        if (player != lastPlayer || player != null && !player.m_6084_()) {
            lastPlayer = player;
            lastHealth = -1f;
            previousFlash = flash = 0f;
            splats.clear();
        }
        if (player == null || !player.m_6084_()) return;

        float health = player.m_21223_();
        // Only a drop against a valid baseline counts. Example: max 20, lastHealth 20, health 14
        // gives lost 6 and adds 6 / 20 * 3 = 0.9 to flash, capped at 1.
        if (lastHealth >= 0f && health < lastHealth && player.m_6084_()) {
            float lost = lastHealth - health;
            float max = Math.max(player.m_21233_(), 1f);
            flash = Math.min(1f, flash + lost / max * 3f);
            // Minimum splat threshold keeps small hits quiet.
            DamageSource source = player.m_21225_();
            // An unknown source counts as bloody; only the NONE category suppresses splats.
            boolean bloody = source == null || DamageCategory.of(source) != DamageCategory.NONE;
            if (bloody && lost >= 3f && BloodTypes.of(player).bleeds()) {
                // One splat plus one per 4 health lost, at most 4: lost 6 gives 2, lost 12 or more
                // gives 4. The loop also stops at MAX_SPLATS.
                int count = 1 + (int) Math.min(3f, lost / 4f);
                for (int i = 0; i < count && splats.size() < MAX_SPLATS; i++) {
                    addSplat();
                }
            }
        }
        // Updated on every live tick, heals included, so a flash only comes from a drop relative
        // to the tick before.
        lastHealth = health;

        // A full flash falls to about half in ten ticks, since 0.93^10 is about 0.48.
        flash *= 0.93f;
        splats.removeIf(splat -> ++splat.age >= splat.life);
    }

    private void addSplat() {
        // Splats land near the left or right edge, picked at random.
        float side = random.m_188501_();
        // x lies in 0..0.25 or 0.75..1 of the width; y in the top 80 percent of the height,
        // leaving room to slide down.
        float x = side < 0.5f ? random.m_188501_() * 0.25f : 0.75f + random.m_188501_() * 0.25f;
        float y = random.m_188501_() * 0.8f;
        StainSprites.Set sprites = StainSprites.current();
        // With no sprite set nothing is added, yet the loop in tick still counts the attempt.
        if (sprites == null) return;
        StainSprites.Sprite sprite = sprites.pixel
                ? sprites.nearest("splat", 6 + random.m_188503_(4), random)
                : sprites.random(random.m_188499_() ? "splat" : "drop", random);
        if (sprite == null) return;
        // Size is 0.12..0.26 of screen height and life 70..129 ticks.
        splats.add(new Splat(x, y, 0.12f + random.m_188501_() * 0.14f, sprite, 70 + random.m_188503_(60)));
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        if (!CruorClientConfig.VIGNETTE.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null && mc.f_91080_.m_7043_()) return;

        LocalPlayer player = mc.f_91074_;
        if (player == null || player.m_5833_() || !player.m_6084_()) return;

        // Strength scales the final alpha and may exceed 1; only the splat alpha clamps it to 1.
        float strength = CruorClientConfig.VIGNETTE_STRENGTH.get().floatValue();
        if (strength <= 0f) return;
        BloodType blood = BloodTypes.of(player);
        if (!blood.bleeds()) return;

        StainSprites.Set sprites = StainSprites.current();
        if (sprites == null) return;

        float max = Math.max(player.m_21233_(), 1f);
        // critical is 0 at or above 40 percent of max health and reaches 1 at zero: max 20, health
        // 4 gives 1 - 4 / 8 = 0.5.
        float critical = Mth.m_14036_(1f - player.m_21223_() / (max * 0.4f), 0f, 1f);
        // Heartbeat pulse on the low-health part of the vignette.
        float beat = 0.75f + 0.25f * Mth.m_14031_((ticks + partialTick) * 0.35f);

        // A full critical at the peak of the beat gives 0.55 and a full flash adds 0.85; the sum
        // is clamped to 0.9 before strength, and the shader alpha is capped at 1 below.
        float alpha = 0.55f * critical * beat + 0.85f * Mth.m_14179_(partialTick, previousFlash, flash);
        alpha = Mth.m_14036_(alpha, 0f, 0.9f) * strength;

        int rgb = blood.color();
        // Unpacks 0xRRGGBB into 0..1 channels for the shader colour.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;

        // Tinted blits that leave the framebuffer alpha untouched.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        // Depth writes are off so the overlay leaves the depth buffer as it was.
        RenderSystem.depthMask(false);
        try {
            // A near-invisible vignette is skipped, but splats are still drawn.
            if (alpha > 0.01f) {
                RenderSystem.setShaderColor(r, g, b, Math.min(alpha, 1f));
                int size = sprites.pixel ? 48 : 256;
                ResourceLocation texture = sprites.pixel ? PIXEL : SMOOTH;
                graphics.m_280411_(texture, 0, 0, width, height, 0, 0, size, size, size, size);
            }

            for (Splat splat : splats) {
                float age = splat.age + partialTick;
                float fade = 1f - Mth.m_14036_((age - splat.life * 0.4f) / (splat.life * 0.6f), 0f, 1f);
                if (fade <= 0f) continue;
                StainSprites.Sprite sprite = splat.sprite;
                // Example in the pixel style: height 480 and size 0.2 give 96, and with a 16-wide
                // sprite that rounds to 6 * 16 = 96.
                int size = (int) (splat.size * height);
                if (sprites.pixel) {
                    // Keep screen splats on the atlas's chunky pixel grid.
                    size = Math.max(1, Math.round((float) size / sprite.w())) * sprite.w();
                }
                int x = (int) (splat.x * width) - size / 2;
                // Drifts down 0.15 percent of screen height per tick of age, so 100 ticks move it
                // 15 percent.
                int y = (int) (splat.y * height + age * 0.15f * height / 100f) - size / 2;
                // Snaps y to multiples of one sprite texel's on-screen size so splats stay on the
                // same grid.
                if (sprites.pixel) y -= y % Math.max(1, size / sprite.w());
                RenderSystem.setShaderColor(r * 1.3f, g * 1.3f, b * 1.3f, 0.85f * fade * Math.min(strength, 1f));
                // Height keeps the sprite's aspect ratio; u0 and v0 are atlas fractions, scaled to
                // texels here.
                graphics.m_280411_(sprites.texture, x, y, size, size * sprite.h() / sprite.w(),
                        sprite.u0() * sprites.width, sprite.v0() * sprites.height,
                        sprite.w(), sprite.h(), sprites.width, sprites.height);
            }
        } finally {
            // Always restores colour, depth mask and blend so later GUI drawing is unaffected,
            // even if a blit throws.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }
}
