/*
 * Registers the clear subcommand under cruor and sends one ClearPacket to each targeted player
 * whose client has Cruor. It then reports to the command source how many players were reached.
 */
package com.brarira.cruor.event;

import com.brarira.cruor.network.ClearPacket;
import com.brarira.cruor.network.CruorNetwork;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /cruor clear [players]} - tells the clients of the given players, or of every online
 * player when none are given, to clear their blood. Needs permission level 2.
 */
@Mod.EventBusSubscriber(modid = "cruor")
public final class ClearCommand {
    private ClearCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The requires on the clear node also gates the players child, because Brigadier only
        // reaches a child through its parent. The executes on clear itself handles the form
        // without arguments.
        event.getDispatcher().register(Commands.m_82127_("cruor")
                .then(Commands.m_82127_("clear")
                        // Without an argument, every online player.
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> clear(context.getSource(),
                                context.getSource().m_81377_().m_6846_().m_11314_()))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(context -> clear(context.getSource(),
                                        EntityArgument.m_91477_(context, "players"))))));
    }

    /**
     * Returns the number of packets sent, which becomes the command's result. It is 0 when no
     * target has Cruor or the collection is empty.
     */
    private static int clear(CommandSourceStack source, Collection<ServerPlayer> players) {
        int cleared = 0;
        for (ServerPlayer player : players) {
            // Players without Cruor are skipped and not counted.
            if (!CruorNetwork.hasCruor(player)) continue;

            CruorNetwork.sendTo(player, new ClearPacket());
            cleared++;
        }

        // Copied into an effectively final local because the message lambda can't capture cleared,
        // which the loop changes. The message reads "1 player" for one and "0 players" for none.
        int count = cleared;
        source.m_288197_(() -> Component.m_237113_("Cleared blood for " + count
                + (count == 1 ? " player" : " players")), true);
        return count;
    }
}
