/* Stand-in for Minecraft's CommandSourceStack: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the server (null on the client), the entity if any, and a permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    /** One line of feedback a command gave. */
    public record Feedback(boolean failure, Component message) {
    }

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Feedback> feedback = new ArrayList<>();

    /** Host hook. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** Whether the source's permission level is at least this. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The server, or null for a client-side source. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** The player running the command, or null. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** Sends an error message (recorded). */
    public void m_81352_(Component message) {
        feedback.add(new Feedback(true, message));
    }

    /** Sends a success message (recorded); {@code broadcastToAdmins} is not used. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        feedback.add(new Feedback(false, message.get()));
    }

    /** Host hook: the feedback given so far, in order. */
    public List<Feedback> getFeedback() {
        return List.copyOf(feedback);
    }
}
