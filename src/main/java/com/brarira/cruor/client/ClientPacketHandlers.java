/*
 * Turns bleed packets into calls to ClientBlood.hit. It rebuilds the hit point from an offset
 * relative to the victim's client position, and a clear packet wipes all blood. Packets naming an
 * unknown or non-living victim are dropped.
 */
package com.brarira.cruor.client;

import com.brarira.cruor.network.BleedPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Packet handling that touches client-only code.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    public static void handleClear() {
        ClientBlood.wipe();
    }

    public static void handleBleed(BleedPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Entity entity = mc.f_91073_.m_6815_(packet.entityId());
        if (!(entity instanceof LivingEntity victim)) return;

        // The offset is added to the victim's current client-side position, not to where the
        // server saw the hit.
        Vec3 point = victim.m_20182_().m_82520_(packet.offsetX(), packet.offsetY(), packet.offsetZ());
        Vec3 worldDir = new Vec3(packet.dirX(), packet.dirY(), packet.dirZ());

        // A missing or non-living attacker becomes null, and hit then skips gear blood and
        // back-spatter.
        LivingEntity attacker = mc.f_91073_.m_6815_(packet.attackerId()) instanceof LivingEntity living ? living : null;

        ClientBlood.hit(victim, attacker, point, worldDir,
                packet.damage(), packet.speed(), packet.category(), packet.fatal(), packet.seed());
    }
}
