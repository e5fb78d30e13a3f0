/* Stand-in for Forge's Event: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.eventbus.api;

/** Base of every event posted on a bus. Nothing here cancels one. */
public class Event {
    public boolean isCanceled() {
        return false;
    }
}
