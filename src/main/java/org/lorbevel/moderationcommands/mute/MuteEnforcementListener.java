/*
 * Blocks chat, and the commands the matcher flags, from any player with an active mute, and asks
 * the notifier to tell that player about it. Both handlers run at HIGHEST priority, so they see
 * the event after lower-priority handlers, and they cancel it without checking whether another
 * handler already did. The mute lookup goes by the sender's UUID through MuteService. For
 * commands, the matcher is consulted first, so unblocked commands never reach the mute store.
 */
package org.lorbevel.moderationcommands.mute;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.lorbevel.moderationcommands.common.BlockedCommandMatcher;

public final class MuteEnforcementListener implements Listener {

    private final MuteService muteService;
    private final BlockedCommandMatcher commandMatcher;
    private final MutedAttemptNotifier notifier;

    public MuteEnforcementListener(
        final MuteService muteService,
        final BlockedCommandMatcher commandMatcher,
        final MutedAttemptNotifier notifier
    ) {
        this.muteService = muteService;
        this.commandMatcher = commandMatcher;
        this.notifier = notifier;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(final AsyncChatEvent event) {
        this.muteService.findActive(event.getPlayer().getUniqueId()).ifPresent(mute -> {
            event.setCancelled(true);
            this.notifier.notify(event.getPlayer().getUniqueId(), mute);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(final PlayerCommandPreprocessEvent event) {
        if (!this.commandMatcher.isBlocked(event.getMessage())) {
            return;
        }
        this.muteService.findActive(event.getPlayer().getUniqueId()).ifPresent(mute -> {
            event.setCancelled(true);
            this.notifier.notify(event.getPlayer().getUniqueId(), mute);
        });
    }
}
