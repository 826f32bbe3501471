/*
 * Handles ban with a target, a duration token and a reason. The duration is parsed against one
 * issue instant, and the actor and reason come from the remaining arguments. The target is
 * resolved before the ban is written through BanService. An online target is kicked with a
 * rendered disconnect message, and the sender's confirmation uses the same placeholders.
 */
package org.lorbevel.moderationcommands.command;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.lorbevel.moderationcommands.ban.BanService;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.DurationFormatter;
import org.lorbevel.moderationcommands.common.DurationParser;
import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.common.PlayerTarget;
import org.lorbevel.moderationcommands.common.PunishmentDuration;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;

/**
 * Bans a resolved player and immediately disconnects them when currently online.
 */
public final class BanCommand extends ModerationCommand {
    private final DurationParser durationParser;
    private final DurationFormatter durationFormatter;
    private final KnownPlayerResolver playerResolver;
    private final BanService banService;
    private final Clock clock;

    public BanCommand(
            JavaPlugin plugin,
            MessageService messages,
            ActorReasonParser actorReasonParser,
            DurationParser durationParser,
            DurationFormatter durationFormatter,
            KnownPlayerResolver playerResolver,
            BanService banService,
            Clock clock) {
        super(plugin, messages, actorReasonParser, "moderation.command.ban");
        this.durationParser = durationParser;
        this.durationFormatter = durationFormatter;
        this.playerResolver = playerResolver;
        this.banService = banService;
        this.clock = clock;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) throws ValidationException {
        // Needs at least a target, a duration and one reason word, because the reason starts at
        // index 2 and is required.
        if (args.length < 3) {
            throw new ValidationException("usage-ban");
        }
        // The same instant feeds parsing and expiry, so the expiry is computed from exactly the
        // moment the token was parsed against.
        Instant issuedAt = clock.instant();
        PunishmentDuration duration = durationParser.parse(args[1], issuedAt)
                .orElseThrow(() -> invalidDuration(args[1]));
        Instant expiresAt = duration.expiresAt(issuedAt);
        ActorReasonParser.ActorReason context = parseActorAndReason(sender, args, 2, true);
        // Duration and reason are validated before the player lookup, so a bad duration is
        // reported even for an unknown target.
        PlayerTarget target = playerResolver.resolve(args[0])
                .orElseThrow(() -> new ValidationException("target-not-found", Map.of("target", Component.text(args[0]))));

        // False means the ban list stored nothing. The kick below happens only after a successful
        // write.
        if (!banService.ban(target, context.reason(), expiresAt, context.actor())) {
            throw new ValidationException("action-failed");
        }

        Map<String, Component> placeholders = Map.of(
                "target", Component.text(target.displayName()),
                "actor", Component.text(context.actor()),
                "reason", Component.text(context.reason()),
                "duration", Component.text(durationFormatter.format(duration)));
        // Looked up by the resolved UUID rather than the typed argument.
        Player onlineTarget = plugin.getServer().getPlayer(target.uniqueId());
        if (onlineTarget != null) {
            // The kick message and the sender's confirmation share one placeholder map, so both
            // show the same actor, reason and formatted duration.
            onlineTarget.kick(messages.render("ban-disconnect", placeholders));
        }
        messages.send(sender, "ban-success", placeholders);
        return true;
    }

    private ValidationException invalidDuration(String input) {
        return new ValidationException("invalid-duration", Map.of("duration", Component.text(input)));
    }

    @Override
    @NotNull
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first two arguments complete, with online names and then the fixed duration
        // list. Reason words get nothing.
        if (args.length == 1) {
            return CommandCompletions.onlinePlayers(plugin.getServer(), args[0]);
        }
        if (args.length == 2) {
            return CommandCompletions.durations(args[1]);
        }
        return List.of();
    }
}
