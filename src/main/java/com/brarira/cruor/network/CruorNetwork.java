/*
 * Creates the single channel that carries Cruor's packets and registers its two server-to-client
 * messages. register must run before sendTo is used, and both sides must register in the same
 * order so the message ids line up. hasCruor lets callers skip players whose connection lacks the
 * channel.
 */
package com.brarira.cruor.network;

import com.brarira.cruor.Cruor;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Cruor's networking channel. Server → client only.
 *
 * <p>The accept tests admit Cruor's own protocol version as well as an absent channel or a vanilla
 * remote, so a side without Cruor can still connect.
 */
public final class CruorNetwork {

    /**
     * Changing this string makes peers on a different Cruor protocol refuse the connection, while
     * accepts still admits peers without Cruor.
     */
    private static final String PROTOCOL = "4";

    private CruorNetwork() {}

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        Cruor.id("main"),
        () -> PROTOCOL,
        CruorNetwork::accepts,
        CruorNetwork::accepts);

    /**
     * The same test serves as both the client-side and the server-side check of the handshake.
     */
    private static boolean accepts(String version) {
        return PROTOCOL.equals(version)
            || NetworkRegistry.ABSENT.version().equals(version)
            || NetworkRegistry.ACCEPTVANILLA.equals(version);
    }

    public static void register() {
        // Message ids come from this counter in call order, so BleedPacket gets 0 and ClearPacket
        // gets 1, and inserting or reordering registrations shifts them.
        int id = 0;
        CHANNEL.registerMessage(id++, BleedPacket.class, BleedPacket::encode, BleedPacket::decode,
                BleedPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ClearPacket.class, ClearPacket::encode, ClearPacket::decode,
                ClearPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Whether this player's connection has Cruor's channel. */
    public static boolean hasCruor(ServerPlayer player) {
        return CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /** Sends a packet to one player. */
    public static void sendTo(ServerPlayer player, Object message) {
        // Delivers the message only to the given player.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
