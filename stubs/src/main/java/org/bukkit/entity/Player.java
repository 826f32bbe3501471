// Stand-in for Paper's org.bukkit.entity.Player: a connected player; what it receives is printed.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerKickEvent;

public class Player extends OfflinePlayer implements CommandSender {
    public Player(Server server, UUID uniqueId, String name) {
        super(server, uniqueId, name);
    }

    /**
     * An operator holds every permission, anyone else none.
     */
    public boolean hasPermission(String permission) {
        return server.isOp(getName());
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + getName() + "] " + Server.plain(message));
    }

    public void kick(Component message) {
        kick(message, PlayerKickEvent.Cause.PLUGIN);
    }

    public void kick(Component message, PlayerKickEvent.Cause cause) {
        server.quit(this, "[disconnect " + getName() + "] " + Server.plain(message));
    }

    /**
     * The stand-in has no client to send a command tree to.
     */
    public void updateCommands() {
    }
}
