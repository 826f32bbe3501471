/*
 * These tests check how BanService and MuteService turn a typed name or UUID into an active
 * punishment, and how YamlMuteRepository reads mutes.yml. The services share one Server, whose
 * joined players feed KnownPlayerResolver, and a clock fixed at NOW, so expiry is decided without
 * waiting. A second MuteService with a later clock over the same repository sees the stored mutes
 * after they lapse. The file is tested by writing text to a temporary file and building a
 * repository, which either loads or throws InvalidConfigurationException.
 */
package org.lorbevel.moderationcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorbevel.moderationcommands.ban.BanService;
import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.common.PlayerTarget;
import org.lorbevel.moderationcommands.common.PunishmentDuration;
import org.lorbevel.moderationcommands.mute.MuteRecord;
import org.lorbevel.moderationcommands.mute.MuteService;
import org.lorbevel.moderationcommands.mute.YamlMuteRepository;

/**
 * Ban and mute look-up, and the loading of mutes.yml.
 */
class LookupAndStorageTest {
    /**
     * All expiries below are reckoned from this fixed instant.
     */
    private static final Instant NOW = Instant.parse("2026-06-01T12:00:00Z");
    private static final UUID FIRST = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID SECOND = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @TempDir
    Path folder;

    private final Clock clock = Clock.fixed(NOW, ZoneOffset.UTC);
    /**
     * The log consumer discards every line.
     */
    private final Server server = new Server(Path.of("."), line -> { });
    private final KnownPlayerResolver resolver = new KnownPlayerResolver(server);

    @Test
    void bansAreFoundByNameUuidOrTheResolvedPlayerAndNeverByGuess() {
        BanService bans = new BanService(server.getProfileBanList(), resolver, clock);
        // NewName is online with FIRST's UUID, while the ban below stores the older name, so both
        // names must lead to FIRST.
        server.join("NewName", FIRST);
        // A null expiry is a permanent ban.
        bans.ban(target(FIRST, "OldName"), "spam", null, "CONSOLE");
        bans.ban(target(SECOND, null), "spam", NOW.plusSeconds(60), "CONSOLE");
        // This ban expires exactly at the clock's NOW, so it already counts as inactive.
        bans.ban(target(UUID.randomUUID(), "Gone"), "spam", NOW, "CONSOLE");

        assertEquals(FIRST, bans.findActive("oldname").orElseThrow().getBanTarget().getId());
        // SECOND's profile has no name, so it is found only by its UUID string.
        assertEquals(SECOND, bans.findActive(SECOND.toString()).orElseThrow().getBanTarget().getId());
        assertEquals(Optional.empty(), bans.findActive("Gone"));
        // Only active bans are listed, and a nameless profile is shown by its UUID string.
        assertEquals(List.of("OldName", SECOND.toString()), bans.activeProfileNames());

        assertEquals(FIRST, bans.findActive("NewName").orElseThrow().getBanTarget().getId());
        // This ban's profile name is SECOND's UUID string, so the text now fits two bans and the
        // lookup gives nothing rather than pick one.
        bans.ban(target(UUID.randomUUID(), SECOND.toString()), "spam", null, "CONSOLE");
        assertEquals(Optional.empty(), bans.findActive(SECOND.toString()));
    }

