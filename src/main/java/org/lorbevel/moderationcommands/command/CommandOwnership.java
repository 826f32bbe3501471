/*
 * Points this plugin's command labels in the server command map at its own commands, remembering
 * what each label pointed to before. claim either returns an instance to be closed later, or
 * undoes partial work and returns empty. close puts the previous owners back. After each batch of
 * changes, every online player's command tree is resent.
 */
package org.lorbevel.moderationcommands.command;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Temporarily claims plugin.yml command labels in Bukkit's known command map.
 *
 * <p>This makes bare labels such as {@code /mute} reach this plugin's commands, replacing whatever
 * command held the label before. If claiming fails, every claim made so far is removed again, and
 * closing restores the previous owners.</p>
 */
public final class CommandOwnership implements AutoCloseable {
    private final JavaPlugin plugin;
    private final CommandMap commandMap;
    /**
     * Labels this instance wrote, each with the command it wrote. restore only touches labels that
     * still map to that command.
     */
    private final Map<String, PluginCommand> claimed = new HashMap<>();
    /**
     * Holds only labels that had a different owner before, so a label missing here is removed on
     * restore.
     */
    private final Map<String, Command> replaced = new HashMap<>();

    private CommandOwnership(JavaPlugin plugin) {
        this.plugin = plugin;
        this.commandMap = plugin.getServer().getCommandMap();
    }

    public static Optional<CommandOwnership> claim(JavaPlugin plugin, List<String> commandNames) {
        CommandOwnership ownership = new CommandOwnership(plugin);
        try {
            ownership.claimAll(commandNames);
            return Optional.of(ownership);
        } catch (RuntimeException exception) {
            ownership.restore();
            plugin.getLogger().log(Level.SEVERE, "Could not claim moderation command labels; use /moderationcommands:<command> as a fallback", exception);
            return Optional.empty();
        }
    }

    private void claimAll(List<String> commandNames) {
        // Writes go straight into the map returned here, which is how each bare label is rerouted.
        Map<String, Command> knownCommands = commandMap.getKnownCommands();
        for (String commandName : commandNames) {
            // Lower-cased, so a name such as Mute claims the label mute.
            String label = commandName.toLowerCase(Locale.ROOT);
            PluginCommand ownCommand = plugin.getCommand(label);
            if (ownCommand == null) {
                throw new IllegalStateException("Missing command in plugin.yml: " + label);
            }

            Command previous = knownCommands.put(label, ownCommand);
            claimed.put(label, ownCommand);
            // If the label already mapped to this command, no previous owner is recorded, so
            // restore later removes the label rather than putting anything back.
            if (previous != null && previous != ownCommand) {
                replaced.put(label, previous);
                plugin.getLogger().warning("Command /" + label + " was owned by " + describe(previous)
                        + "; the bare label is now routed to ModerationCommands");
            }
        }
        // Sent once after all labels are claimed, not once per label.
        refreshOnlineCommandTrees();
    }

    private String describe(Command command) {
        if (command instanceof PluginIdentifiableCommand identifiable) {
            return identifiable.getPlugin().getName();
        }
        return command.getClass().getName();
    }

    private void refreshOnlineCommandTrees() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.updateCommands();
        }
    }

    @Override
    public void close() {
        restore();
    }

    private void restore() {
        Map<String, Command> knownCommands = commandMap.getKnownCommands();
        for (Map.Entry<String, PluginCommand> entry : claimed.entrySet()) {
            String label = entry.getKey();
            // A label that something else has remapped since the claim is left alone.
            if (knownCommands.get(label) != entry.getValue()) {
                continue;
            }

            Command previous = replaced.get(label);
            if (previous == null) {
                knownCommands.remove(label);
            } else {
                knownCommands.put(label, previous);
            }
        }
        // Cleared so a second restore, for example close after a failed claim, changes nothing.
        claimed.clear();
        replaced.clear();
        refreshOnlineCommandTrees();
    }
}
