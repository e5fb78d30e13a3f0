package com.brarira.cruor.client;

import com.brarira.cruor.client.blood.BloodTypes;
import com.brarira.cruor.client.body.WoundLayer;
import com.brarira.cruor.client.decal.StainSprites;
import com.brarira.cruor.client.overlay.BloodVignette;
import com.brarira.cruor.compat.Compat;

import java.io.IOException;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Mod-bus client setup: integrations, reload listeners, shaders, wound layers and the vignette overlay. */
@Mod.EventBusSubscriber(modid = "cruor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    private ClientSetup() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Both tasks are queued to run on the main thread, after parallel setup.
        event.enqueueWork(Compat::initClient);
        event.enqueueWork(SpecularMaps::register);
    }

    /** Reload listeners for the blood types and the stain sprites. */
    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(BloodTypes.INSTANCE);
        event.registerReloadListener(StainSprites.INSTANCE);
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        CruorShaders.register(event);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every living renderer, modded ones included, gets the wound layer
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // Renderers whose type is not living, such as items, are skipped. The cast to Object
            // lets the instanceof check compile against the declared return type.
            if ((Object) event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> living) {
                addWounds(living);
            }
        }
        // Player renderers are not registered by entity type, so each skin model is handled
        // separately here.
        for (String model : event.getSkins()) {
            EntityRenderer<?> player = event.getSkin(model);
            if (player instanceof LivingEntityRenderer<?, ?> living) {
                addWounds(living);
            }
        }
    }

    // Raw type, so the layer fits any renderer's generics
    private static void addWounds(LivingEntityRenderer renderer) {
        renderer.addLayer(new WoundLayer<>(renderer));
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // The vignette is drawn above the camera overlays, such as the pumpkin blur; the portal
        // overlay is the last of them.
        event.registerAbove(VanillaGuiOverlay.PORTAL.id(),
                "blood", BloodVignette.INSTANCE);
    }
}
