/* Stand-in for traben.entity_model_features' EMFModelPartCustom: a plain replacement with only what Cruor calls; not that mod's code. */
package traben.entity_model_features.models.parts;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** A part a model file adds that the game's model lacks. */
public class EMFModelPartCustom extends EMFModelPart {
    public EMFModelPartCustom(Map<String, ModelPart> children) {
        super(children);
    }
}
