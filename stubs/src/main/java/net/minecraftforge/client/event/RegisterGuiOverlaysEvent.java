/* Stand-in for Forge's RegisterGuiOverlaysEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

/** Posted on the mod bus to add GUI overlays, placed relative to the vanilla ones. */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<ResourceLocation> order = new ArrayList<>();
    private final Map<ResourceLocation, IGuiOverlay> overlays = new HashMap<>();

    /** Starts with the vanilla overlays, in drawing order. */
    public RegisterGuiOverlaysEvent() {
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            order.add(overlay.id());
        }
    }

    /**
     * Adds an overlay drawn right after {@code other}, as {@code <current mod id>:<id>}.
     * @throws IllegalArgumentException for an unknown {@code other} or an id in use
     */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = order.indexOf(other);
        if (at < 0) {
            throw new IllegalArgumentException("No overlay " + other + " to register above");
        }
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (order.contains(key)) {
            throw new IllegalArgumentException("Overlay " + key + " registered twice");
        }
        order.add(at + 1, key);
        overlays.put(key, overlay);
    }

    /** Host hook: every overlay id in drawing order, mapped to the mod's overlay (null for a vanilla one). */
    public Map<ResourceLocation, IGuiOverlay> getOverlays() {
        Map<ResourceLocation, IGuiOverlay> all = new LinkedHashMap<>();
        for (ResourceLocation id : order) {
            all.put(id, overlays.get(id));
        }
        return all;
    }
}
