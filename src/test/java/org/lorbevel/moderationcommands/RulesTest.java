/*
 * These tests check the plug-in's rules without a running server: DurationParser and
 * DurationFormatter, ActorReasonParser, BlockedCommandMatcher, ModerationSettings.load and
 * MessageService. Server.plain is used only to turn components into text. Each object is built
 * directly and fed strings or a YamlConfiguration; failures show up as an empty Optional, a
 * ValidationException with a message key, or an IllegalArgumentException. The message test reads
 * config.yml from target/classes, so the build must have copied it there first.
 */
package org.lorbevel.moderationcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.lorbevel.moderationcommands.common.ActorReasonParser;
import org.lorbevel.moderationcommands.common.BlockedCommandMatcher;
import org.lorbevel.moderationcommands.common.DurationFormatter;
import org.lorbevel.moderationcommands.common.DurationParser;
import org.lorbevel.moderationcommands.common.PunishmentDuration;
import org.lorbevel.moderationcommands.common.ValidationException;
import org.lorbevel.moderationcommands.config.MessageService;
import org.lorbevel.moderationcommands.config.ModerationSettings;

/**
 * The rules the commands rest on: durations, actor: parsing, blocked commands, settings and messages.
 */
class RulesTest {
    private final DurationParser parser = new DurationParser();
    private final ActorReasonParser actorParser = new ActorReasonParser();

    @Test
    void durationsTakeOneUnitAndRejectZeroOverflowAndUnrepresentableExpiries() {
        // The unit may be upper case: 2 weeks is 2 × 604,800 = 1,209,600 s.
        assertEquals(Optional.of(PunishmentDuration.temporary(1_209_600)), parser.parse("2W"));
        // A year counts as 365 days: 365 × 86,400 = 31,536,000 s.
        assertEquals(Optional.of(PunishmentDuration.temporary(31_536_000)), parser.parse("1y"));
        assertEquals(Optional.of(PunishmentDuration.permanentDuration()), parser.parse("Permanent"));
        // Refused, in order: a zero amount, a missing unit, a missing number, two units, a sign, a
        // number too large for a long, and minutes whose second count overflows a long.
        for (String invalid : List.of("0m", "10", "m", "1h30m", "-1s", "99999999999999999999s", "9223372036854775807m")) {
            assertEquals(Optional.empty(), parser.parse(invalid), invalid);
        }
        // The second argument is the instant the expiry is counted from; 1y past Instant.MAX minus
        // 10 s cannot be represented, so the parse is empty.
        assertEquals(Optional.empty(), parser.parse("1y", Instant.MAX.minusSeconds(10)));
    }

    @Test
    void durationsAreShownByTheirTwoLargestUnits() {
        DurationFormatter formatter = new DurationFormatter();
        // 90,061 s is 1 day, 1 hour, 1 minute and 1 second, and only the two largest units are
        // shown.
        assertEquals("1д 1ч", formatter.format(PunishmentDuration.temporary(90_061)));
        // One year, one day and 7 s keep only the year and the day.
        assertEquals("1г 1д", formatter.format(PunishmentDuration.temporary(31_536_000 + 86_400 + 7)));
        assertEquals("навсегда", formatter.format(PunishmentDuration.permanentDuration()));
        Instant now = Instant.parse("2026-01-01T00:00:00Z");
        // An expiry already in the past still shows as 1с, never zero or negative.
        assertEquals("1с", formatter.formatRemaining(now.minusSeconds(5), now));
        // A null expiry means permanent.
        assertEquals("навсегда", formatter.formatRemaining(null, now));
    }

    @Test
    void onlyTheConsoleNamesOneValidActorAnywhereInTheReason() throws ValidationException {
        String[] arguments = {"Steve", "1d", "spam", "ACTOR:Mod_1", "bots"};
        // The first flag marks a console sender, the index is where the reason starts, and the
        // last flag demands a reason. The actor: token is matched in any case anywhere in the
        // reason, taken out, and the remaining words are joined with single spaces.
        assertEquals(new ActorReasonParser.ActorReason("Mod_1", "spam bots"), actorParser.parse(true, "CONSOLE", arguments, 2, true));
        // With no reason words and none required, the actor is the sender and the reason is empty.
        assertEquals(new ActorReasonParser.ActorReason("CONSOLE", ""), actorParser.parse(true, "CONSOLE", new String[] {"Steve"}, 1, false));
        assertEquals(new ActorReasonParser.ActorReason("Mod", "spam"), actorParser.parse(false, "Mod", new String[] {"spam"}, 0, true));

        // A player sender may not name an actor, even with a valid name.
        assertKey("player-actor-forbidden", () -> actorParser.parse(false, "Mod", arguments, 2, true));
        // Two actor tokens, an empty name and a 17-character name are all invalid.
        assertKey("invalid-actor", () -> actorParser.parse(true, "CONSOLE", new String[] {"actor:A", "actor:B", "x"}, 0, true));
        assertKey("invalid-actor", () -> actorParser.parse(true, "CONSOLE", new String[] {"actor:", "x"}, 0, true));
        assertKey("invalid-actor", () -> actorParser.parse(true, "CONSOLE", new String[] {"actor:Seventeen_chars_x", "x"}, 0, true));
        // Once actor:Mod is taken out, only a blank word is left, which does not count as a
        // reason.
        assertKey("missing-reason", () -> actorParser.parse(true, "CONSOLE", new String[] {"Steve", " ", "actor:Mod"}, 1, true));
    }

