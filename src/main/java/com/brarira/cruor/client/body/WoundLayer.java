/*
 * Each time the entity's layers render, this layer records the entity's current skins on its
 * BodyBlood body, paints pending wounds onto the body's wound skin, and draws the model again into
 * the wound texture's buffer through a UV remapper. Wounds on secondary part textures follow, one
 * pass per texture, with the model's own vertices discarded. Both remappers are static and shared
 * by every instance, and each draw runs between WoundPass.begin and WoundPass.end.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorRenderTypes;
import com.brarira.cruor.client.dev.Perf;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Render layer that places pending wounds onto an entity's skin and draws its wound
 * textures over the model, including those on secondary part textures.
 */
public final class WoundLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {

    /** How many times a wound is retried without a skin mask before it is marked painted. */
    private static final int MAX_TRIES = 40;

    /** Remaps the body model's quads onto the copies of the wound texture. */
    private static final SharedUvs.Remap REMAP = new SharedUvs.Remap();

    /** Remaps the quads drawn for a secondary part texture. */
    private static final SharedUvs.Remap PART_REMAP = new SharedUvs.Remap();

    public WoundLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                      float limbSwing, float limbSwingAmount, float partialTicks,
                      float ageInTicks, float netHeadYaw, float headPitch) {
        long perf = Perf.start();
        render(pose, buffers, light, entity, partialTicks);
        Perf.end(Perf.WOUND_LAYER, perf);
    }

    private void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float partialTicks) {
            // Nothing is placed or drawn when wounds are disabled in the client config or when
            // entity.m_20145_() is true.
            if (!CruorClientConfig.WOUNDS.get() || entity.m_20145_()) {
            return;
        }
        BodyBlood bodies = ClientBlood.BODIES;
        BodyBlood.Body body = bodies.body(entity.m_19879_());
        if (body == null) {
            return;
        }
        // These must be set before place, which builds its mask from drawnSkin.
        body.baseSkin = m_117347_(entity);
        body.drawnSkin = EntityTextures.drawn(entity, body.baseSkin);
        body.scale = entity.m_6134_();
        // Pending wounds are placed first; the body settles once nothing is left pending.
        if (!body.pending() || place(pose, entity, body, partialTicks, bodies)) {
            // Reached when nothing was pending or place returned true; a false leaves the wounds
            // pending and unsettled for the next frame.
            for (BodyBlood.Wound wound : body.wounds) {
                wound.armourChecked = true;
            }
            body.settle();
        }
        // place has already used the layer textures, so clearing each frame means only layers
        // added before the next render take part.
        body.layers.clear();

        WoundSkin skin = body.skin;
        // A missing or empty wound skin also skips every part texture pass.
        if (skin == null || skin.count == 0) {
                return;
        }

        long now = bodies.now();
        // The configured dry time is multiplied by 20 and floored at 1, so 3 gives 60 and 0 still
        // gives 1.
        skin.update(now, Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L), body.fade(now));
        VertexConsumer consumer =
            REMAP.begin(buffers.m_6299_(CruorRenderTypes.wound(skin.location)), skin.copies,
                    body.layout);
        // One overlay value is shared by the body pass and every part pass.
        int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);

        WoundPass.begin(region -> null);
        // The model is drawn in opaque white through the remapper; the finally keeps WoundPass.end
        // paired with begin even if drawing throws.
        try {
            m_117386_().m_7695_(pose, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            WoundPass.end();
        }

        // place may have added textures earlier this frame, so a newly painted part texture is
        // drawn in the same frame.
        for (ResourceLocation texture : body.partTextures) {
            drawPart(pose, buffers, light, overlay, body, texture, now);
        }
    }

    /**
     * Draws the wounds on one secondary part texture. The model itself is drawn into a
     * discarding consumer; only quads of that part reach the wound buffer.
     */
    private void drawPart(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                          BodyBlood.Body body, ResourceLocation texture, long now) {
        WoundSkin skin = body.armour.get(texture);
        if (skin == null || skin.count == 0) {
            return;
        }
        skin.update(now, Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L), body.fade(now));
        // The part's tag keys its quads apart from the body pass in the shared layout.
        VertexConsumer consumer = PART_REMAP.begin(
                buffers.m_6299_(CruorRenderTypes.wound(skin.location)), skin.copies,
                body.layout, PartTexture.tag(texture));
        // Only the region equal to this texture gets the remapper; the model's ordinary vertices
        // go to Discard.INSTANCE.
        WoundPass.begin(region -> region.equals(texture) ? consumer : null);
        try {
            m_117386_().m_7695_(pose, Discard.INSTANCE, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            WoundPass.end();
        }
    }

    /**
     * Paints the pending wounds onto the skin. Without a skin mask, each wound counts a try
     * and is given up after {@link #MAX_TRIES}. Returns false, leaving the wounds pending,
     * when {@link WoundPainter#inWorld} rejects the entity.
     */
    private boolean place(PoseStack pose, T entity, BodyBlood.Body body, float partialTicks,
                          BodyBlood bodies) {
        // The drawn skin's mask is merged with every layer mask of the same size; layers of
        // another size or without a mask are ignored, and a missing skin mask leaves the result
        // null.
        SkinMasks.Mask mask = SkinMasks.get(body.drawnSkin);
        for (ResourceLocation layer : body.layers) {
            mask = SkinMasks.union(mask, SkinMasks.get(layer));
        }
        if (mask == null) {
            for (BodyBlood.Wound wound : body.wounds) {
                // Limb wounds are never counted; others are marked painted without painting once
                // tries exceeds MAX_TRIES, on the 41st maskless frame. Returning true lets the
                // caller settle the body anyway.
                if (wound.limb || ++wound.tries <= MAX_TRIES) {
                    continue;
                }
                wound.painted = true;
            }
            return true;
        }
        WoundPainter.capture(m_117386_(), pose, body.layout);
        if (!WoundPainter.inWorld(entity, partialTicks)) {
            return false;
        }
        long perf = Perf.start();
        for (BodyBlood.Wound wound : body.wounds) {
            if (wound.painted || wound.limb) {
                continue;
            }
            // Marking before painting means each wound is painted at most once, even if paint
            // throws.
            wound.painted = true;
            WoundPainter.paint((width, height) -> bodies.skinFor(body, width, height),
                    (texture, width, height) -> {
                        // Each part texture handed out is recorded in partTextures so drawPart
                        // will draw it.
                        body.partTextures.add(texture);
                        return bodies.armourFor(body, texture, width, height);
                    },
                    mask, wound, body.blood, entity, partialTicks, bodies.now(),
                    WoundPainter.Cover.SKIN);
        }
        Perf.end(Perf.WOUND_PLACE, perf);
        return true;
    }
}
