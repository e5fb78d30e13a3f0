/*
 * Carries one hit's blood data from server to client. Encode writes the fields in a fixed order,
 * decode reads them back in that same order, and handle queues the client-side spawn onto the main
 * thread. Any field added must be written and read at the same position on both sides.
 */
package com.brarira.cruor.network;

import com.brarira.cruor.client.ClientPacketHandlers;
import com.brarira.cruor.hit.DamageCategory;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells clients to spawn blood for a hit on {@code entityId}, starting at the given offset from that
 * entity and moving along the given direction at {@code speed}. {@code attackerId} is the attacking
 * entity's id, or -1 when there is none.
 *
 * <p>The wound {@code category} is sent so the client renders that kind of blood; {@code fatal} marks
 * a killing hit. The {@code seed} lets the client vary the splatter.
 */
public record BleedPacket(int entityId, int attackerId, float offsetX, float offsetY, float offsetZ,
                          float dirX, float dirY, float dirZ, float damage, float speed,
                          DamageCategory category, boolean fatal, int seed) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(attackerId + 1); // shift so -1 (no attacker) encodes compactly as a VarInt
        buf.writeFloat(offsetX);
        buf.writeFloat(offsetY);
        buf.writeFloat(offsetZ);
        buf.writeFloat(dirX);
        buf.writeFloat(dirY);
        buf.writeFloat(dirZ);
        buf.writeFloat(damage);
        buf.writeFloat(speed);
        // The category travels as its ordinal in a single byte, so the order of DamageCategory
        // constants is part of the wire format, and reordering them changes what a received value
        // means.
        buf.writeByte(category.ordinal());
        buf.writeBoolean(fatal);
        buf.writeInt(seed);
    }

    public static BleedPacket decode(FriendlyByteBuf buf) {
        // The two ints are read in field order: the first is entityId, and the second has the +1
        // shift undone, so a written 0 comes back as -1 for no attacker.
        return new BleedPacket(buf.m_130242_(), buf.m_130242_() - 1,
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(),
                DamageCategory.byId(buf.readByte()), buf.readBoolean(), buf.readInt());
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // enqueueWork moves the work off the network thread, and DistExecutor keeps
        // ClientPacketHandlers from being loaded on a dedicated server.
        context.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleBleed(this)));
        // Marks the packet handled right away, before the queued work has run.
        context.get().setPacketHandled(true);
    }
}
