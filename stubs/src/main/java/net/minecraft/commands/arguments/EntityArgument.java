/* Stand-in for Minecraft's EntityArgument: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A players target: a player name, {@code @a} or {@code @s}. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    /** Any number of players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** The players the argument names. @throws CommandSyntaxException when it names nobody online */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only @a and @s are accepted here, unlike Minecraft, which also parses @p, @r and
        // bracketed selector arguments.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kind != 'a' && kind != 's') {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), start);
            }
            return new EntitySelector(null, kind);
        }
        // A UUID fails here because a hyphen ends the name scan and 36 characters exceed the
        // 16-character limit, unlike Minecraft, which accepts a UUID.
        while (reader.canRead() && isNameChar(reader.peek())) {
            reader.skip();
        }
        int length = reader.getCursor() - start;
        if (length == 0 || length > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new EntitySelector(reader.getString().substring(start, reader.getCursor()), (char) 0);
    }

    private static boolean isNameChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_';
    }
}
