/* Stand-in for Forge's NetworkDirection: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a message travels. */
public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
