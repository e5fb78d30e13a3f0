package com.brarira.cruor.client;

import com.brarira.cruor.Cruor;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = Cruor.MODID, dist = Dist.CLIENT)
public final class CruorClient {
    public CruorClient(ModContainer container) {
        // The config screen is opened from the mod list.
        container.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);
    }
}
