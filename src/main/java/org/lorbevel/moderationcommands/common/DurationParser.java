/*
 * Parses duration arguments: "permanent" in any case, or a positive whole number followed by
 * exactly one unit letter, with seconds counted in long arithmetic. Every bad input yields an
 * empty Optional instead of an exception. The two-argument form adds a check that the expiry from
 * a given instant can be represented.
 */
package org.lorbevel.moderationcommands.common;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    /**
     * Input is lowercased before matching, so "1H" works. Combinations such as "1h30m" and
     * fractions are rejected.
     */
    private static final Pattern TEMPORARY = Pattern.compile("^(\\d+)([smhdwy])$");

    public Optional<PunishmentDuration> parse(String input) {
        String normalized = input.toLowerCase(Locale.ROOT);
        if (normalized.equals("permanent")) {
            return Optional.of(PunishmentDuration.permanentDuration());
        }

        Matcher matcher = TEMPORARY.matcher(normalized);
        if (!matcher.matches()) {
            return Optional.empty();
        }

        try {
            // A digit string too long for a long, such as 20 nines, throws NumberFormatException
            // here and is reported as empty.
            long amount = Long.parseLong(matcher.group(1));
            // Rejecting zero keeps PunishmentDuration.temporary from throwing on "0s".
            if (amount <= 0) {
                return Optional.empty();
            }
            long multiplier = switch (matcher.group(2).charAt(0)) {
                case 's' -> 1L;
                case 'm' -> 60L;
                case 'h' -> 3_600L;
                case 'd' -> 86_400L;
                case 'w' -> 604_800L;
                case 'y' -> 31_536_000L;
                // This cannot be reached because the pattern only admits the six letters above.
                default -> throw new IllegalStateException("Unexpected duration unit");
            };
            // multiplyExact throws on overflow instead of wrapping. For example, 300000000000y
            // exceeds a long in seconds and yields empty.
            return Optional.of(PunishmentDuration.temporary(Math.multiplyExact(amount, multiplier)));
        } catch (NumberFormatException | ArithmeticException exception) {
            return Optional.empty();
        }
    }

    public Optional<PunishmentDuration> parse(String input, Instant issuedAt) {
        Optional<PunishmentDuration> parsed = parse(input);
        if (parsed.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Called only for its exception. An expiry beyond the Instant range, or past the largest
            // long, is reported as an invalid duration.
            parsed.get().expiresAt(issuedAt);
            return parsed;
        } catch (DateTimeException | ArithmeticException exception) {
            return Optional.empty();
        }
    }
}
