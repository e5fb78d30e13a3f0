/* Stand-in for Minecraft's Options: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client;

/** The few client options the mod reads. */
public class Options {
    /** The debug screen is shown. */
    public boolean f_92063_;
    /** The GUI is hidden. */
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    Options() {
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
