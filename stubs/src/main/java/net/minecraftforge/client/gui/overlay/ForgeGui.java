/* Stand-in for Forge's ForgeGui: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.gui.overlay;

/** The in-game GUI that draws the overlays; the mod's overlay reads nothing from it. */
public class ForgeGui {
    /** Host hook. */
    public ForgeGui() {
    }
}
