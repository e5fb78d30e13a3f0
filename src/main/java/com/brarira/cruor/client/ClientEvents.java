/*
 * Routes Forge client events into the blood systems. Each end-of-tick advances hit tracking, the
 * simulations and the vignette under one profiler section. World rendering draws each kind of mesh
 * at its own stage. Logging out saves and clears state, and the debug screen gets the stats lines.
 */
package com.brarira.cruor.client;

import com.brarira.cruor.client.body.RagdollWounds;
import com.brarira.cruor.client.dev.Perf;
import com.brarira.cruor.client.fallback.VanillaHitTracker;
import com.brarira.cruor.client.overlay.BloodVignette;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the simulations step once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing runs while the game is paused, so the blood clock freezes too.
        if (mc.m_91104_()) return;
        ProfilerFiller profiler = mc.m_91307_();
        // Every push here is matched by a pop.
        profiler.m_6180_("cruor");
        VanillaHitTracker.tick();
        // The level may be null. ClientBlood compares it with the level it holds to detect joins,
        // leaves and dimension changes.
        long perf = Perf.start();
        ClientBlood.tick(mc.f_91073_);
        Perf.end(Perf.TICK, perf);
        BloodVignette.INSTANCE.tick();
        profiler.m_7238_();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips a shader pack's shadow pass, so the blood meshes are drawn only in the main pass.
        if (mc.f_91073_ == null || ShaderPacks.shadowPass()) return;

        // Stains and plants draw after cutout blocks, so they sit on top of solid and cutout
        // terrain.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            mc.m_91307_().m_6180_("cruor_stains");
            long perf = Perf.start();
            ClientBlood.STAINS.render(event.getPoseStack(), event.getProjectionMatrix(),
                    event.getCamera().m_90583_(), event.getFrustum(), mc.f_91073_,
                    ClientBlood.COLLIDER, ClientBlood.time(), event.getPartialTick());
            Perf.end(Perf.RENDER_STAINS, perf);
            perf = Perf.start();
            ClientBlood.DROPLETS.renderPlants(event.getPoseStack(), event.getProjectionMatrix(),
                    event.getCamera(), mc.f_91073_, ClientBlood.time());
            Perf.end(Perf.RENDER_PLANTS, perf);
            mc.m_91307_().m_7238_();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            // Called once per frame, at this stage only.
            RagdollWounds.frameDone();
            mc.m_91307_().m_6180_("cruor_clouds");
            long perf = Perf.start();
            ClientBlood.CLOUDS.render(event.getPoseStack(), event.getProjectionMatrix(),
                    event.getCamera(), event.getPartialTick(), mc.f_91073_);
            Perf.end(Perf.RENDER_CLOUDS, perf);
            mc.m_91307_().m_7238_();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            mc.m_91307_().m_6180_("cruor_clouds");
            long perf = Perf.start();
            ClientBlood.CLOUDS.renderSurface(event.getPoseStack(), event.getProjectionMatrix(),
                    event.getCamera(), event.getPartialTick(), mc.f_91073_);
            Perf.end(Perf.RENDER_CLOUDS, perf);
            mc.m_91307_().m_7238_();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            mc.m_91307_().m_6180_("cruor_droplets");
            long perf = Perf.start();
            ClientBlood.DROPLETS.render(event.getPoseStack(), event.getProjectionMatrix(),
                    event.getCamera(), event.getPartialTick(), mc.f_91073_, ClientBlood.SPLATTER.hanging(),
                    ClientBlood.time());
            Perf.end(Perf.RENDER_DROPLETS, perf);
            mc.m_91307_().m_7238_();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Saves stains before the connection ends. Later ticks with a null level then find nothing
        // left to save.
        ClientBlood.leave();
        VanillaHitTracker.clear();
    }

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only runs while the debug overlay is open.
        if (mc.f_91073_ == null || !mc.f_91066_.f_92063_) return;

        List<String> left = event.getLeft();
        // When no line starts with "E: ", the stats go at the end. If that line is at index 5,
        // they go in starting at index 6.
        int at = left.size();

        // Right after the entity line, or at the end if there is none.
        for (int i = 0; i < left.size(); i++) {
            if (left.get(i).startsWith("E: ")) {
                at = i + 1;
                break;
            }
        }
        left.addAll(at, ClientBlood.stats());
    }
}
