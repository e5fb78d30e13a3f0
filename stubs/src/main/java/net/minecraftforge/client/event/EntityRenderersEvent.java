/* Stand-in for Forge's EntityRenderersEvent: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus around the making of entity renderers. */
public abstract class EntityRenderersEvent extends Event {
    /** Once every renderer exists: mods may add render layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<String, EntityRenderer<? extends Player>> skins;

        /** The renderers by entity type, and the player renderers by skin model name ("default", "slim"). */
        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                Map<String, EntityRenderer<? extends Player>> skins) {
            this.renderers = renderers;
            this.skins = skins;
        }

        /** The renderer of an entity type, or null. */
        public EntityRenderer<?> getRenderer(EntityType<?> entityType) {
            return renderers.get(entityType);
        }

        public Set<String> getSkins() {
            return skins.keySet();
        }

        /** The player renderer of a skin model, or null. */
        public EntityRenderer<? extends Player> getSkin(String skinName) {
            return skins.get(skinName);
        }
    }
}
