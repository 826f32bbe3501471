package org.lorbevel.moderationcommands.common;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Resolves a typed UUID or name to a player. It tries a UUID string first, then an exact online
 * name, then a case-insensitive online name, and finally the server's offline-player cache.
 * resolve builds a PlayerTarget, filling in the typed input when the server has no name.
 * resolveOnline returns only players currently online.
 */
public final class KnownPlayerResolver {
    private final Server server;

    public KnownPlayerResolver(Server server) {
        this.server = server;
    }

    public Optional<PlayerTarget> resolve(String input) {
        UUID uuid = parseUuid(input);
        if (uuid != null) {
            // Any well-formed UUID produces a target, because Bukkit's getOfflinePlayer(UUID)
            // returns a player object even for one never seen.
            return Optional.of(fromOfflinePlayer(server.getOfflinePlayer(uuid), input));
        }

        Player online = findOnlineByName(input);
        if (online != null) {
            return Optional.of(fromOfflinePlayer(online, input));
        }

        // This only consults the server's cache. A name that was never seen returns null, which
        // becomes an empty result.
        OfflinePlayer cached = server.getOfflinePlayerIfCached(input);
        return cached == null ? Optional.empty() : Optional.of(fromOfflinePlayer(cached, input));
    }

    public Optional<Player> resolveOnline(String input) {
        UUID uuid = parseUuid(input);
        if (uuid != null) {
            // No offline fallback is used here, so a valid UUID of an offline player gives an
            // empty result.
            return Optional.ofNullable(server.getPlayer(uuid));
        }
        return Optional.ofNullable(findOnlineByName(input));
    }

    private Player findOnlineByName(String input) {
        // An exact match is tried before the scan. The scan returns the first case-insensitive
        // match in the order the server lists players.
        Player exact = server.getPlayerExact(input);
        if (exact != null) {
            return exact;
        }
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getName().equalsIgnoreCase(input))
                .findFirst()
                .orElse(null);
    }

    private PlayerTarget fromOfflinePlayer(OfflinePlayer player, String fallback) {
        // A null or blank stored name falls back to the typed input, which can be a UUID string.
        String name = player.getName();
        return new PlayerTarget(
                player.getUniqueId(),
                name == null || name.isBlank() ? fallback : name,
                player.getPlayerProfile());
    }

    /**
     * This returns null instead of throwing, so callers can try a UUID first and then fall back to
     * treating the input as a name.
     */
    public static UUID parseUuid(String input) {
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
