/* Stand-in for Forge's ConfigScreenHandler: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** The extension point a mod registers to get a config button in the mod list: makes the screen from its parent. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
