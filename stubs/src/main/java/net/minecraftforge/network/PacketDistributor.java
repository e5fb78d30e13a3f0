/* Stand-in for Forge's PacketDistributor: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/** Picks the connections a message goes to. */
public class PacketDistributor<T> {
    /** One player's client. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            player -> player.f_8906_ == null || player.f_8906_.f_9742_ == null
                    ? List.of() : List.of(player.f_8906_.f_9742_));

    private final Function<T, List<Connection>> targets;

    private PacketDistributor(Function<T, List<Connection>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input.get()));
    }

    /** The resolved destination of one send. */
    public static final class PacketTarget {
        private final Supplier<List<Connection>> connections;

        PacketTarget(Supplier<List<Connection>> connections) {
            this.connections = connections;
        }

        /** The connections (sending ends) the message goes out on. */
        public List<Connection> getConnections() {
            return connections.get();
        }
    }
}
