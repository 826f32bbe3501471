// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

public class OfflinePlayer {
    protected final Server server;
    private final UUID uniqueId;
    private final String name;

    public OfflinePlayer(Server server, UUID uniqueId, String name) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * Null for a player who never joined this server.
     */
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(uniqueId, name);
    }
}
