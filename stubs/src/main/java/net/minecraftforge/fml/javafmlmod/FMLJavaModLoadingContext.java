/* Stand-in for Forge's FMLJavaModLoadingContext: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** A Java mod's loading context, which also holds the mod's own event bus. */
public class FMLJavaModLoadingContext extends ModLoadingContext {
    private final IEventBus modEventBus;

    /** Host hook; make it current with {@link ModLoadingContext#setCurrent}. */
    public FMLJavaModLoadingContext(String modId, IEventBus modEventBus) {
        super(modId);
        this.modEventBus = modEventBus;
    }

    /** @throws IllegalStateException when the current context is not a Java mod's */
    public static FMLJavaModLoadingContext get() {
        if (ModLoadingContext.get() instanceof FMLJavaModLoadingContext context) {
            return context;
        }
        throw new IllegalStateException("No Java mod is being loaded");
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
