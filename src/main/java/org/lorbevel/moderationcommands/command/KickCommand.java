/*
 * Handles kick with a target and a required reason. Actor and reason are parsed first, and the
 * player must be online. The kick message and the sender's confirmation share one placeholder map.
 * A kick that KickService reports as failed is answered as if the target were offline.
 */
package org.lorbevel.moderationcommands.command;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;
import org.lorbevel.moderationcommands.kick.KickService;

/**
 * Removes an online player from the server with a moderator-supplied reason.
 */
public final class KickCommand extends ModerationCommand {
    private final KnownPlayerResolver playerResolver;
    private final KickService kickService;

    public KickCommand(
            JavaPlugin plugin,
            MessageService messages,
            ActorReasonParser actorReasonParser,
            KnownPlayerResolver playerResolver,
            KickService kickService) {
        super(plugin, messages, actorReasonParser, "moderation.command.kick");
        this.playerResolver = playerResolver;
        this.kickService = kickService;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) throws ValidationException {
        // Needs a target and at least one reason word, because the reason starts at index 1.
        if (args.length < 2) {
            throw new ValidationException("usage-kick");
        }
        ActorReasonParser.ActorReason context = parseActorAndReason(sender, args, 1, true);
        // Only online players can be kicked, so an offline or unknown name gives target-offline
        // rather than target-not-found.
        Player target = playerResolver.resolveOnline(args[0])
                .orElseThrow(() -> new ValidationException("target-offline", Map.of("target", Component.text(args[0]))));
        // Shows the player's own name, not the typed argument.
        Map<String, Component> placeholders = Map.of(
                "target", Component.text(target.getName()),
                "actor", Component.text(context.actor()),
                "reason", Component.text(context.reason()));
        // A false result reuses the offline message with the typed argument.
        if (!kickService.kick(target, messages.render("kick-disconnect", placeholders))) {
            throw new ValidationException("target-offline", Map.of("target", Component.text(args[0])));
        }
        messages.send(sender, "kick-success", placeholders);
        return true;
    }

    @Override
    @NotNull
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the target position completes, with online player names.
        return args.length == 1 ? CommandCompletions.onlinePlayers(plugin.getServer(), args[0]) : List.of();
    }
}
