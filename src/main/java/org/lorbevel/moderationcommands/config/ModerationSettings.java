/*
 * Reads the mute-related settings from the plugin configuration into an immutable record and
 * rejects invalid values with IllegalArgumentException. Blocked command names are normalized to
 * lowercase without leading slashes, and the voice permission node is checked and lowercased.
 */
package org.lorbevel.moderationcommands.config;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public record ModerationSettings(
        Set<String> blockedCommands,
        boolean flectoneEnabled,
        boolean voiceEnabled,
        String voicePermission
) {
    public static ModerationSettings load(FileConfiguration configuration) {
        // Entries that normalize to the same name collapse into one; for example, "/Msg" and "msg"
        // both become "msg".
        Set<String> blocked = configuration.getStringList("mute.blocked-commands").stream()
                .map(ModerationSettings::normalizeCommand)
                .collect(Collectors.toUnmodifiableSet());
        if (blocked.isEmpty()) {
            throw new IllegalArgumentException("mute.blocked-commands must contain at least one command");
        }
        // The default only covers an absent path; a blank or spaced value is still rejected below.
        String voicePermission = configuration.getString("mute.voice.permission", "voicechat.speak");
        if (voicePermission == null || voicePermission.isBlank() || voicePermission.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("mute.voice.permission must be a non-blank permission node");
        }
        return new ModerationSettings(
                blocked,
                configuration.getBoolean("mute.integrations.flectone.enabled", true),
                configuration.getBoolean("mute.voice.enabled", true),
                voicePermission.trim().toLowerCase(Locale.ROOT)
        );
    }

    private static String normalizeCommand(String command) {
        String normalized = command.trim().toLowerCase(Locale.ROOT);
        // Every leading slash is stripped, so "//me" becomes "me".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        // A lone "/" becomes empty here and is rejected, as is any name containing inner
        // whitespace such as "tell all".
        if (normalized.isEmpty() || normalized.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("Invalid blocked command: " + command);
        }
        return normalized;
    }
}