    @Test
    void mutesAreFoundByResolvedUuidThenByOneStoredLastName() throws Exception {
        YamlMuteRepository repository = new YamlMuteRepository(folder.resolve("mutes.yml"));
        MuteService mutes = new MuteService(repository, resolver, clock);
        mutes.mute(target(FIRST, "Steve"), PunishmentDuration.permanentDuration(), "CONSOLE", "spam");
        mutes.mute(target(SECOND, "Alex"), PunishmentDuration.temporary(60), "CONSOLE", "spam");
        mutes.mute(target(UUID.randomUUID(), "Gone"), PunishmentDuration.temporary(60), "CONSOLE", "spam");
        // This service's clock is 60 s later, exactly when the two 60-second mutes end, so for it
        // only Steve's permanent mute is still active.
        MuteService later = new MuteService(repository, resolver, Clock.fixed(NOW.plusSeconds(60), ZoneOffset.UTC));

        // Nobody named Steve is online, so the case-insensitive stored last name finds FIRST.
        assertEquals(FIRST, later.findActive("steve").orElseThrow().uniqueId());
        assertEquals(Optional.empty(), later.findActive("Alex"));
        // Steve is now online with SECOND, whose 60-second mute is still active at NOW, so the
        // resolved UUID wins over the stored last name on FIRST.
        server.join("Steve", SECOND);
        assertEquals(SECOND, mutes.findActive("Steve").orElseThrow().uniqueId());
        // With two mutes stored under the last name Gone, the name no longer points at a single
        // mute, so the lookup gives nothing.
        mutes.mute(target(UUID.randomUUID(), "Gone"), PunishmentDuration.temporary(60), "CONSOLE", "spam");
        assertEquals(Optional.empty(), mutes.findActive("Gone"));

        // The later service purges Alex and both Gone mutes (3 in all), leaving only the permanent
        // one.
        assertEquals(3, later.purgeExpired().size());
        // Reading the file afresh proves the purge was written to disk.
        YamlMuteRepository reloaded = new YamlMuteRepository(folder.resolve("mutes.yml"));
        assertEquals(FIRST, reloaded.findActive(FIRST, NOW).orElseThrow().uniqueId());
        assertEquals(Optional.empty(), reloaded.findActiveByLastName("Alex", NOW));
    }

    @Test
    void mutesFileLoadsValidEntriesAndRefusesBrokenOnes() throws Exception {
        // The template leaves out expires-at, which makes a mute permanent; %s is the UUID key.
        String entry = "  %s:\n    last-name: Steve\n    actor: CONSOLE\n    reason: spam\n    issued-at: '2026-01-01T00:00:00Z'\n";
        MuteRecord permanent = load("data-version: 1\nmutes:\n" + entry.formatted(FIRST)).findActive(FIRST, NOW).orElseThrow();
        assertEquals(null, permanent.expiresAt());
        // A file without a mutes section loads as empty.
        assertEquals(Optional.empty(), load("data-version: 1\n").findActive(FIRST, NOW));

        // Each text must be refused: no data-version, a key that is not a UUID, one UUID twice
        // differing only in case, a blank reason, an unparsable issued-at, an expires-at before
        // issued-at, and an entry that is plain text instead of a section.
        for (String broken : List.of(
                "mutes: {}\n",
                "data-version: 1\nmutes:\n" + entry.formatted("not-a-uuid"),
                "data-version: 1\nmutes:\n" + entry.formatted(FIRST) + entry.formatted(FIRST.toString().toUpperCase()),
                "data-version: 1\nmutes:\n" + entry.formatted(FIRST).replace("spam", "' '"),
                "data-version: 1\nmutes:\n" + entry.formatted(FIRST).replace("2026-01-01", "yesterday"),
                "data-version: 1\nmutes:\n" + entry.formatted(FIRST) + "    expires-at: '2025-01-01T00:00:00Z'\n",
                "data-version: 1\nmutes:\n  " + FIRST + ": text\n")) {
            assertThrows(InvalidConfigurationException.class, () -> load(broken), broken);
        }
    }

    private YamlMuteRepository load(String contents) throws Exception {
        // Every call overwrites the same file, so each repository sees only its own text.
        Path file = folder.resolve("loaded.yml");
        Files.writeString(file, contents);
        return new YamlMuteRepository(file);
    }

    private static PlayerTarget target(UUID id, String name) {
        // With no name, the target is shown by its UUID string while the profile keeps the null
        // name.
        return new PlayerTarget(id, name == null ? id.toString() : name, new PlayerProfile(id, name));
    }
}
