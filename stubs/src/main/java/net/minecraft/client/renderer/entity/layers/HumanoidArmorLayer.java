/* Stand-in for Minecraft's HumanoidArmorLayer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Draws the armour a living entity wears: the inner model for leggings, the outer for the rest. */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};

    private final A inner;
    private final A outer;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A inner, A outer) {
        super(renderer);
        this.inner = inner;
        this.outer = outer;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            renderArmorPiece(pose, buffers, entity, slot, light, slot == EquipmentSlot.LEGS ? inner : outer);
        }
    }

    /** Draws the piece worn in one slot, if it is armour for that slot; every part of the model shows. */
    protected void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light,
                                    A model) {
        ItemStack stack = entity.m_6844_(slot);
        if (stack.m_41720_() instanceof ArmorItem item && item.m_40402_() == slot) {
            RenderType type = armourType(getArmorResource(entity, stack, slot, null));
            // Unlike the game, which first copies the parent model's pose into the armour model
            // and shows only the parts the slot covers, this stub draws the whole model unposed,
            // with no dye tint, trim or enchantment glint.
            model.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * The armour texture: {@code <namespace>:textures/models/armor/<material>_layer_<1|2>[_<type>].png},
     * the material being the item name before its last underscore; layer 2 is for leggings.
     */
    public ResourceLocation getArmorResource(Entity entity, ItemStack stack, EquipmentSlot slot, String type) {
        ResourceLocation item = ResourceLocation.m_135820_(stack.m_41720_().toString());
        String namespace = item == null ? "minecraft" : item.m_135827_();
        String name = item == null ? stack.m_41720_().toString() : item.m_135815_();
        int cut = name.lastIndexOf('_');
        // The material comes from the item's name here, so iron_chestplate gives iron, while Forge
        // takes it from the armour material's name.
        String material = cut > 0 ? name.substring(0, cut) : name;
        return new ResourceLocation(namespace, "textures/models/armor/" + material + "_layer_"
                + (slot == EquipmentSlot.LEGS ? 2 : 1) + (type == null ? "" : "_" + type) + ".png");
    }

    private static RenderType armourType(ResourceLocation texture) {
        synchronized (TYPES) {
            return TYPES.computeIfAbsent(texture, t -> RenderType.m_173215_("armor_cutout_no_cull",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110671_(RenderStateShard.f_110152_)
                            .m_110677_(RenderStateShard.f_110154_)
                            .m_110669_(RenderStateShard.f_110118_)
                            .m_110691_(true)));
        }
    }
}
