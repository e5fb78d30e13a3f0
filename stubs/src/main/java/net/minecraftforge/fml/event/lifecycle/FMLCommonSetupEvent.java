/* Stand-in for Forge's FMLCommonSetupEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus once registries are ready, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
