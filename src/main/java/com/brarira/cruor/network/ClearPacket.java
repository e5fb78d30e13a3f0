package com.brarira.cruor.network;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.client.ClientPacketHandlers;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A payload with no fields; its arrival alone signals the client to clear.
 */
public record ClearPacket() implements CustomPacketPayload {
    public static final ClearPacket INSTANCE = new ClearPacket();

    /**
     * The id must match on both sides for the payload to be routed here.
     */
    public static final Type<ClearPacket> TYPE =
            new Type<>(Cruor.id("clear"));

    /**
     * StreamCodec.unit writes no bytes and always decodes to INSTANCE, so the packet carries no
     * data and every received copy is the same object.
     */
    public static final StreamCodec<FriendlyByteBuf, ClearPacket> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<ClearPacket> type() {
        return TYPE;
    }

    // Runs the client-side clear on the main thread instead of the network thread
    public void handle(IPayloadContext context) {
        context.enqueueWork(ClientPacketHandlers::handleClear);
    }
}
