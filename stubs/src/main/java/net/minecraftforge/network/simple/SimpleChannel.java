/* Stand-in for Forge's SimpleChannel: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of indexed messages. A sent message is written as its index byte and its encoder's
 * bytes; the receiving end reads the index, decodes, and calls the handler with a context.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    /** Made by {@code NetworkRegistry.newSimpleChannel}. */
    public SimpleChannel(ResourceLocation name, Supplier<String> protocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /** @throws IllegalArgumentException for an index outside 0..255, or an index or type used twice */
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index out of range: " + index);
        }
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        if (byIndex.putIfAbsent(index, message) != null || byType.putIfAbsent(messageType, message) != null) {
            throw new IllegalArgumentException("Message " + messageType.getName() + " or index " + index
                    + " registered twice on " + name);
        }
    }

    /** Whether the other end of this connection has the channel. */
    public boolean isRemotePresent(Connection connection) {
        return connection.hasRemoteChannel(name);
    }

    /** Encodes the message and sends it on each of the target's connections. */
    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        for (Connection connection : target.getConnections()) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            buf.writeByte(registered.index);
            registered.encoder.accept(message, buf);
            byte[] wire = new byte[buf.readableBytes()];
            buf.readBytes(wire);
            connection.sendPayload(name, wire);
        }
    }

    /** Decodes a payload that arrived on {@code receiver} and calls its message's handler. */
    public void receive(byte[] payload, Connection receiver) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeBytes(payload);
        int index = buf.readByte() & 0xFF;
        Message<?> message = byIndex.get(index);
        if (message == null) {
            throw new IllegalStateException("Unknown message index " + index + " on channel " + name);
        }
        NetworkDirection direction = receiver.getSide() == LogicalSide.CLIENT
                ? NetworkDirection.PLAY_TO_CLIENT : NetworkDirection.PLAY_TO_SERVER;
        if (message.direction.isPresent() && message.direction.get() != direction) {
            return; // a message that may not travel this way is dropped
        }
        handle(message, buf, new NetworkEvent.Context(direction));
    }

    private static <M> void handle(Message<M> message, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M decoded = message.decoder.apply(buf);
        message.handler.accept(decoded, () -> context);
    }

    public String getProtocolVersion() {
        return protocolVersion.get();
    }

    /** Whether a client accepts a server that reports this version of the channel. */
    public boolean clientAccepts(String serverVersion) {
        return clientAcceptedVersions.test(serverVersion);
    }

    /** Whether a server accepts a client that reports this version of the channel. */
    public boolean serverAccepts(String clientVersion) {
        return serverAcceptedVersions.test(clientVersion);
    }
}
