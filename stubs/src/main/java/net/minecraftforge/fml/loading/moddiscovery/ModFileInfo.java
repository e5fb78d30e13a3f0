/* Stand-in for Forge's ModFileInfo: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.loading.moddiscovery;

/** The file a mod was found in; only its presence is read. */
public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    @Override
    public String toString() {
        return "ModFileInfo[" + modId + "]";
    }
}
