/* Stand-in for Forge's NetworkRegistry: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Makes the mods' channels and routes arriving payloads to them by name. */
public class NetworkRegistry {
    /** The version a side reports for a channel it does not have. */
    public static final MarkerVersion ABSENT = new MarkerVersion("ABSENT");
    /** The version a vanilla remote reports for every channel. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";

    public record MarkerVersion(String version) {
    }

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    /** @throws IllegalArgumentException when a channel of that name exists */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions,
                serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " is registered twice");
        }
        return channel;
    }

    /** Hands a payload that arrived on {@code receiver} to the channel of that name, if there is one. */
    public static void deliver(ResourceLocation channel, byte[] payload, Connection receiver) {
        SimpleChannel target = CHANNELS.get(channel);
        if (target != null) {
            target.receive(payload, receiver);
        }
    }

    /**
     * Host hook: the login handshake over a linked pair. Each side offers every registered channel
     * at its version when it has the mods ({@code serverModded}/{@code clientModded}), else
     * {@link #ABSENT}. Each channel asks its acceptors about the other side's version; a refusal
     * ends the handshake with false, as the game would disconnect, and nothing is marked.
     * Otherwise channels both sides have are marked present on both ends.
     */
    public static boolean handshake(Connection serverEnd, Connection clientEnd, boolean serverModded,
            boolean clientModded) {
        for (SimpleChannel channel : CHANNELS.values()) {
            String serverVersion = serverModded ? channel.getProtocolVersion() : ABSENT.version();
            String clientVersion = clientModded ? channel.getProtocolVersion() : ABSENT.version();
            if (!channel.clientAccepts(serverVersion) || !channel.serverAccepts(clientVersion)) {
                return false;
            }
        }
        boolean both = serverModded && clientModded;
        for (ResourceLocation name : CHANNELS.keySet()) {
            serverEnd.markRemoteChannel(name, both);
            clientEnd.markRemoteChannel(name, both);
        }
        return true;
    }
}
