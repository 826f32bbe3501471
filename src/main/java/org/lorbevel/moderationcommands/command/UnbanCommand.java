/*
 * Lifts an active ban. The first argument names the target, and the remaining words form an
 * optional reason. The ban entry is found through BanService before it is removed, and the entry's
 * profile supplies the name in the success message. Tab completion filters the names of currently
 * banned profiles against the typed prefix.
 */
package org.lorbevel.moderationcommands.command;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.BanEntry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.lorbevel.moderationcommands.ban.BanService;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;

public final class UnbanCommand extends ModerationCommand {
    private final BanService banService;

    public UnbanCommand(
            JavaPlugin plugin,
            MessageService messages,
            ActorReasonParser actorReasonParser,
            BanService banService) {
        super(plugin, messages, actorReasonParser, "moderation.command.unban");
        this.banService = banService;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) throws ValidationException {
        if (args.length < 1) {
            throw new ValidationException("usage-unban");
        }
        // The false flag makes the reason optional, so "/unban Steve" on its own succeeds.
        ActorReasonParser.ActorReason context = parseActorAndReason(sender, args, 1, false);
        // If there is no active ban, the command fails with no-active-ban, naming the argument
        // exactly as typed.
        BanEntry<PlayerProfile> entry = banService.findActive(args[0]).orElseThrow(() -> new ValidationException(
                "no-active-ban", Map.of("target", Component.text(args[0]))));
        // A profile can lack a name. In that case its UUID string is displayed instead, so the
        // placeholder never gets a null.
        String profileName = entry.getBanTarget().getName();
        String displayName = profileName == null
                ? entry.getBanTarget().getId().toString()
                : profileName;

        // Removal happens only after the lookup succeeded and the display name was read. The
        // success message is sent only if remove returns without throwing.
        banService.remove(entry);
        messages.send(sender, "unban-success", Map.of(
                "target", Component.text(displayName),
                "actor", Component.text(context.actor()),
                "reason", messages.optionalReason(context.reason())));
        return true;
    }

    @Override
    @NotNull
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Suggestions come from the ban service's active profile names, not from online players,
        // because banned players are normally offline.
        return args.length == 1 ? CommandCompletions.filter(banService.activeProfileNames(), args[0]) : List.of();
    }
}
