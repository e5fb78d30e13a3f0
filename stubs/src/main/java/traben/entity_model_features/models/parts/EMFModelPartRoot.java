/* Stand-in for traben.entity_model_features' EMFModelPartRoot: a plain replacement with only what Cruor calls; not that mod's code. */
package traben.entity_model_features.models.parts;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** The root of a replaced model, which animates its parts before they draw. */
public class EMFModelPartRoot extends EMFModelPart {
    public EMFModelPartRoot(Map<String, ModelPart> children) {
        super(children);
    }

    /** Poses the parts from the model file's animations; there are none here. */
    public void animate() {
    }
}
