/*
 * Represents a punishment length that is either permanent with zero seconds or temporary with a
 * positive number of seconds. The constructor enforces this for every instance, including those
 * from the factories. expiresAt turns the length into an absolute end time, with null meaning no
 * end.
 */
package org.lorbevel.moderationcommands.common;

import java.time.DateTimeException;
import java.time.Instant;

public record PunishmentDuration(boolean permanent, long seconds) {
    public PunishmentDuration {
        // These checks make permanent and temporary exclusive, so callers only need to test the
        // flag.
        if (permanent && seconds != 0) {
            throw new IllegalArgumentException("A permanent duration cannot contain seconds");
        }
        if (!permanent && seconds <= 0) {
            throw new IllegalArgumentException("A temporary duration must be positive");
        }
    }

    public static PunishmentDuration permanentDuration() {
        return new PunishmentDuration(true, 0);
    }

    public static PunishmentDuration temporary(long seconds) {
        return new PunishmentDuration(false, seconds);
    }

    public Instant expiresAt(Instant issuedAt) throws DateTimeException {
        // Permanent durations return null. plusSeconds throws DateTimeException past the Instant
        // range, which DurationParser catches and reports as an invalid duration.
        return permanent ? null : issuedAt.plusSeconds(seconds);
    }
}
