/*
 * Builds tab-completion lists by case-insensitive prefix, from online player names or a fixed set
 * of duration tokens.
 */
package org.lorbevel.moderationcommands.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Server;

/**
 * Produces stable prefix completions for moderation command tokens.
 */
final class CommandCompletions {
    private static final List<String> DURATIONS = List.of("1h", "1d", "7d", "30d", "permanent");

    private CommandCompletions() {
    }

    static List<String> onlinePlayers(Server server, String prefix) {
        return filter(server.getOnlinePlayers().stream().map(player -> player.getName()).toList(), prefix);
    }

    static List<String> durations(String prefix) {
        return filter(DURATIONS, prefix);
    }

    /**
     * Candidates are sorted case-insensitively after filtering. An empty prefix yields 1d, 1h,
     * 30d, 7d, permanent, and the prefix 1 yields 1d, 1h.
     */
    static List<String> filter(Collection<String> candidates, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
