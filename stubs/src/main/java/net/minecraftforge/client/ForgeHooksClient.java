/* Stand-in for Forge's ForgeHooksClient: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** The model to draw armour with; no item here brings its own, so the layer's model. */
    public static Model getArmorModel(LivingEntity entity, ItemStack itemStack, EquipmentSlot slot,
            HumanoidModel<?> defaultModel) {
        return defaultModel;
    }
}
