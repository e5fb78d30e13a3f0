package com.brarira.cruor.compat.entity_model_features;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;

/** Finds the texture an EMF part carries in its own right. */
public final class EmfParts {
    private EmfParts() {}

    /**
     * Set before the lookup, so a failed lookup is not retried on later calls.
     */
    private static boolean looked;
    private static Field override;

    /** Null when the part has no texture of its own, or EMF's field can't be read. */
    public static ResourceLocation texture(Object part) {
        if (!looked) {
            looked = true;
            try {
                Class<?> cls = Class.forName("traben.entity_model_features.models.parts.EMFModelPart");
                // getField finds only public fields.
                override = cls.getField("textureOverride");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                override = null;
            }
        }
        if (override == null) {
            return null;
        }
        try {
            // A null or non-ResourceLocation value gives null. IllegalArgumentException covers a
            // part that isn't an EMFModelPart.
            return override.get(part) instanceof ResourceLocation rl ? rl : null;
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
            return null;
        }
    }
}
