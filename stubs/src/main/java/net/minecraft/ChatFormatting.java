/* Stand-in for Minecraft's ChatFormatting: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft;

/** Text formatting codes. */
public enum ChatFormatting {
    YELLOW('e');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
