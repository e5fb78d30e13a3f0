/* Stand-in for Forge's IGuiOverlay: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

/** Something drawn over the game each frame, in the GUI pass. */
@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
