/*
 * Kicks an online player with the given message, attributing the kick to a plugin, and returns
 * false without acting when the player is offline.
 */
package org.lorbevel.moderationcommands.kick;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;

public final class KickService {

    public boolean kick(Player player, Component message) {
        if (!player.isOnline()) {
            return false;
        }
        player.kick(message, PlayerKickEvent.Cause.PLUGIN);
        return true;
    }
}
