/*
 * Hooks into FlectonePulse so that chat messages from muted players are cancelled before
 * FlectonePulse sends them. start registers a listener that asks the mute service for an active
 * mute by sender UUID; on a hit it notifies the sender and returns a cancelled copy of the event.
 * close does not unregister the listener; it only switches it off so that later events pass
 * through unchanged.
 */
package org.lorbevel.moderationcommands.integration.flectone;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;

import net.flectone.pulse.FlectonePulse;
import net.flectone.pulse.FlectonePulseAPI;
import net.flectone.pulse.annotation.Pulse;
import net.flectone.pulse.listener.PulseListener;
import net.flectone.pulse.model.entity.FEntity;
import net.flectone.pulse.model.event.Event;
import net.flectone.pulse.model.event.message.MessagePrepareEvent;
import net.flectone.pulse.platform.registry.ListenerRegistry;
import net.flectone.pulse.util.constant.ModuleName;

import org.bukkit.plugin.java.JavaPlugin;
import org.lorbevel.moderationcommands.mute.MuteRecord;
import org.lorbevel.moderationcommands.mute.MuteService;
import org.lorbevel.moderationcommands.mute.MutedAttemptNotifier;

public final class FlectoneChatMuteIntegration implements AutoCloseable {
    private final ChatListener listener;

    private FlectoneChatMuteIntegration(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Returns empty without throwing when the API is absent, not ready or fails to link; catching
     * LinkageError covers FlectonePulse classes that cannot be loaded at runtime.
     */
    public static Optional<FlectoneChatMuteIntegration> start(
            JavaPlugin plugin,
            MuteService muteService,
            MutedAttemptNotifier notifier
    ) {
        try {
            FlectonePulse pulse = FlectonePulseAPI.getInstance();
            if (pulse == null || !pulse.isReady()) {
                plugin.getLogger().warning("FlectonePulse is installed but its API is not ready; PACKET chat mute is disabled");
                return Optional.empty();
            }
            ChatListener listener = new ChatListener(muteService, notifier);
            pulse.get(ListenerRegistry.class).registerPermanent(listener);
            plugin.getLogger().info("FlectonePulse PACKET chat mute integration enabled");
            return Optional.of(new FlectoneChatMuteIntegration(listener));
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not enable FlectonePulse integration; Paper chat enforcement remains active", exception);
            return Optional.empty();
        }
    }

    @Override
    public void close() {
        listener.disable();
    }

    public static final class ChatListener implements PulseListener {
        private final Function<UUID, Optional<MuteRecord>> activeMuteLookup;
        private final BiConsumer<UUID, MuteRecord> notifier;
        /**
         * Shared between close() and FlectonePulse's event dispatch, so an atomic flag is used.
         */
        private final AtomicBoolean enabled = new AtomicBoolean(true);

        ChatListener(MuteService muteService, MutedAttemptNotifier notifier) {
            this(muteService::findActive, notifier::notify);
        }

        /**
         * Accepts plain functions so the listener can run without a real MuteService or notifier.
         */
        ChatListener(
                Function<UUID, Optional<MuteRecord>> activeMuteLookup,
                BiConsumer<UUID, MuteRecord> notifier
        ) {
            this.activeMuteLookup = activeMuteLookup;
            this.notifier = notifier;
        }

        @Pulse(priority = Event.Priority.LOWEST)
        public Event onMessagePrepare(MessagePrepareEvent event) {
            // Only chat-module messages are checked; other modules and a disabled listener get the
            // event back untouched.
            if (!enabled.get() || event.moduleName() != ModuleName.MESSAGE_CHAT) {
                return event;
            }
            FEntity sender = event.eventMetadata().sender();
            // Senders without a known identity have no UUID to look up, so their messages pass.
            if (sender.isUnknown()) {
                return event;
            }
            // The notifier runs only when an active mute is found, and the returned event is the
            // one FlectonePulse continues with.
            return activeMuteLookup.apply(sender.uuid())
                    .map(mute -> {
                        notifier.accept(sender.uuid(), mute);
                        return event.withCancelled(true);
                    })
                    .orElse(event);
        }

        void disable() {
            enabled.set(false);
        }
    }
}
