/* Stand-in for Minecraft's SoundEvent: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound; playing it is the sound manager's business. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** A sound event whose range grows with its volume. */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation m_11660_() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SoundEvent s && location.equals(s.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
