/* Stand-in for Minecraft's EntitySelector: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player target: a player name, {@code @a} (every player) or {@code @s} (the source's player). */
public class EntitySelector {
    private final String name;
    private final char selector;

    /** Either a player name (selector 0) or a selector letter (name null). */
    public EntitySelector(String name, char selector) {
        this.name = name;
        this.selector = selector;
    }

    /** The online players this selects for the source. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (selector == 's') {
            ServerPlayer self = source.m_230896_();
            return self == null ? List.of() : List.of(self);
        }
        if (source.m_81377_() == null) return List.of();
        List<ServerPlayer> players = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        if (selector == 'a') return players;
        players.removeIf(player -> !player.name().equalsIgnoreCase(name));
        return players;
    }
}
