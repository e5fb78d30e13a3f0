/*
 * Creates textured quad render types for gear, wounds and blood, using the same vertex format for
 * each. Each factory is memoized, so the same texture always returns the same cached RenderType.
 * The class extends RenderType only to reach its protected factory and state shards, and it is
 * never instantiated.
 */
package com.brarira.cruor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for Cruor's meshes, one per texture.
 */
public final class CruorRenderTypes extends RenderType {
    private CruorRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                             int bufferSize, boolean crumbling, boolean sort,
                             Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }

    /**
     * The four flags mean a 256-byte buffer, crumbling on, sorting on, and a composite state built
     * with true. This type sets no cull state.
     */
    private static final Function<ResourceLocation, RenderType> GEAR = Util.m_143827_(texture -> m_173215_(
            "cruor_gear", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256, true, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173065_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110118_)
                    .m_110691_(true)));

    public static RenderType gear(ResourceLocation texture) {
        return GEAR.apply(texture);
    }

    /**
     * Same as gear, but with a different shader and an added cull state.
     */
    private static final Function<ResourceLocation, RenderType> WOUND = Util.m_143827_(texture -> m_173215_(
            "cruor_wound", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256, true, true,
            CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110118_)
                    .m_110691_(true)));

    /**
     * Differs from wound in the shader and the transparency state, and sorting is off.
     */
    private static final Function<ResourceLocation, RenderType> LAYER_WOUND = Util.m_143827_(texture -> m_173215_(
            "cruor_layer_wound", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256, true, false,
            CompositeState.m_110628_()
                    .m_173292_(f_173114_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(f_110118_)
                    .m_110691_(true)));

    // Sets up two vanilla layering states together, and clears them in reverse order.
    private static final RenderStateShard.LayeringStateShard ARMOUR_WOUND_LAYERING =
            new RenderStateShard.LayeringStateShard("cruor_armour_wound_layering",
                    () -> {
                        // Setup order is reversed on clear, so the layering applied first is
                        // undone last.
                        f_110119_.m_110185_();
                        f_110118_.m_110185_();
                    }, () -> {
                f_110118_.m_110188_();
                f_110119_.m_110188_();
            });

    /**
     * Matches layer wound except for its shader and the combined layering defined above.
     */
    private static final Function<ResourceLocation, RenderType> ARMOUR_WOUND = Util.m_143827_(texture -> m_173215_(
            "cruor_armour_wound", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256, true, false,
            CompositeState.m_110628_()
                    .m_173292_(f_173111_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110669_(ARMOUR_WOUND_LAYERING)
                    .m_110691_(true)));

    public static RenderType wound(ResourceLocation texture) {
        return WOUND.apply(texture);
    }

    public static RenderType layerWound(ResourceLocation texture) {
        return LAYER_WOUND.apply(texture);
    }

    public static RenderType armourWound(ResourceLocation texture) {
        return ARMOUR_WOUND.apply(texture);
    }

    /**
     * Crumbling and sorting are off, and an extra write-mask state is added. It is the only type
     * here whose composite state is built with false.
     */
    private static final Function<ResourceLocation, RenderType> BLOOD = Util.m_143827_(texture -> m_173215_(
            "cruor_blood", DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS, 256, false, false,
            CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110687_(f_110115_)
                    .m_110669_(f_110118_)
                    .m_110691_(false)));

    public static RenderType blood(ResourceLocation texture) {
        return BLOOD.apply(texture);
    }
}
