/* Stand-in for Forge's FMLClientSetupEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus after common setup, on the client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
