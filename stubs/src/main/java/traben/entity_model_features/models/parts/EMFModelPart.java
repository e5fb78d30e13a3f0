/* Stand-in for traben.entity_model_features' EMFModelPart: a plain replacement with only what Cruor calls; not that mod's code. */
package traben.entity_model_features.models.parts;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/** A model part replaced by a model file, which may carry a texture of its own. */
public class EMFModelPart extends ModelPart {
    public ResourceLocation textureOverride;

    public EMFModelPart(Map<String, ModelPart> children) {
        super(children);
    }

    /** Draws the part as the game would. */
    public void renderLikeVanilla(PoseStack pose, VertexConsumer out, int light, int overlay,
            float red, float green, float blue, float alpha) {
        m_104301_(pose, out, light, overlay, red, green, blue, alpha);
    }

    /** Draws the part, in its own texture when it has one (here: into the same consumer). */
    public void renderWithTextureOverride(PoseStack pose, VertexConsumer out, int light, int overlay,
            float red, float green, float blue, float alpha) {
        renderLikeVanilla(pose, out, light, overlay, red, green, blue, alpha);
    }
}
