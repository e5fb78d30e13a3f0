/* Stand-in for Minecraft's IntegratedServer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server running inside the client for a single-player world. */
public class IntegratedServer extends MinecraftServer {
}
