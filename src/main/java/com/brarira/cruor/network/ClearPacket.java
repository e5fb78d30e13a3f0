package com.brarira.cruor.network;

import com.brarira.cruor.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A payload with no fields; its arrival alone signals the client to clear.
 */
public record ClearPacket() {
    public static final ClearPacket INSTANCE = new ClearPacket();

    /**
     * Writes no bytes, and decode always returns INSTANCE, so the packet carries no data and every
     * received copy is the same object.
     */
    public void encode(FriendlyByteBuf buf) {
    }

    public static ClearPacket decode(FriendlyByteBuf buf) {
        return INSTANCE;
    }

    // Runs the client-side clear on the main thread instead of the network thread
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientPacketHandlers::handleClear));
        context.get().setPacketHandled(true);
    }
}
