/* Stand-in for Minecraft's Options: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client;

/** The few client options the mod reads. */
public class Options {
    /** The debug screen is shown. */
    public boolean f_92063_;
    /** The GUI is hidden. */
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);

    Options() {
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    /** Field of view, degrees (this and the next two named as the dev scripts call them). */
    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }
}
