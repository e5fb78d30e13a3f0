/*
 * Turns each server-side living damage event into one BleedPacket for players who run Cruor.
 * DamageCategory classifies the hit and HitResolver locates it. The impact goes out as an offset
 * from the victim's position. Config values switch sending on, set the smallest damage that counts
 * and set the send range.
 */
package com.brarira.cruor.event;

import com.brarira.cruor.CruorConfig;
import com.brarira.cruor.hit.DamageCategory;
import com.brarira.cruor.hit.HitResolver;
import com.brarira.cruor.network.BleedPacket;
import com.brarira.cruor.network.CruorNetwork;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cruor")
public final class DamageEvents {
    private DamageEvents() {}

    /** Sends a bleed packet for each uncancelled hit to nearby players that have Cruor. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.isCanceled() || !CruorConfig.SEND_HITS.get()) return;

        LivingEntity victim = event.getEntity();
        // Stops on the client side, where the level isn't a ServerLevel.
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;

        float damage = event.getAmount();
        if (damage < CruorConfig.MIN_DAMAGE.get()) return;

        DamageCategory category = DamageCategory.of(event.getSource());
        if (category == DamageCategory.NONE) return;

        // Impact point and direction, worked out against the victim's bounding box.
        HitResolver.Hit hit = HitResolver.resolve(victim, event.getSource());
        Vec3 offset = hit.impact().m_82546_(victim.m_20182_()); // impact, victim-local

        // Flags a kill when the damage is at least what m_21223_ returns, for example 6 against 5
        // or 5 against 5.
        boolean kill = damage >= victim.m_21223_();
        LivingEntity melee = HitResolver.melee(event.getSource());

        // Built once and sent unchanged to every recipient. The attacker id is -1 when the hit
        // isn't melee.
        BleedPacket packet = new BleedPacket(
                victim.m_19879_(),
                melee == null ? -1 : melee.m_19879_(),
                (float) offset.f_82479_, (float) offset.f_82480_, (float) offset.f_82481_,
                (float) hit.direction().f_82479_, (float) hit.direction().f_82480_, (float) hit.direction().f_82481_,
                damage, hit.speed(),
                category, kill,
                victim.m_217043_().m_188502_());

        double range = CruorConfig.SEND_RANGE.get();
        // Squared once so that each player's m_20280_ value can be compared without a root. A
        // range of 32 gives 1024.
        double rangeSq = range * range;

        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(victim) > rangeSq) continue;
            if (!CruorNetwork.hasCruor(player)) continue;
            CruorNetwork.sendTo(player, packet);
        }
    }
}
