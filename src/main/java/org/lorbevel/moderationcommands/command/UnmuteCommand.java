/*
 * Lifts an active mute. The first argument names the target, and the remaining words form an
 * optional reason. MuteService finds the active record, and MuteLifecycleCoordinator ends it. The
 * stored record supplies both the displayed name and the UUID used to notify the player if online.
 * Any failure surfaces as ValidationException with the same no-active-mute key.
 */
package org.lorbevel.moderationcommands.command;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;
import org.lorbevel.moderationcommands.mute.MuteLifecycleCoordinator;
import org.lorbevel.moderationcommands.mute.MuteRecord;
import org.lorbevel.moderationcommands.mute.MuteService;

public final class UnmuteCommand extends ModerationCommand {
    private final MuteService muteService;
    private final MuteLifecycleCoordinator muteLifecycle;

    public UnmuteCommand(
            JavaPlugin plugin,
            MessageService messages,
            ActorReasonParser actorReasonParser,
            MuteService muteService,
            MuteLifecycleCoordinator muteLifecycle) {
        super(plugin, messages, actorReasonParser, "moderation.command.unmute");
        this.muteService = muteService;
        this.muteLifecycle = muteLifecycle;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) throws ValidationException, IOException {
        if (args.length < 1) {
            throw new ValidationException("usage-unmute");
        }
        // The false flag lets the command run with just a target and no reason words.
        ActorReasonParser.ActorReason context = parseActorAndReason(sender, args, 1, false);
        MuteRecord mute = muteService.findActive(args[0]).orElseThrow(() -> new ValidationException(
                "no-active-mute", Map.of("target", Component.text(args[0]))));
        // If unmute returns false, the command reports no-active-mute, the same key as a failed
        // lookup, so the sender sees one message for both cases.
        if (!muteLifecycle.unmute(mute)) {
            throw new ValidationException(
                    "no-active-mute", Map.of("target", Component.text(args[0])));
        }
        // Names come from the record's lastName rather than the typed argument. The reason
        // placeholder is built by the message service, because the reason may be empty here.
        Map<String, Component> placeholders = Map.of(
                "target", Component.text(mute.lastName()),
                "actor", Component.text(context.actor()),
                "reason", messages.optionalReason(context.reason()));
        messages.send(sender, "unmute-success", placeholders);
        // The target is looked up by the record's UUID, so a player who changed name since being
        // muted is still found when online.
        Player onlineTarget = plugin.getServer().getPlayer(mute.uniqueId());

        if (onlineTarget != null) {
            messages.send(onlineTarget, "unmute-target", placeholders);
        }

        return true;
    }

    @Override
    @NotNull
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only online players are suggested, although findActive is passed any typed string, so an
        // offline player can still be unmuted by typing the name.
        return args.length == 1
                ? CommandCompletions.onlinePlayers(plugin.getServer(), args[0])
                : List.of();
    }
}
