/* Stand-in for Forge's ModLoadingContext: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * What a mod registers while it is being loaded: its configs and extension points. The host
 * makes the mod's context current ({@link #setCurrent}) before constructing the mod.
 */
public class ModLoadingContext {
    private static volatile ModLoadingContext current = new ModLoadingContext("minecraft");

    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensions = new LinkedHashMap<>();

    /** Host hook. */
    public ModLoadingContext(String modId) {
        this.modId = modId;
    }

    public static ModLoadingContext get() {
        return current;
    }

    /** Host hook: the context {@link #get()} returns from now on. */
    public static void setCurrent(ModLoadingContext context) {
        current = context;
    }

    /** The id of the mod being loaded. */
    public String getActiveNamespace() {
        return modId;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /** Host hook: the configs registered so far, to load and save. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** Host hook: the extension registered for a point, made afresh by its supplier. */
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        Supplier<?> supplier = extensions.get(point);
        return supplier == null ? Optional.empty() : Optional.of(point.cast(supplier.get()));
    }
}
