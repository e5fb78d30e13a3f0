/* Stand-in for com.brarira.ragdollified's VisualHealthCompat: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollified.client.compat;

import net.minecraft.resources.ResourceLocation;

/** Picks the texture a body is drawn with; here always the base skin, with nothing kept per body. */
public final class VisualHealthCompat {
    private VisualHealthCompat() {
    }

    public static ResourceLocation texture(Object renderData, ResourceLocation base) {
        return base;
    }

    /** Moves what is kept for one body's render data to another. */
    public static void transferTo(Object oldKey, Object newKey) {
    }

    /** Forgets what is kept for a body's render data. */
    public static void evict(Object renderData) {
    }
}
