/* Stand-in for Forge's LogicalSide: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml;

/** The logical side a piece of work belongs to: the client's main thread or the server's. */
public enum LogicalSide {
    CLIENT,
    SERVER
}
