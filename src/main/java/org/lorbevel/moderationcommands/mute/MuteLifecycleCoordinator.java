/*
 * Wraps MuteService so that each change to the mute store is followed by a callback to every
 * registered observer. The store is written first, and an IOException from it propagates before
 * any observer is called. Observer failures, including a LinkageError such as a missing class, are
 * logged and swallowed, so one failing observer neither undoes the saved change nor stops the
 * remaining observers.
 */
package org.lorbevel.moderationcommands.mute;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lorbevel.moderationcommands.common.PlayerTarget;
import org.lorbevel.moderationcommands.common.PunishmentDuration;

public final class MuteLifecycleCoordinator {

    private final MuteService muteService;
    private final List<MuteLifecycleObserver> observers;
    private final Logger logger;

    public MuteLifecycleCoordinator(
        final MuteService muteService,
        final List<MuteLifecycleObserver> observers,
        final Logger logger
    ) {
        this.muteService = muteService;
        // List.copyOf takes a snapshot, so later changes to the caller's list do not affect
        // notification, and it rejects null observers with a NullPointerException.
        this.observers = List.copyOf(observers);
        this.logger = logger;
    }

    public MuteRecord mute(
        final PlayerTarget target,
        final PunishmentDuration duration,
        final String actor,
        final String reason
    ) throws IOException {
        final MuteRecord mute = this.muteService.mute(target, duration, actor, reason);
        this.notifyApplied(mute);
        return mute;
    }

    public boolean unmute(final MuteRecord mute) throws IOException {
        // Nothing was removed when no mute was stored for that UUID, so observers hear only about
        // real removals.
        if (!this.muteService.unmute(mute)) {
            return false;
        }
        this.notifyRemoved(Set.of(mute.uniqueId()));
        return true;
    }

    public Set<UUID> purgeExpired() throws IOException {
        final Set<UUID> expired = this.muteService.purgeExpired();
        this.notifyRemoved(expired);
        return expired;
    }

    private void notifyApplied(final MuteRecord mute) {
        for (final MuteLifecycleObserver observer : this.observers) {
            try {
                observer.onMuteApplied(mute);
            } catch (final RuntimeException | LinkageError exception) {
                this.logger.log(
                    Level.SEVERE,
                    "Mute was saved, but an optional integration failed to apply",
                    exception
                );
            }
        }
    }

    private void notifyRemoved(final Set<UUID> uniqueIds) {
        // The outer loop runs per UUID, so a purge of two mutes with three observers calls
        // onMuteRemoved six times; an empty set calls nothing.
        for (final UUID uniqueId : uniqueIds) {
            for (final MuteLifecycleObserver observer : this.observers) {
                try {
                    observer.onMuteRemoved(uniqueId);
                } catch (final RuntimeException | LinkageError exception) {
                    this.logger.log(
                        Level.SEVERE,
                        "Mute was removed, but an optional integration failed to update",
                        exception
                    );
                }
            }
        }
    }
}
