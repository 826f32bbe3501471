/*
 * Denies the configured voice permission to muted online players through LuckPerms by adding a
 * transient negated node bound to a custom context. A context calculator emits that context only
 * while the player's cached mute record is still active at the mute service's current time. Mute
 * events from the mute service, player joins and startup reconcile each online player's node with
 * the mute service's active mute, while unmute, quit and close remove the node and the cached
 * record. When LuckPerms has no cached user yet, the user is loaded asynchronously and
 * reconciliation is retried on the main thread.
 */
package org.lorbevel.moderationcommands.integration.luckperms;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.lorbevel.moderationcommands.mute.MuteLifecycleObserver;
import org.lorbevel.moderationcommands.mute.MuteRecord;
import org.lorbevel.moderationcommands.mute.MuteService;

public final class LuckPermsVoiceMuteIntegration implements MuteLifecycleObserver, Listener, AutoCloseable {
    /**
     * The node is bound to this context, and the same pair identifies nodes this class owns.
     */
    private static final String OWNER_CONTEXT_KEY = "moderationcommands-muted";
    private static final String OWNER_CONTEXT_VALUE = "true";

    private final JavaPlugin plugin;
    private final LuckPerms luckPerms;
    private final MuteService muteService;
    private final String permission;
    /**
     * Holds the mute for online muted players only; entries are removed on unmute, quit and close.
     */
    private final Map<UUID, MuteRecord> activeRecords = new ConcurrentHashMap<>();
    private final ContextCalculator<Player> contextCalculator;

    private LuckPermsVoiceMuteIntegration(
            JavaPlugin plugin,
            LuckPerms luckPerms,
            MuteService muteService,
            String permission
    ) {
        this.plugin = plugin;
        this.luckPerms = luckPerms;
        this.muteService = muteService;
        this.permission = permission;
        // Marks currently muted players with the context that the negated permission node is bound to.
        this.contextCalculator = (player, consumer) -> {
            MuteRecord mute = activeRecords.get(player.getUniqueId());
            // An expired record emits no context, so the negated node stops applying even before
            // an unmute event arrives.
            if (mute != null && mute.isActiveAt(muteService.now())) {
                consumer.accept(OWNER_CONTEXT_KEY, OWNER_CONTEXT_VALUE);
            }
        };
    }

