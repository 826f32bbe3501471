// Stand-in for Paper's org.bukkit.command.PluginIdentifiableCommand.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public interface PluginIdentifiableCommand {
    JavaPlugin getPlugin();
}