    @Test
    void blockedCommandsMatchWithOrWithoutANamespace() {
        BlockedCommandMatcher matcher = new BlockedCommandMatcher(Set.of("msg", "plugin:tell"));
        // The namespace is stripped and case is ignored, so the entry "msg" blocks
        // /Essentials:MSG.
        assertTrue(matcher.isBlocked("/Essentials:MSG bob hi"));
        // The leading slash is optional.
        assertTrue(matcher.isBlocked("msg bob"));
        assertTrue(matcher.isBlocked("/plugin:tell bob"));
        // An entry with a namespace matches only that namespaced form, so a bare /tell passes.
        assertFalse(matcher.isBlocked("/tell bob"));
        // The whole label must match; "msgs" merely starts with msg.
        assertFalse(matcher.isBlocked("/msgs"));
        // Only the first word is checked, so msg as an argument is ignored.
        assertFalse(matcher.isBlocked("/list msg"));
    }

    @Test
    void settingsAreNormalizedAndInvalidOnesRefused() throws Exception {
        YamlConfiguration configuration = new YamlConfiguration();
        // Entries are trimmed, lower-cased and stripped of every leading slash, so " /Msg" and
        // "msg" merge into one entry and "//tell" becomes tell.
        configuration.set("mute.blocked-commands", List.of(" /Msg", "//tell", "msg"));
        ModerationSettings settings = ModerationSettings.load(configuration);
        // Unset keys take defaults: both flags true and the voice permission voicechat.speak.
        assertEquals(new ModerationSettings(Set.of("msg", "tell"), true, true, "voicechat.speak"), settings);

        configuration.set("mute.voice.permission", "Voice.Speak");
        configuration.set("mute.voice.enabled", false);
        // The permission is lower-cased.
        assertEquals("voice.speak", ModerationSettings.load(configuration).voicePermission());
        assertFalse(ModerationSettings.load(configuration).voiceEnabled());

        // A permission containing a space is refused.
        configuration.set("mute.voice.permission", "voice speak");
        assertThrows(IllegalArgumentException.class, () -> ModerationSettings.load(configuration));
        configuration.set("mute.voice.permission", null);
        // "/" is empty after stripping, so it is refused, and so is an empty list.
        configuration.set("mute.blocked-commands", List.of("/"));
        assertThrows(IllegalArgumentException.class, () -> ModerationSettings.load(configuration));
        configuration.set("mute.blocked-commands", List.of());
        assertThrows(IllegalArgumentException.class, () -> ModerationSettings.load(configuration));
    }

    @Test
    void messagesLoadOnlyWhenEveryTemplateIsPresentAndWellFormed() throws Exception {
        YamlConfiguration configuration = new YamlConfiguration();
        // This reads the config.yml the build copied to target/classes, so the test checks the
        // templates that actually ship.
        configuration.loadFromString(Files.readString(Path.of("target/classes/config.yml")));
        MessageService messages = new MessageService(configuration);
        // The placeholder takes the given component's text.
        assertEquals("Игрок Steve не найден.", Server.plain(messages.render("target-not-found", Map.of("target", Component.text("Steve")))));
        // A blank reason renders as the optional-reason default.
        assertEquals("не указана", Server.plain(messages.optionalReason("  ")));
        // A placeholder with no value renders as empty text.
        assertTrue(Server.plain(messages.render("invalid-duration", Map.of())).startsWith("Неверный срок: . "));
        assertThrows(IllegalArgumentException.class, () -> messages.render("no-such-key", Map.of()));

        // Every template is checked when the service is built, so a single unclosed tag makes
        // construction throw.
        configuration.set("messages.kick-success", "<green>unclosed");
        assertThrows(IllegalArgumentException.class, () -> new MessageService(configuration));
        configuration.set("messages.kick-success", " ");
        assertThrows(IllegalArgumentException.class, () -> new MessageService(configuration));
    }

    private static void assertKey(String key, org.junit.jupiter.api.function.Executable executable) {
        // The helper passes only when a ValidationException is thrown and carries the expected
        // message key.
        assertEquals(key, assertThrows(ValidationException.class, executable).messageKey());
    }
}
