/*
 * Registers the client-side /cruor command, with two branches for auditioning sounds. The sound
 * branch suggests every id the sound manager lists and plays the chosen one through
 * CruorSounds.event. The sounds branch suggests each Kind's key and hands the choice to pick,
 * which draws from that kind's config list using one shared random source. Both branches play on
 * the local sound manager, and each returns 1 on success and 0 after sending an error.
 */
package com.brarira.cruor.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The sound tester.
 *
 * {@code /cruor sound <sound>} plays any sound event, for listening to sounds
 * before putting them in a config list. {@code /cruor sounds <thing>} plays one
 * random sound from that kind's config list and names it.
 */
@Mod.EventBusSubscriber(modid = "cruor", value = Dist.CLIENT)
public final class SoundCommand {

    private SoundCommand() {
    }

    /**
     * One source shared by every pick, created once when the class loads.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // Hooked to Forge's client command event, so the command exists only on the client.
        event.getDispatcher().register(Commands.m_82127_("cruor")
                // /cruor sound <id>: plays any sound event by its resource id.
                .then(Commands.m_82127_("sound")
                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82926_(
                                        Minecraft.m_91087_().m_91106_().m_120354_(), builder))
                                .executes(context -> play(
                                        context, ResourceLocationArgument.m_107011_(context, "id")))))
                // /cruor sounds <thing>: plays one random sound from that thing's sound config.
                .then(Commands.m_82127_("sounds")
                        .then(Commands.m_82129_("thing", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(CruorSounds.Kind.values()).map(CruorSounds.Kind::key),
                                        builder))
                                .executes(SoundCommand::pick))));
    }

    /**
     * The id is not checked against the suggestions, so any well-formed id is passed to
     * CruorSounds.event and played; the result is always 1.
     */
    private static int play(CommandContext<CommandSourceStack> context, ResourceLocation id) {
        SoundEvent event = CruorSounds.event(id);
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(event, 1.0f));
        return 1;
    }

    private static int pick(CommandContext<CommandSourceStack> context) {
        // A single word matched exactly, case included, so SOFT_DRIP must be typed as soft_drip.
        String thing = StringArgumentType.getString(context, "thing");
        for (CruorSounds.Kind kind : CruorSounds.Kind.values()) {
            if (kind.key().equals(thing)) {
                SoundEvent sound = kind.pick(RANDOM);
                // Null means the kind's list gave no usable ids, so an error is sent and 0 marks
                // the command as failed.
                if (sound == null) {
                    context.getSource().m_81352_(Component.m_237113_("No sounds are set for " + thing));
                    return 0;
                }
                // Echoes the chosen sound's id so it can be copied into a config list.
                context.getSource().m_288197_(
                        () -> Component.m_237113_(sound.m_11660_().toString()), false);
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, 1.0f));
                return 1;
            }
        }
        // Reached only when no key matched the word.
        context.getSource().m_81352_(Component.m_237113_("Unknown sound thing: " + thing));
        return 0;
    }
}
