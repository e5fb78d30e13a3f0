/* Stand-in for com.brarira.ragdollified's ClientRagdollRenderer: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.client;

import com.brarira.ragdollified.RagdollTransform;
import com.brarira.ragdollified.client.compat.VisualHealthCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Draws ragdolls and loose limbs in their skins; plain here: each takes its buffer and draws no geometry. */
public final class ClientRagdollRenderer {
    private ClientRagdollRenderer() {
    }

    public static void renderMobRagdoll(int entityId, ResourceLocation skin, PoseStack pose, MultiBufferSource buffers, int light) {
        buffers.m_6299_(RenderType.m_110458_(VisualHealthCompat.texture(entityId, skin)));
    }

    public static void renderPlayerBody(int entityId, ResourceLocation skin, PoseStack pose, MultiBufferSource buffers, int light) {
        renderMobRagdoll(entityId, skin, pose, buffers, light);
    }

    public static void renderSkeletonBody(int entityId, ResourceLocation skin, PoseStack pose, MultiBufferSource buffers, int light) {
        renderMobRagdoll(entityId, skin, pose, buffers, light);
    }

    public static void renderDetachedLimb(ClientDetachedLimb limb, RagdollTransform transform, PoseStack pose,
            MultiBufferSource buffers, int light) {
    }
}