    /**
     * Returns empty and logs when LuckPerms is not registered as a Bukkit service or the setup
     * throws.
     */
    public static Optional<LuckPermsVoiceMuteIntegration> start(
            JavaPlugin plugin,
            MuteService muteService,
            String permission
    ) {
        try {
            RegisteredServiceProvider<LuckPerms> registration = plugin.getServer().getServicesManager()
                    .getRegistration(LuckPerms.class);
            if (registration == null) {
                plugin.getLogger().warning("LuckPerms is not available; Simple Voice Chat mute is disabled");
                return Optional.empty();
            }
            LuckPermsVoiceMuteIntegration integration = new LuckPermsVoiceMuteIntegration(
                    plugin,
                    registration.getProvider(),
                    muteService,
                    permission
            );
            integration.enable();
            plugin.getLogger().info("Simple Voice Chat mute enabled through LuckPerms permission " + permission);
            return Optional.of(integration);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "Could not enable LuckPerms voice integration; chat mute remains active",
                    exception
            );
            return Optional.empty();
        }
    }

    private void enable() {
        luckPerms.getContextManager().registerCalculator(contextCalculator);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online when the integration starts are brought in line with their stored
        // mute state.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            reconcile(player);
        }
    }

    @Override
    public void onMuteApplied(MuteRecord mute) {
        // Offline players are skipped; they are handled by reconcile when they join.
        Player player = plugin.getServer().getPlayer(mute.uniqueId());
        if (player == null) {
            return;
        }
        // Stored before the node is added so the calculator sees the mute when the context update
        // is signalled.
        activeRecords.put(mute.uniqueId(), mute);
        applyOrLoad(player, mute);
    }

    @Override
    public void onMuteRemoved(UUID uniqueId) {
        // Clears the node from a cached user and asks LuckPerms to recompute the online player's
        // contexts.
        activeRecords.remove(uniqueId);
        User user = luckPerms.getUserManager().getUser(uniqueId);
        if (user != null) {
            removeOwnedNodes(user);
        }
        Player player = plugin.getServer().getPlayer(uniqueId);
        if (player != null) {
            luckPerms.getContextManager().signalContextUpdate(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Deferred by one tick so reconciliation runs after the join has been processed.
        plugin.getServer().getScheduler().runTask(plugin, () -> reconcile(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uniqueId = event.getPlayer().getUniqueId();
        // Nodes are transient, so they are dropped on quit and rebuilt on the next join.
        activeRecords.remove(uniqueId);
        User user = luckPerms.getUserManager().getUser(uniqueId);
        if (user != null) {
            removeOwnedNodes(user);
        }
    }

    private void reconcile(Player player) {
        Optional<MuteRecord> activeMute = muteService.findActive(player.getUniqueId());
        if (activeMute.isEmpty()) {
            // No active mute clears any leftover node and cached record.
            onMuteRemoved(player.getUniqueId());
            return;
        }
        MuteRecord mute = activeMute.get();
        activeRecords.put(player.getUniqueId(), mute);
        applyOrLoad(player, mute);
    }

    private void applyOrLoad(Player player, MuteRecord mute) {
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user != null) {
            applyNode(player, user, mute);
            return;
        }
        // User not cached yet: load it, then reconcile again on the main thread.
        luckPerms.getUserManager().loadUser(player.getUniqueId()).whenComplete((loaded, failure) -> {
            if (failure != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not load LuckPerms user " + player.getUniqueId(), failure);
                return;
            }
            // Bukkit refuses to schedule tasks for a disabled plugin, so a load finishing after
            // shutdown is ignored.
            if (!plugin.isEnabled()) {
                return;
            }
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The player is looked up again because they may have left while the user was
                // loading.
                Player current = plugin.getServer().getPlayer(player.getUniqueId());
                if (current != null) {
                    reconcile(current);
                }
            });
        });
    }

    private void applyNode(Player player, User user, MuteRecord mute) {
        // Old owned nodes are removed first so a re-mute replaces, rather than adds to, the
        // existing node.
        removeOwnedNodes(user);
        PermissionNode.Builder builder = PermissionNode.builder(permission)
                .value(false)
                .withContext(OWNER_CONTEXT_KEY, OWNER_CONTEXT_VALUE);
        // A null expiry means a permanent mute, so the node gets no expiry.
        if (mute.expiresAt() != null) {
            builder.expiry(mute.expiresAt());
        }
        // Transient data lives only in memory and is not saved to LuckPerms storage.
        user.transientData().add(builder.build());
        luckPerms.getContextManager().signalContextUpdate(player);
    }

    private void removeOwnedNodes(User user) {
        // Iterates over a copy because nodes are removed from the same transient data during the
        // loop.
        for (Node node : new ArrayList<>(user.transientData().toCollection())) {
            if (isOwnedNode(node)) {
                user.transientData().remove(node);
            }
        }
    }

    /**
     * A node is owned only if it has the configured permission, is negated and carries the owner
     * context; other nodes with the same key are left alone.
     */
    private boolean isOwnedNode(Node node) {
        return node.getKey().equals(permission)
                && !node.getValue()
                && node.getContexts().contains(OWNER_CONTEXT_KEY, OWNER_CONTEXT_VALUE);
    }

    @Override
    public void close() {
        // Listeners go first so no join or quit handler runs while nodes are being cleared.
        HandlerList.unregisterAll(this);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user != null) {
                removeOwnedNodes(user);
            }
            luckPerms.getContextManager().signalContextUpdate(player);
        }
        activeRecords.clear();
        luckPerms.getContextManager().unregisterCalculator(contextCalculator);
    }
}
