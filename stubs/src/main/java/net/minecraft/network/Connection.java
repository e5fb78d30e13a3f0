/* Stand-in for Minecraft's Connection: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkRegistry;

/**
 * One end of a player's connection. The host links a server end to a client end; custom payloads
 * sent on one end arrive at the other end's channel. Each end knows which channels its remote has.
 */
public class Connection {
    private final LogicalSide side;
    private final Set<ResourceLocation> remoteChannels = ConcurrentHashMap.newKeySet();
    private volatile Connection peer;

    /** Host hook: {@code side} is the side this end lives on. */
    public Connection(LogicalSide side) {
        this.side = side;
    }

    /** Host hook: joins a server end and a client end into one loopback. */
    public static void link(Connection serverEnd, Connection clientEnd) {
        if (serverEnd.side != LogicalSide.SERVER || clientEnd.side != LogicalSide.CLIENT) {
            throw new IllegalArgumentException("link takes a server end, then a client end");
        }
        serverEnd.peer = clientEnd;
        clientEnd.peer = serverEnd;
    }

    /** Host hook: records whether the remote end has this channel. */
    public void markRemoteChannel(ResourceLocation channel, boolean present) {
        if (present) {
            remoteChannels.add(channel);
        } else {
            remoteChannels.remove(channel);
        }
    }

    public boolean hasRemoteChannel(ResourceLocation channel) {
        return remoteChannels.contains(channel);
    }

    public LogicalSide getSide() {
        return side;
    }

    /**
     * Sends a custom payload to the linked end, which hands it to its channel of that name.
     * Returns false when there is no linked end or the remote lacks the channel (it would ignore it).
     */
    public boolean sendPayload(ResourceLocation channel, byte[] payload) {
        Connection other = peer;
        if (other == null || !hasRemoteChannel(channel)) return false;
        NetworkRegistry.deliver(channel, payload, other);
        return true;
    }
}
