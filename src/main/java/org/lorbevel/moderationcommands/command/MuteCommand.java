/*
 * Runs the mute command, whose arguments are the target, a duration and then reason words. The
 * steps go in this order: check the argument count, parse the duration against the injected clock,
 * split actor and reason with the inherited parseActorAndReason, and resolve the target among
 * known players. The MuteLifecycleCoordinator then applies the mute, and its returned record
 * supplies the name shown in messages. Any failed step throws ValidationException with a message
 * key. On success the sender is told, and so is the target if online. Tab completion offers online
 * player names for the first argument and durations for the second.
 */
package org.lorbevel.moderationcommands.command;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.DurationFormatter;
import org.lorbevel.moderationcommands.common.DurationParser;
import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.common.PlayerTarget;
import org.lorbevel.moderationcommands.common.PunishmentDuration;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;
import org.lorbevel.moderationcommands.mute.MuteLifecycleCoordinator;
import org.lorbevel.moderationcommands.mute.MuteRecord;

public final class MuteCommand extends ModerationCommand {
    private final DurationParser durationParser;
    private final DurationFormatter durationFormatter;
    private final KnownPlayerResolver playerResolver;
    /**
     * Applies the mute and returns the MuteRecord whose lastName fills the target placeholder.
     */
    private final MuteLifecycleCoordinator muteLifecycle;
    /**
     * Read once per mute, in requireDuration, as the issue instant used to check that the expiry
     * fits in the Instant range.
     */
    private final Clock clock;

    public MuteCommand(
            JavaPlugin plugin,
            MessageService messages,
            ActorReasonParser actorReasonParser,
            DurationParser durationParser,
            DurationFormatter durationFormatter,
            KnownPlayerResolver playerResolver,
            MuteLifecycleCoordinator muteLifecycle,
            Clock clock) {
        super(plugin, messages, actorReasonParser, "moderation.command.mute");
        this.durationParser = durationParser;
        this.durationFormatter = durationFormatter;
        this.playerResolver = playerResolver;
        this.muteLifecycle = muteLifecycle;
        this.clock = clock;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) throws ValidationException, IOException {
        // Three arguments are the minimum because a mute requires a reason: "Steve 1h spam" passes
        // this check, while "Steve 1h" fails with usage-mute before anything is parsed.
        if (args.length < 3) {
            throw new ValidationException("usage-mute");
        }

        // The duration is checked before the target is resolved, so "ghost 0s spam" reports
        // invalid-duration rather than target-not-found.
        PunishmentDuration duration = requireDuration(args[1]);
        // Reason words begin at index 2, after target and duration, and the true flag makes an
        // empty reason an error.
        ActorReasonParser.ActorReason context = parseActorAndReason(sender, args, 2, true);
        PlayerTarget target = playerResolver.resolve(args[0]).orElseThrow(() -> new ValidationException(
                "target-not-found", Map.of("target", Component.text(args[0]))));
        // The target placeholder takes the record's lastName rather than the typed argument, so
        // the messages show the name the mute was stored under.
        MuteRecord mute = muteLifecycle.mute(target, duration, context.actor(), context.reason());
        // One placeholder map feeds both the sender's mute-success message and the target's
        // mute-target message.
        Map<String, Component> placeholders = Map.of(
                "target", Component.text(mute.lastName()),
                "actor", Component.text(context.actor()),
                "reason", Component.text(context.reason()),
                "duration", Component.text(durationFormatter.format(duration)));
        messages.send(sender, "mute-success", placeholders);

        // The online lookup uses the resolved UUID. An offline target gets no notice, but the mute
        // was already applied above.
        Player onlineTarget = plugin.getServer().getPlayer(target.uniqueId());
        if (onlineTarget != null) {
            messages.send(onlineTarget, "mute-target", placeholders);
        }
        return true;
    }

    /**
     * Uses the two-argument parse, which also rejects amounts whose expiry from now would
     * overflow, for example an enormous count of years.
     */
    private PunishmentDuration requireDuration(String input) throws ValidationException {
        return durationParser
                .parse(input, clock.instant())
                .orElseThrow(() -> invalidDuration(input));
    }

    private ValidationException invalidDuration(String input) {
        return new ValidationException(
                "invalid-duration", Map.of("duration", Component.text(input)));
    }

    @Override
    @NotNull
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args) {
        // Only the first two positions get suggestions; the reason words after them get an empty
        // list.
        if (args.length == 1) {
            return CommandCompletions.onlinePlayers(plugin.getServer(), args[0]);
        }
        if (args.length == 2) {
            return CommandCompletions.durations(args[1]);
        }
        return List.of();
    }
}
