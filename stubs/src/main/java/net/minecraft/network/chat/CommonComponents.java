/* Stand-in for Minecraft's CommonComponents: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.network.chat;

/** Shared GUI texts. */
public final class CommonComponents {
    /** "Done". */
    public static final Component f_130655_ = Component.m_264642_("gui.done", "Done");
    /** "Cancel". */
    public static final Component f_130656_ = Component.m_264642_("gui.cancel", "Cancel");

    private CommonComponents() {
    }
}
