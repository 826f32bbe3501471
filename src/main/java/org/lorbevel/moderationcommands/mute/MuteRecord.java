/*
 * Holds one player's mute; a null expiresAt means the mute never expires.
 */
package org.lorbevel.moderationcommands.mute;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record MuteRecord(
    UUID uniqueId,
    String lastName,
    String actor,
    String reason,
    Instant issuedAt,
    Instant expiresAt
) {

    public MuteRecord {
        Objects.requireNonNull(uniqueId, "uniqueId");
        requireText(lastName, "lastName");
        requireText(actor, "actor");
        requireText(reason, "reason");
        Objects.requireNonNull(issuedAt, "issuedAt");
        // An expiry equal to issuedAt is rejected as well, so every timed mute lasts longer than
        // zero.
        if (expiresAt != null && !expiresAt.isAfter(issuedAt)) {
            throw new IllegalArgumentException("expiresAt must be after issuedAt");
        }
    }

    public boolean isActiveAt(final Instant instant) {
        // The expiry is exclusive: a mute expiring at 10:05 is active at 10:04:59 and inactive at
        // exactly 10:05.
        return this.expiresAt == null || this.expiresAt.isAfter(instant);
    }

    private static void requireText(final String value, final String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
    }
}
