/* Stand-in for Minecraft's SoundSource: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.sounds;

/** Sound categories (each with its own volume slider in the game). */
public enum SoundSource {
    NEUTRAL("neutral");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
