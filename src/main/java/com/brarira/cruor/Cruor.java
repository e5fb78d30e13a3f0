/*
 * Mod entry point. The constructor hooks common setup onto the mod event bus and registers the
 * common and client config specs. Common setup then registers the network channel. id builds
 * resource locations in the mod's namespace.
 */
package com.brarira.cruor;

import com.mojang.logging.LogUtils;
import com.brarira.cruor.client.CruorClient;
import com.brarira.cruor.network.CruorNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(Cruor.MODID)
public class Cruor {

	public static final String MODID = "cruor";
	public static final Logger LOGGER = LogUtils.getLogger();

	public Cruor() {
		IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
		modBus.addListener(this::commonSetup);

		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CruorConfig.SPEC);
		ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CruorClientConfig.SPEC);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> CruorClient::new);
	}

	private void commonSetup(final FMLCommonSetupEvent event) {
		// Common setup can run off the main thread, so enqueueWork defers network registration to
		// run on the main thread once setup finishes.
		event.enqueueWork(CruorNetwork::register);
	}

	/** A resource location in the mod's namespace. */
	public static net.minecraft.resources.ResourceLocation id(String path) {
		return new net.minecraft.resources.ResourceLocation(MODID, path);
	}
}
