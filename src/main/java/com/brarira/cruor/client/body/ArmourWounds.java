/*
 * Draws wound overlays on a worn armour piece, one equipment slot per call. It paints any wound
 * not yet checked against armour onto a per-texture WoundSkin through WoundPainter. It then
 * renders the armour model a second time with that skin's render type, remapped to the body's
 * layout.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.CruorRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public final class ArmourWounds {

    private ArmourWounds() {}

    private static final SharedUvs.Remap REMAP = new SharedUvs.Remap();

    public static void render(HumanoidArmorLayer<?, ?, ?> layer, PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot, int light, HumanoidModel<?> baseModel) {
        if (!CruorClientConfig.WOUNDS.get() || entity.m_20145_()) {
            return;
        }
        BodyBlood bodies = ClientBlood.BODIES;
        BodyBlood.Body body = bodies.body(entity.m_19879_());
        if (body == null) {
            return;
        }
        ItemStack stack = entity.m_6844_(slot);
        // Only an ArmorItem worn in its own slot is handled.
        if (!(stack.m_41720_() instanceof ArmorItem item) || item.m_40402_() != slot) {
            return;
        }
        Model model = ForgeHooksClient.getArmorModel(entity, stack, slot, baseModel);
        ResourceLocation texture = layer.getArmorResource(entity, stack, slot, null);
        // Records every armour texture seen on this body.
        body.gear.add(texture);
        long now = bodies.now();

        // Painting is tried only while some wound still lacks an armour check, so settled wounds
        // cost nothing per frame.
        boolean pending = false;
        for (BodyBlood.Wound wound : body.wounds) {
            pending |= !wound.armourChecked;
        }
        if (pending && CruorClientConfig.ARMOUR_WOUNDS.get()) {
            SkinMasks.Mask mask = SkinMasks.get(texture);
            float partialTick = Minecraft.m_91087_().m_91296_();
            if (mask != null && WoundPainter.capture(model, poseStack, body.layout) > 0 && WoundPainter.inWorld(entity, partialTick)) {
                for (BodyBlood.Wound wound : body.wounds) {
                    if (wound.armourChecked) {
                        continue;
                    }
                    wound.triedOn(texture);
                    // armourChecked takes paint's result, so a wound whose paint fails is tried
                    // again on a later frame; the lambda lets bodies.armourFor supply this
                    // texture's skin at the size paint asks for.
                    wound.armourChecked = WoundPainter.paint(
                            (width, height) -> bodies.armourFor(body, texture, width, height),
                            mask, wound, body.blood, entity, partialTick, now, WoundPainter.Cover.ARMOUR);
                }
            }
        }

        WoundSkin skin = body.armour.get(texture);
        if (skin == null || skin.count == 0) {
            return;
        }
        // DRY_TIME is multiplied by 20 into ticks, so 30 gives 600, and 0 is raised to 1 tick.
        skin.update(now, Math.max(1L, ((long) CruorClientConfig.DRY_TIME.get()) * 20L), body.fade(now));
        // WoundPass.end runs in finally, so a failed draw cannot leave the pass open.
        WoundPass.begin();
        try {
            // The shared REMAP is begun again on each call with this skin's copies and the body
            // layout before the model writes its vertices, with a white, opaque tint.
            model.m_7695_(poseStack,
                    REMAP.begin(buffers.m_6299_(CruorRenderTypes.armourWound(skin.location)), skin.copies, body.layout),
                    light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        } finally {
            WoundPass.end();
        }
    }
}
