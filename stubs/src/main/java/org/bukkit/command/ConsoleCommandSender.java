// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: what it receives is printed.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/**
 * Has no hasPermission, unlike Bukkit, whose console holds every permission.
 */
public final class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to console] " + Server.plain(message));
    }
}
