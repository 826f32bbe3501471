/*
 * Gates every moderation command. Players need the command's permission node, the console always
 * passes, and any other sender type is refused. Subclasses implement execute and report bad input
 * as a ValidationException, which is shown to the sender by its message key. Storage IOExceptions
 * and unexpected runtime errors are logged and answered with fixed messages.
 */
package org.lorbevel.moderationcommands.command;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;

/**
 * Shared permission and exception handling for all administrative commands.
 */
public abstract class ModerationCommand implements CommandExecutor, TabCompleter {
    protected final JavaPlugin plugin;
    protected final MessageService messages;
    protected final ActorReasonParser actorReasonParser;
    /**
     * Permission node, checked for player senders only.
     */
    private final String permission;

    protected ModerationCommand(JavaPlugin plugin, MessageService messages, ActorReasonParser actorReasonParser, String permission) {
        this.plugin = plugin;
        this.messages = messages;
        this.actorReasonParser = actorReasonParser;
        this.permission = permission;
    }

    @Override
    public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The console skips the permission check. Other senders, such as command blocks, fail both
        // instanceof checks and are refused.
        if (sender instanceof Player player) {
            if (!player.hasPermission(permission)) {
                messages.send(sender, "no-permission", Map.of("permission", Component.text(permission)));
                // Returning false also lets Bukkit show the command's plugin.yml usage text.
                return false;
            }
        } else if (!(sender instanceof ConsoleCommandSender)) {
            messages.send(sender, "unsupported-sender");
            return false;
        }
        
        // Validation errors carry their own message key. IOException becomes storage-error, and
        // any other runtime exception becomes action-failed, with the label logged.
        try {
            return execute(sender, args);
        } catch (ValidationException exception) {
            messages.send(sender, exception.messageKey(), exception.placeholders());
            return false;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not persist moderation state", exception);
            messages.send(sender, "storage-error");
            return false;
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not execute /" + label, exception);
            messages.send(sender, "action-failed");
            return false;
        }
    }

    protected abstract boolean execute(CommandSender sender, String[] args) throws ValidationException, IOException;

    protected ActorReasonParser.ActorReason parseActorAndReason(
            CommandSender sender, String[] arguments, int startIndex, boolean reasonRequired) throws ValidationException {
        // Passes whether the sender is the console, along with the sender's name, so the parser
        // can tell console and players apart.
        return actorReasonParser.parse(sender instanceof ConsoleCommandSender, sender.getName(), arguments, startIndex, reasonRequired);
    }

    @Override
    @NotNull
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Default for commands without completions. Subclasses override it.
        return List.of();
    }
}
