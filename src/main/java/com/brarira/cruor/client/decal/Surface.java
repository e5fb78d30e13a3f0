/*
 * Maps a block to one of six surface kinds and gives each kind the numbers that shape a splatter
 * on it: spread, pool amount, wet time, tint and dried tint, plus whether it stains and whether
 * blood goes through. of reads the config switch first, then looks the block up in an
 * identity-keyed cache and calls classify only on a miss. classify tests its rules in a fixed
 * order and returns the first match, so that order decides blocks that fall under several rules.
 * Kinds can also travel as integers, which byId turns back into values.
 */
package com.brarira.cruor.client.decal;

import com.brarira.cruor.CruorClientConfig;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * How a world surface reacts to a splatter, derived from the hit block.
 *
 * <p>Classification is computed once per block, from its default state, and cached. Blocks that
 * match no rule, and every block while surfaces are turned off in the config, are {@link #PLAIN}.
 */
public enum Surface {
    PLAIN,
    SOAK,
    SLICK,
    SNOW,
    CLOTH,
    WOOD;

    /**
     * Built once so byId can index it; an id is a constant's ordinal, so reordering the constants
     * changes which value each id maps to.
     */
    private static final Surface[] VALUES = values();

    /**
     * Keyed by block identity, so every state of a block shares one entry; the entries do not
     * depend on the config switch, because of reads it before touching the cache.
     */
    private static final Map<Block, Surface> CACHE = new IdentityHashMap<>();

    public static Surface byId(int id) {
        // Any id outside 0 to 5, such as -1 or 6, falls back to PLAIN instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : PLAIN;
    }

    public static Surface of(BlockState state) {
        if (!CruorClientConfig.SURFACES.get()) return PLAIN;
        // Classifies the block's default state rather than the given one, so a block whose states
        // differ still gets a single answer, and the first lookup fixes it until clearCache.
        return CACHE.computeIfAbsent(state.m_60734_(), block -> classify(block.m_49966_()));
    }

    /** Drops the cached classifications. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static Surface classify(BlockState state) {
        var block = state.m_60734_();

        // Checked first, so a block that also matches a later rule is still SNOW.
        if (state.m_204336_(BlockTags.f_144279_) || block instanceof SnowLayerBlock) return SNOW;

        // Checked before CLOTH, SOAK and WOOD, so a block in one of these tags and a later rule
        // ends up SLICK.
        if (state.m_204336_(BlockTags.f_13047_)
                || state.m_204336_(Tags.Blocks.GLASS)
                || state.m_204336_(Tags.Blocks.GLASS_PANES)) return SLICK;

        if (state.m_204336_(BlockTags.f_13089_) || state.m_204336_(BlockTags.f_215838_)
                || state.m_204336_(BlockTags.f_13038_)
                || block == Blocks.f_50335_ || block == Blocks.f_50056_
                || block == Blocks.f_50057_ || block == Blocks.f_152543_
                || block == Blocks.f_152544_ || block == Blocks.f_50716_) return CLOTH;

        if (state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(Tags.Blocks.GRAVEL)
                || block instanceof ConcretePowderBlock
                || block == Blocks.f_50093_ || block == Blocks.f_152481_
                || block == Blocks.f_50135_ || block == Blocks.f_50136_
                || block == Blocks.f_50129_) return SOAK;

        if (state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13097_) || state.m_204336_(BlockTags.f_13096_)
                || state.m_204336_(BlockTags.f_13098_) || state.m_204336_(BlockTags.f_13095_)
                || state.m_204336_(BlockTags.f_13102_)
                || block == Blocks.f_50078_ || block == Blocks.f_244299_
                || block == Blocks.f_50091_ || block == Blocks.f_50618_
                || block == Blocks.f_50087_ || block == Blocks.f_50325_
                || block == Blocks.f_50715_ || block == Blocks.f_50624_
                || block == Blocks.f_50621_ || block == Blocks.f_50622_
                || block == Blocks.f_50625_ || block == Blocks.f_50617_) return WOOD;

        // A block that matched none of the rules above lands here and is cached as PLAIN like any
        // other result.
        return PLAIN;
    }

    /** Whether the surface takes a stain. */
    public boolean soaks() {
        return this == SOAK || this == CLOTH;
    }

    /** Whether this surface lets blood through. */
    public boolean through() {
        // CLOTH is true here and in soaks, while WOOD is true here but not in soaks.
        return this == CLOTH || this == WOOD;
    }

    /** Spread multiplier for the bloom on this surface. */
    public float spread() {
        // Values above 1 widen the bloom and values below 1 narrow it, so SNOW at 1.25 spreads
        // widest and SLICK at 0.75 narrowest.
        return switch (this) {
            case SLICK -> 0.75F;
            case SOAK -> 0.85F;
            case CLOTH -> 0.85F;
            case WOOD -> 0.95F;
            case SNOW -> 1.25F;
            default -> 1.0F;
        };
    }

    /** How much blood each stamp lays down: more on slick, less where it soaks in. */
    public float pool() {
        return switch (this) {
            case SLICK -> 1.25F;
            case SOAK -> 0.6F;
            case CLOTH -> 0.6F;
            case SNOW -> 1.1F;
            case WOOD -> 0.8F;
            default -> 1.0F;
        };
    }

    /** How long the wet look lasts; 0 means no wet phase. */
    public float wet() {
        // Zero for SOAK, CLOTH and SNOW, so those skip the wet phase; SLICK stays wet three times
        // as long as PLAIN, which takes the default 1.0.
        return switch (this) {
            case SLICK -> 3.0F;
            case SOAK -> 0.0F;
            case CLOTH -> 0.0F;
            case SNOW -> 0.0F;
            case WOOD -> 0.4F;
            default -> 1.0F;
        };
    }

    /** The colour blood takes on this surface. */
    public int color(int rgb) {
        return switch (this) {
            // SOAK and CLOTH pull the colour 22% of the way toward one fixed tint, WOOD 12% toward
            // the same tint, and SNOW 50% toward another.
            case SOAK -> mix(rgb, 0x2A0C08, 0.22F);
            case CLOTH -> mix(rgb, 0x2A0C08, 0.22F);
            case WOOD -> mix(rgb, 0x2A0C08, 0.12F);
            case SNOW -> mix(rgb, 0xF2D4D4, 0.5F);
            default -> rgb;
        };
    }

    /** The colour a dried spot settles into. Only snow changes it. */
    public int dried(int rgb) {
        return switch (this) {
            case SNOW -> mix(rgb, 0xC9A3A0, 0.45F);
            default -> rgb;
        };
    }

    /**
     * Blends each 8-bit channel linearly, giving a at t = 0 and b at t = 1, and truncates toward
     * zero; any top byte of a or b is dropped. For example a = 0xFF0000, b = 0x000000, t = 0.25
     * gives red 255 * 0.75 = 191.25, so 191, which is 0xBF0000.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int c = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | c;
    }
}
