/* Stand-in for com.brarira.ragdollifiedmc's CorpseHands: a plain replacement with only what Cruor calls; not that mod's code. */
package com.brarira.ragdollifiedmc.client;

/** The player's hands on corpses. */
public final class CorpseHands {
    private CorpseHands() {
    }

    /** A blade drawn across corpse {@code id} from an origin along a direction; the cut itself is this mod's and plain here. */
    public static void bladeCut(int id, double originX, double originY, double originZ,
            double dirX, double dirY, double dirZ) {
    }
}
