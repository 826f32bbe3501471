// Stand-in for Paper's org.bukkit.command.CommandMap: labels, bare and namespaced, to commands.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * The live map that dispatch reads.
     */
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /**
     * The bare label only while it is free; the namespaced label always.
     */
    public void register(String fallbackPrefix, Command command) {
        knownCommands.putIfAbsent(command.getName(), command);
        knownCommands.put(fallbackPrefix + ":" + command.getName(), command);
    }

    /**
     * False when no command holds the line's label.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = knownCommands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /**
     * Completes the label while the line has no space, then the command's own arguments.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return knownCommands.keySet().stream().filter(known -> known.startsWith(label)).sorted().toList();
        }
        Command command = knownCommands.get(label);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
