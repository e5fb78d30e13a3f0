/* Stand-in for Forge's LoadingModList: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/** The mod list as seen while mixins are chosen; it reads the host-filled {@link ModList}. */
public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private LoadingModList() {
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The file of the mod with this id, or null when that mod is not present. */
    public ModFileInfo getModFileById(String modId) {
        return ModList.get().isLoaded(modId) ? new ModFileInfo(modId) : null;
    }
}
