// Stand-in for Paper's org.bukkit.ban.ProfileBanList: the server's bans, one per player UUID.
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.BanEntry;

public final class ProfileBanList {
    private final Map<UUID, BanEntry<PlayerProfile>> entries = new LinkedHashMap<>();

    /**
     * A null expiry bans for ever; a new ban replaces the target's earlier one.
     */
    public BanEntry<PlayerProfile> addBan(PlayerProfile target, String reason, Instant expires, String source) {
        BanEntry<PlayerProfile> entry = new BanEntry<>(target, reason, source,
                expires == null ? null : Date.from(expires),
                removed -> entries.remove(removed.getBanTarget().getId(), removed));
        entries.put(target.getId(), entry);
        return entry;
    }

    public Set<BanEntry<PlayerProfile>> getEntries() {
        return new LinkedHashSet<>(entries.values());
    }

    /**
     * The ban that holds this UUID at the given instant, or null; an expired ban is dropped.
     */
    public BanEntry<PlayerProfile> activeBan(UUID id, Instant now) {
        BanEntry<PlayerProfile> entry = entries.get(id);
        if (entry != null && entry.getExpiration() != null && !entry.getExpiration().toInstant().isAfter(now)) {
            entry.remove();
            return null;
        }
        return entry;
    }
}
