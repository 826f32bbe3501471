/*
 * Supplies the clock to mute operations and delegates storage to the repository. A new mute is
 * built from a resolved target, with its expiry computed from the same instant used as issuedAt.
 * Lookups and purges read the clock at call time. Name-based lookup first tries the UUID the
 * resolver finds and then falls back to a last-name search.
 */
package org.lorbevel.moderationcommands.mute;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.lorbevel.moderationcommands.common.KnownPlayerResolver;
import org.lorbevel.moderationcommands.common.PlayerTarget;
import org.lorbevel.moderationcommands.common.PunishmentDuration;

public final class MuteService {

    private final MuteRepository repository;
    private final KnownPlayerResolver playerResolver;
    private final Clock clock;

    public MuteService(
        final MuteRepository repository,
        final KnownPlayerResolver playerResolver,
        final Clock clock
    ) {
        this.repository = repository;
        this.playerResolver = playerResolver;
        this.clock = clock;
    }

    public MuteRecord mute(
        final PlayerTarget target,
        final PunishmentDuration duration,
        final String actor,
        final String reason
    ) throws IOException {
        // One clock reading serves both as issuedAt and as the base passed to duration.expiresAt,
        // keeping the pair consistent for the record's ordering check.
        final Instant issuedAt = this.clock.instant();
        final MuteRecord mute = new MuteRecord(
            target.uniqueId(),
            target.displayName(),
            actor,
            reason,
            issuedAt,
            duration.expiresAt(issuedAt)
        );
        this.repository.upsert(mute);
        return mute;
    }

    public Optional<MuteRecord> findActive(final String targetInput) {
        // A single instant is shared by both lookups below, so they agree on which mutes are
        // active.
        final Instant now = this.clock.instant();
        final Optional<PlayerTarget> knownTarget = this.playerResolver.resolve(targetInput);
        if (knownTarget.isPresent()) {
            final Optional<MuteRecord> byUuid = this.repository.findActive(knownTarget.get().uniqueId(), now);
            if (byUuid.isPresent()) {
                return byUuid;
            }
        }
        // Reached when the resolver does not know the input or its UUID has no active mute; the
        // raw input is then matched against stored last names.
        return this.repository.findActiveByLastName(targetInput, now);
    }

    public Optional<MuteRecord> findActive(final UUID uniqueId) {
        return this.repository.findActive(uniqueId, this.clock.instant());
    }

    public boolean unmute(final MuteRecord mute) throws IOException {
        return this.repository.remove(mute.uniqueId());
    }

    public Set<UUID> purgeExpired() throws IOException {
        return this.repository.purgeExpired(this.clock.instant());
    }

    /**
     * Exposes the service clock so callers compute remaining time against the same time source the
     * service uses.
     */
    public Instant now() {
        return this.clock.instant();
    }
}
