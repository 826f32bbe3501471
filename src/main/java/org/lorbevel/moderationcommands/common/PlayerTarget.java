/*
 * Carries a resolved player's UUID, display name and profile.
 */
package org.lorbevel.moderationcommands.common;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

public record PlayerTarget(UUID uniqueId, String displayName, PlayerProfile profile) {}
