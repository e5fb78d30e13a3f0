/*
 * Paints wounds onto render-layer textures and draws them back over the model, with one call per
 * entity layer per frame. The wound toggle and an entity check can end the call early, and so can
 * a missing body for the entity's id. A layer drawn with the renderer's own model only adds its
 * texture to the body's layer sets. Any other layer first tries to paint each wound not yet
 * checked into the body's armour skin for that texture, using the texture's mask. It then redraws
 * the model through the shared remapper with a wound render type. State lives in the body: the
 * wounds' check flags and the armour skins keyed by texture.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the wounds painted onto a render layer's texture (worn armour and
 * other overlays) through the body's captured layout, and records layer
 * textures drawn with the entity's own model.
 */
public final class LayerWounds {

    private LayerWounds() {
    }

    /**
     * One remapper shared by every call; begin rebinds it to the current buffer, copies and layout
     * before each draw.
     */
    private static final SharedUvs.Remap REMAP = new SharedUvs.Remap();

    public static void render(EntityModel<?> model, ResourceLocation texture,
            PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity,
            int light, boolean gear) {
        if (!CruorClientConfig.WOUNDS.get() || entity.m_20145_()) {
            return;
        }
        BodyBlood bodies = ClientBlood.BODIES;
        BodyBlood.Body body = bodies.body(entity.m_19879_());
        if (body == null) {
            return;
        }

        // Compares the renderer's model object with this layer's model by identity, not by type.
        if (Minecraft.m_91087_().m_91290_().m_114382_(entity) instanceof LivingEntityRenderer<?, ?> renderer
                && renderer.m_7200_() == model) {
            // A layer drawn with the entity's own model: only record its
            // texture as one of the body's layers.
            body.layers.add(texture);
            body.ownLayers.add(texture);
            return;
        }

        // Gear records its texture up front.
        if (gear) {
            body.gear.add(texture);
        }
        WoundPainter.Cover cover = gear ? WoundPainter.Cover.ARMOUR : WoundPainter.Cover.LAYER;

        // Retry any wound not yet checked against an overlay.
        long now = bodies.now();
        // True when any wound is unchecked; for three wounds with one unchecked, the OR yields
        // true.
        boolean pending = false;
        for (BodyBlood.Wound wound : body.wounds) {
            pending |= !wound.armourChecked;
        }
        if (pending && CruorClientConfig.ARMOUR_WOUNDS.get()) {
            SkinMasks.Mask mask = SkinMasks.get(texture);
            float partialTick = Minecraft.m_91087_().m_91296_();
            // Without a mask, captured quads or the entity in the world, the
            // wounds stay pending and are retried on a later frame.
            if (mask != null && WoundPainter.capture(model, poseStack, body.layout) > 0
                    && WoundPainter.inWorld(entity, partialTick)) {
                for (BodyBlood.Wound wound : body.wounds) {
                    if (wound.armourChecked) {
                        continue;
                    }
                    // The flag takes paint's result, so a false return leaves the wound pending
                    // for a later frame or another texture.
                    wound.triedOn(texture);
                    wound.armourChecked = WoundPainter.paint(
                            (width, height) -> bodies.armourFor(body, texture, width, height),
                            mask, wound, body.blood, entity, partialTick, now, cover);
                }
            }
        }

        WoundSkin skin = body.armour.get(texture);
        if (skin == null || skin.count == 0) {
            // Nothing painted onto this overlay.
            return;
        }

        // DRY_TIME times 20, floored at 1 so a zero setting never gives a zero duration: 0 gives
        // 1, 3 gives 60.
        skin.update(now, Math.max(1L, CruorClientConfig.DRY_TIME.get() * 20L), body.fade(now));
        // The finally block closes the wound pass even if the draw throws.
        WoundPass.begin();
        try {
            model.m_7695_(poseStack,
                    REMAP.begin(buffers.m_6299_(CruorRenderTypes.layerWound(skin.location)),
                            skin.copies, body.layout),
                    light, LivingEntityRenderer.m_115338_(entity, 0f), 1f, 1f, 1f, 1f);
        } finally {
            WoundPass.end();
        }
    }
}
