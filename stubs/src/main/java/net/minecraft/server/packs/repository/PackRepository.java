/* Stand-in for Minecraft's PackRepository: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The resource packs and which are selected, by id, in order. */
public class PackRepository {
    private final List<String> selected = new ArrayList<>();

    /** A repository with the given packs selected (host hook). */
    public PackRepository(Collection<String> selected) {
        this.selected.addAll(selected);
    }

    /** The selected pack ids, in order. */
    public Collection<String> m_10523_() {
        return List.copyOf(selected);
    }

    /** Replaces the selection; takes effect when the resources are reloaded. */
    public void m_10509_(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            if (!selected.contains(id)) selected.add(id);
        }
    }
}
