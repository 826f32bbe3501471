/*
 * Storage for mutes keyed by player UUID; lookups take the current instant so expired entries
 * count as absent, and the write methods can fail with IOException.
 */
package org.lorbevel.moderationcommands.mute;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface MuteRepository {

    Optional<MuteRecord> findActive(UUID uniqueId, Instant now);

    Optional<MuteRecord> findActiveByLastName(String lastName, Instant now);

    void upsert(MuteRecord mute) throws IOException;

    boolean remove(UUID uniqueId) throws IOException;

    Set<UUID> purgeExpired(Instant now) throws IOException;
}
