/*
 * Keeps the client-side tickers for integrations with other mods. initClient fills the list once
 * when Ragdollified is loaded, tick drives every ticker, and clear resets them. If building the
 * Ragdollified tickers fails, the failure is logged and nothing is added. A ticker that throws a
 * LinkageError while ticking is logged and dropped from the list for the rest of the session.
 */
package com.brarira.cruor.compat;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.compat.ragdollified.RagdollifiedCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.fml.ModList;

/**
 * Bleeding when another mod dismembers a body. Other mods are reached by
 * reflection, and a ticker that no longer matches the installed mod is turned off.
 */
public final class Compat {

    private Compat() {}

    public interface Ticker {
        void tick(ClientLevel level, long gameTime);

        void clear();
    }

    /**
     * Only initClient adds to this list, and only tick removes from it.
     */
    private static final List<Ticker> CLIENT = new ArrayList<>();

    public static void initClient() {
        if (ModList.get().isLoaded("ragdollified")) {
            try {
                CLIENT.addAll(RagdollifiedCompat.create(ModList.get().isLoaded("ragdollifiedamp")));
            } catch (ReflectiveOperationException | LinkageError e) {
                Cruor.LOGGER.warn("Ragdollified is installed but isn't a version Cruor knows; limbs won't bleed: {}", e.toString());
            }
        }
    }

    public static void tick(ClientLevel level, long gameTime) {
        var it = CLIENT.iterator();
        while (it.hasNext()) {
            var ticker = it.next();
            try {
                ticker.tick(level, gameTime);
            } catch (LinkageError e) {
                Cruor.LOGGER.warn("Turning off {}, which doesn't match the installed mod: {}", ticker.getClass().getSimpleName(), e.toString());
                // Removing through the iterator keeps the loop valid while it runs. Any error that
                // isn't a LinkageError still propagates.
                it.remove();
            }
        }
    }

    public static void clear() {
        // Only each ticker's own state is reset. The list keeps all its tickers.
        for (var ticker : CLIENT) ticker.clear();
    }
}
