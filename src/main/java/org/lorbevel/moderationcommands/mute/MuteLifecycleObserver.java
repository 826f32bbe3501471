/*
 * Callbacks fired after a mute is stored or removed; both default to doing nothing.
 */
package org.lorbevel.moderationcommands.mute;

import java.util.UUID;

public interface MuteLifecycleObserver {

    default void onMuteApplied(final MuteRecord mute) {}

    default void onMuteRemoved(final UUID uniqueId) {}
}
