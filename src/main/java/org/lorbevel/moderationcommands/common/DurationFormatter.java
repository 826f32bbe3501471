/*
 * Turns punishment lengths and time remaining into short text. Permanent durations, and expiries
 * that are null, get a fixed word. Otherwise the text has at most two of the largest nonzero
 * units, each written with a one-letter Cyrillic suffix.
 */
package org.lorbevel.moderationcommands.common;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class DurationFormatter {
    /**
     * These run in parallel with UNIT_NAMES, from largest to smallest. A year is counted as 365
     * days, matching DurationParser's multiplier.
     */
    private static final long[] UNIT_SECONDS = {31_536_000, 604_800, 86_400, 3_600, 60, 1};
    private static final String[] UNIT_NAMES = {"г", "н", "д", "ч", "м", "с"};

    public String format(PunishmentDuration duration) {
        return duration.permanent() ? "навсегда" : formatSeconds(duration.seconds());
    }

    public String formatRemaining(Instant expiresAt, Instant now) {
        if (expiresAt == null) {
            return "навсегда";
        }
        // The result is clamped to 1 so that an expiry already passed, or less than a second away,
        // shows one second instead of an empty string.
        long seconds = Math.max(1, Duration.between(now, expiresAt).toSeconds());
        return formatSeconds(seconds);
    }

    private String formatSeconds(long totalSeconds) {
        long remaining = totalSeconds;
        List<String> parts = new ArrayList<>(2);
        // Zero units are skipped and the rest are truncated. For example, 90061 seconds (1 day, 1
        // hour, 1 minute, 1 second) gives "1д 1ч", and 3601 gives "1ч 1с". Zero seconds would give
        // an empty string, but the PunishmentDuration rules keep format from passing zero.
        for (int index = 0; index < UNIT_SECONDS.length && parts.size() < 2; index++) {
            long value = remaining / UNIT_SECONDS[index];
            if (value > 0) {
                parts.add(value + UNIT_NAMES[index]);
                remaining %= UNIT_SECONDS[index];
            }
        }
        return String.join(" ", parts);
    }
}
