/*
 * Sends a muted player the muted-attempt message on the server's main thread, filling in the mute
 * reason and its remaining time. The pending set holds each player whose message is scheduled but
 * not yet sent, so a burst of attempts before the task runs yields a single message.
 */
package org.lorbevel.moderationcommands.mute;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.lorbevel.moderationcommands.common.DurationFormatter;
import org.lorbevel.moderationcommands.config.MessageService;

public final class MutedAttemptNotifier {

    private final JavaPlugin plugin;
    private final MuteService muteService;
    private final DurationFormatter durationFormatter;
    private final MessageService messages;
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    public MutedAttemptNotifier(
        final JavaPlugin plugin,
        final MuteService muteService,
        final DurationFormatter durationFormatter,
        final MessageService messages
    ) {
        this.plugin = plugin;
        this.muteService = muteService;
        this.durationFormatter = durationFormatter;
        this.messages = messages;
    }

    public void notify(final UUID uniqueId, final MuteRecord mute) {
        // add returns false when a task for this UUID is already queued; the set is concurrent
        // because chat events arrive off the main thread.
        if (!this.pending.add(uniqueId)) {
            return;
        }
        this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            // Cleared before sending, so an attempt after this point schedules a new message.
            this.pending.remove(uniqueId);
            // The player may have left between scheduling and running, in which case the message
            // is dropped.
            final Player player = this.plugin.getServer().getPlayer(uniqueId);
            if (player == null) {
                return;
            }
            this.messages.send(player, "muted-attempt", Map.of(
                "reason", Component.text(mute.reason()),
                "duration", Component.text(this.durationFormatter.formatRemaining(mute.expiresAt(), this.muteService.now()))
            ));
        });
    }
}
