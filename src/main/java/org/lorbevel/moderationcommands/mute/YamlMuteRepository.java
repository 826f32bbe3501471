/*
 * Keeps all mutes in memory as an immutable map and mirrors them to a YAML file. Reads use the
 * current snapshot without locking. Writes are synchronized, build a modified copy, persist it,
 * and only then replace the snapshot, so a failed write leaves memory unchanged and throws
 * IOException. The file carries a data-version that load checks, and each mute sits under
 * mutes.<uuid> with its fields. Load rejects the whole file on any invalid entry rather than
 * skipping it.
 */
package org.lorbevel.moderationcommands.mute;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlMuteRepository implements MuteRepository {

    private static final int DATA_VERSION = 1;

    private final Path dataFile;
    /**
     * Volatile so a snapshot swapped in by a writer is visible to readers on other threads,
     * including async chat handlers.
     */
    private volatile Map<UUID, MuteRecord> records;

    public YamlMuteRepository(final Path dataFile) throws IOException, InvalidConfigurationException {
        this.dataFile = dataFile;
        // A missing file yields an empty map; a malformed one makes construction fail with
        // InvalidConfigurationException.
        this.records = Map.copyOf(this.load());
    }

    @Override
    public Optional<MuteRecord> findActive(final UUID uniqueId, final Instant now) {
        final MuteRecord mute = this.records.get(uniqueId);
        return mute != null && mute.isActiveAt(now)
            ? Optional.of(mute)
            : Optional.empty();
    }

    @Override
    public Optional<MuteRecord> findActiveByLastName(final String lastName, final Instant now) {
        MuteRecord match = null;
        for (final MuteRecord mute : this.records.values()) {
            // Names compare case-insensitively, and expired entries are ignored even though they
            // stay in the map until purged.
            if (!mute.isActiveAt(now) || !mute.lastName().equalsIgnoreCase(lastName)) {
                continue;
            }
            // Two active mutes with the same last name but different UUIDs make the name
            // ambiguous, so no match is returned; for example, active mutes for Steve and steve on
            // separate UUIDs give an empty result.
            if (match != null && !match.uniqueId().equals(mute.uniqueId())) {
                return Optional.empty();
            }
            match = mute;
        }
        return Optional.ofNullable(match);
    }

    @Override
    public synchronized void upsert(final MuteRecord mute) throws IOException {
        final Map<UUID, MuteRecord> updated = new HashMap<>(this.records);
        updated.put(mute.uniqueId(), mute);
        // Persisting before the swap means readers never see a change that failed to reach disk.
        this.persist(updated);
        this.records = Map.copyOf(updated);
    }

    @Override
    public synchronized boolean remove(final UUID uniqueId) throws IOException {
        // Unknown UUIDs return false without touching the file; an expired entry that has not been
        // purged still counts and is removed.
        if (!this.records.containsKey(uniqueId)) {
            return false;
        }
        final Map<UUID, MuteRecord> updated = new HashMap<>(this.records);
        updated.remove(uniqueId);
        this.persist(updated);
        this.records = Map.copyOf(updated);
        return true;
    }

    @Override
    public synchronized Set<UUID> purgeExpired(final Instant now) throws IOException {
        final Map<UUID, MuteRecord> updated = new HashMap<>(this.records);
        final Set<UUID> expired = updated.values().stream()
            .filter(mute -> !mute.isActiveAt(now))
            .map(MuteRecord::uniqueId)
            .collect(Collectors.toUnmodifiableSet());
        // When nothing has expired, the file is not rewritten and the empty set is returned.
        if (!expired.isEmpty()) {
            expired.forEach(updated::remove);
            this.persist(updated);
            this.records = Map.copyOf(updated);
        }
        return expired;
    }

    private Map<UUID, MuteRecord> load() throws IOException, InvalidConfigurationException {
        if (!Files.exists(this.dataFile)) {
            return Map.of();
        }

        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(this.dataFile.toFile());
        // A missing data-version reads as -1, so both a missing version and a different version
        // are rejected.
        if (yaml.getInt("data-version", -1) != DATA_VERSION) {
            throw new InvalidConfigurationException("Unsupported or missing mutes.yml data-version");
        }

        // A file with no mutes section, such as one holding only the version, loads as no mutes.
        final ConfigurationSection mutes = yaml.getConfigurationSection("mutes");
        if (mutes == null) {
            return Map.of();
        }

        final Map<UUID, MuteRecord> loaded = new HashMap<>();
        for (final String uuidKey : mutes.getKeys(false)) {
            try {
                final UUID uuid = UUID.fromString(uuidKey);
                final ConfigurationSection section = requireSection(mutes, uuidKey);
                final String lastName = requireString(section, "last-name");
                final String actor = requireString(section, "actor");
                final String reason = requireString(section, "reason");
                final Instant issuedAt = Instant.parse(requireString(section, "issued-at"));
                final String expirationValue = section.getString("expires-at");
                // An absent expires-at loads as null, a permanent mute, matching persist, which
                // omits the key for those mutes.
                final Instant expiresAt = expirationValue == null ? null : Instant.parse(expirationValue);
                final MuteRecord previous = loaded.put(uuid, new MuteRecord(
                    uuid,
                    lastName,
                    actor,
                    reason,
                    issuedAt,
                    expiresAt
                ));
                // Distinct keys can still parse to the same UUID, such as the same value written
                // in upper and lower case.
                if (previous != null) {
                    throw new InvalidConfigurationException("Duplicate mute UUID: " + uuid);
                }
            } catch (final IllegalArgumentException | DateTimeException exception) {
                // Bad UUID text, an expiry not after issuedAt, or an unparsable timestamp all end
                // here and fail the whole load, with the offending key named.
                throw new InvalidConfigurationException("Invalid mute entry: " + uuidKey, exception);
            }
        }
        return loaded;
    }

    private void persist(final Map<UUID, MuteRecord> snapshot) throws IOException {
        // A fresh document is built from the snapshot each time, so removed mutes disappear from
        // the file.
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        for (final MuteRecord mute : snapshot.values()) {
            final String path = "mutes." + mute.uniqueId();
            yaml.set(path + ".last-name", mute.lastName());
            yaml.set(path + ".actor", mute.actor());
            yaml.set(path + ".reason", mute.reason());
            yaml.set(path + ".issued-at", mute.issuedAt().toString());
            if (mute.expiresAt() != null) {
                yaml.set(path + ".expires-at", mute.expiresAt().toString());
            }
        }

        final Path parent = this.dataFile.getParent();
        Files.createDirectories(parent);
        // The temporary file sits beside the target as <name>.tmp, keeping the move within one
        // directory.
        final Path temporaryFile = parent.resolve(this.dataFile.getFileName() + ".tmp");
        Files.writeString(temporaryFile, yaml.saveToString(), StandardCharsets.UTF_8);
        try {
            // An atomic replace means a crash leaves either the old file or the new one, never a
            // partial write.
            Files.move(temporaryFile, this.dataFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (final AtomicMoveNotSupportedException exception) {
            // Where the file system cannot move atomically, a plain replace is used instead.
            Files.move(temporaryFile, this.dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static ConfigurationSection requireSection(
        final ConfigurationSection parent,
        final String key
    ) throws InvalidConfigurationException {
        final ConfigurationSection section = parent.getConfigurationSection(key);
        if (section == null) {
            throw new InvalidConfigurationException("Expected section at mutes." + key);
        }
        return section;
    }

    private static String requireString(
        final ConfigurationSection section,
        final String key
    ) throws InvalidConfigurationException {
        // Null and blank values are rejected here, with the full path in the message, before the
        // record's own checks run.
        final String value = section.getString(key);
        if (value == null || value.isBlank()) {
            throw new InvalidConfigurationException(
                "Missing or blank field " + section.getCurrentPath() + "." + key
            );
        }
        return value;
    }
}
