/* Stand-in for Forge's EventPriority: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.eventbus.api;

/** Order in which listeners hear an event: HIGHEST first, LOWEST last. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
