/*
 * Wraps the server's profile ban list. Bans are added with a reason, expiry and actor, and lookups
 * scan the list's entries, skipping any whose expiry has passed on the injected clock. findActive
 * first matches the raw input as a UUID or a name, then retries with the UUID of the resolved
 * player. It hands back an entry that remove later deletes.
 */
package org.lorbevel.moderationcommands.ban;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.BanEntry;
import org.bukkit.ban.ProfileBanList;
import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.common.PlayerTarget;

/**
 * Delegates bans to Paper's profile ban list.
 */
public final class BanService {
    private final ProfileBanList banList;
    private final KnownPlayerResolver playerResolver;
    private final Clock clock;

    public BanService(ProfileBanList banList, KnownPlayerResolver playerResolver, Clock clock) {
        this.banList = banList;
        this.playerResolver = playerResolver;
        this.clock = clock;
    }

    /**
     * Persists the UUID+name profile and lets Bukkit enforce future logins.
     */
    public boolean ban(PlayerTarget target, String reason, Instant expiresAt, String actor) {
        // addBan returns null when nothing was stored, which becomes false so the command can
        // report a failure.
        return banList.addBan(target.profile(), reason, expiresAt, actor) != null;
    }

    /**
     * Finds one currently active profile ban by UUID or case-insensitive username, falling back to the
     * resolved player's UUID.
     */
    public Optional<BanEntry<PlayerProfile>> findActive(String input) {
        UUID requestedUuid = KnownPlayerResolver.parseUuid(input);
        // The resolver-based pass runs whenever this scan finds nothing, and also when it finds an
        // ambiguous match, since that also returns empty.
        Optional<BanEntry<PlayerProfile>> direct = findAmongEntries(input, requestedUuid);
        if (direct.isPresent()) {
            return direct;
        }
        return playerResolver.resolve(input).flatMap(target -> findAmongEntries(input, target.uniqueId()));
    }

    /**
     * Removes an entry captured by {@link #findActive(String)}.
     */
    public void remove(BanEntry<PlayerProfile> entry) {
        entry.remove();
    }

    public List<String> activeProfileNames() {
        List<String> names = new ArrayList<>();
        Instant now = clock.instant();
        for (BanEntry<PlayerProfile> entry : entries()) {
            if (!isActive(entry, now)) {
                continue;
            }
            // Profiles with no name are listed by their UUID string instead.
            String name = entry.getBanTarget().getName();
            names.add(name == null ? entry.getBanTarget().getId().toString() : name);
        }
        return List.copyOf(names);
    }

    private Optional<BanEntry<PlayerProfile>> findAmongEntries(String input, UUID requestedUuid) {
        BanEntry<PlayerProfile> match = null;
        Instant now = clock.instant();
        for (BanEntry<PlayerProfile> entry : entries()) {
            if (!isActive(entry, now)) {
                continue;
            }
            PlayerProfile profile = entry.getBanTarget();
            boolean matchesUuid = requestedUuid != null && requestedUuid.equals(profile.getId());
            boolean matchesName = profile.getName() != null && profile.getName().equalsIgnoreCase(input);
            if (!matchesUuid && !matchesName) {
                continue;
            }
            // Active entries for two different UUIDs make the lookup ambiguous and return empty,
            // for example profiles named Alex and alex when the input is ALEX. Several entries for
            // the same UUID keep the last one seen.
            if (match != null && !match.getBanTarget().getId().equals(profile.getId())) {
                return Optional.empty();
            }
            match = entry;
        }
        return Optional.ofNullable(match);
    }

    private boolean isActive(BanEntry<PlayerProfile> entry, Instant now) {
        // A null expiration means permanent. An expiry exactly equal to now already counts as
        // ended.
        return entry.getExpiration() == null || entry.getExpiration().toInstant().isAfter(now);
    }

    @SuppressWarnings("unchecked")
    private Iterable<BanEntry<PlayerProfile>> entries() {
        // The double cast through a wildcard lets the entries be read with the PlayerProfile type
        // imported here.
        return (Iterable<BanEntry<PlayerProfile>>) (Iterable<?>) banList.getEntries();
    }
}
