// Stand-in for the LuckPerms plug-in: implements, through java.lang.reflect.Proxy, the members of
// the real LuckPerms API (net.luckperms:api) that ModerationCommands calls: users loaded on join
// with their transient nodes, and context calculators asked for a player's contexts.
package org.lorbevel.standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Imitates LuckPerms with in-memory users that hold only transient nodes. Any API member not
 * listed in a proxy throws UnsupportedOperationException, whereas the real plug-in implements all
 * of them.
 */
public final class LuckPermsPlugin extends JavaPlugin implements Listener {
    /**
     * The transient nodes of each loaded user.
     */
    private final Map<UUID, List<Node>> users = new HashMap<>();
    private final List<ContextCalculator<Player>> calculators = new ArrayList<>();

    private final UserManager userManager = proxy(UserManager.class, Map.of(
            "getUser", (self, args) -> users.containsKey((UUID) args[0]) ? user((UUID) args[0]) : null,
            "loadUser", (self, args) -> CompletableFuture.completedFuture(load((UUID) args[0]))));
    @SuppressWarnings("unchecked")
    private final ContextManager contextManager = proxy(ContextManager.class, Map.of(
            "registerCalculator", (self, args) -> calculators.add((ContextCalculator<Player>) args[0]),
            "unregisterCalculator", (self, args) -> calculators.remove(args[0]),
            // Contexts are calculated each time they are asked for, so no cached set is left to refresh.
            "signalContextUpdate", (self, args) -> null));
    private final NodeBuilderRegistry nodeBuilders = proxy(NodeBuilderRegistry.class, Map.of(
            "forPermission", (self, args) -> permissionBuilder()));
    private final LuckPerms api = proxy(LuckPerms.class, Map.of(
            "getUserManager", (self, args) -> userManager,
            "getContextManager", (self, args) -> contextManager,
            "getNodeBuilderRegistry", (self, args) -> nodeBuilders));

    @Override
    public void onEnable() {
        callProvider("register", api);
        getServer().getServicesManager().register(LuckPerms.class, api, this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getOnlinePlayers().forEach(player -> load(player.getUniqueId()));
    }

    @Override
    public void onDisable() {
        callProvider("unregister");
        users.clear();
        calculators.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer().getUniqueId());
    }

    /**
     * The console's lp verb: a player's transient nodes, and the contexts the calculators give now.
     */
    public String describe(String name) {
        Player online = getServer().getPlayerExact(name);
        OfflinePlayer player = online != null ? online : getServer().getOfflinePlayerIfCached(name);
        // Users stay loaded here after they quit, until the plug-in is disabled. The real plug-in
        // unloads a user some time after they leave.
        if (player == null || !users.containsKey(player.getUniqueId())) {
            return "[lp] " + name + " is not a loaded user";
        }
        List<String> contexts = new ArrayList<>();
        if (online != null) {
            calculators.forEach(calculator -> calculator.calculate(online, (key, value) -> contexts.add(key + "=" + value)));
        }
        return "[lp] " + player.getName() + ": transient nodes " + users.get(player.getUniqueId())
                + ", contexts " + (online == null ? "(offline)" : contexts);
    }

    private User load(UUID id) {
        users.computeIfAbsent(id, key -> new ArrayList<>());
        return user(id);
    }

    private User user(UUID id) {
        List<Node> nodes = users.get(id);
        // add always succeeds, even for a node the user already has. Real LuckPerms returns
        // FAIL_ALREADY_HAS in that case.
        NodeMap transientData = proxy(NodeMap.class, Map.of(
                "add", (self, args) -> nodes.add((Node) args[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL,
                "remove", (self, args) -> nodes.remove(args[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS,
                "toCollection", (self, args) -> List.copyOf(nodes)));
        return proxy(User.class, Map.of(
                "getUniqueId", (self, args) -> id,
                "transientData", (self, args) -> transientData));
    }

    private static PermissionNode.Builder permissionBuilder() {
        NodeState state = new NodeState();
        return proxy(PermissionNode.Builder.class, Map.of(
                "permission", (self, args) -> {
                    state.key = (String) args[0];
                    return self;
                },
                "value", (self, args) -> {
                    state.value = (Boolean) args[0];
                    return self;
                },
                "withContext", (self, args) -> {
                    state.contexts.add(args[0] + "=" + args[1]);
                    return self;
                },
                "expiry", (self, args) -> {
                    state.expiry = Instant.from((TemporalAccessor) args[0]);
                    return self;
                },
                "build", (self, args) -> state.build()));
    }

    private static final class NodeState {
        private String key;
        private boolean value = true;
        private final Set<String> contexts = new LinkedHashSet<>();
        private Instant expiry;

        private PermissionNode build() {
            String key = this.key;
            boolean value = this.value;
            Set<String> contexts = Set.copyOf(this.contexts);
            Instant expiry = this.expiry;
            ImmutableContextSet contextSet = proxy(ImmutableContextSet.class, Map.of(
                    "contains", (self, args) -> contexts.contains(args[0] + "=" + args[1]),
                    "toString", (self, args) -> contexts.toString()));
            // The expiry is only stored and shown. It is never enforced, while real LuckPerms
            // drops a node once it expires.
            String text = key + "=" + value + " " + contexts + (expiry == null ? "" : " until " + expiry);
            return proxy(PermissionNode.class, Map.of(
                    "getKey", (self, args) -> key,
                    "getPermission", (self, args) -> key,
                    "getValue", (self, args) -> value,
                    "getContexts", (self, args) -> contextSet,
                    "getExpiry", (self, args) -> expiry,
                    "toString", (self, args) -> text));
        }
    }

    /**
     * LuckPermsProvider keeps register and unregister to the plug-in, as the real one does.
     */
    private static void callProvider(String name, Object... args) {
        try {
            Method method = LuckPermsProvider.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not " + name + " the LuckPerms API", exception);
        }
    }

    /**
     * An implementation of the given API type with only the named members; an object is equal to
     * itself alone.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, BiFunction<Object, Object[], Object>> members) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            BiFunction<Object, Object[], Object> member = members.get(method.getName());
            if (member != null) {
                return member.apply(self, args);
            }
            return switch (method.getName()) {
                // Built nodes and context sets compare by identity. So removing a freshly built
                // node with the same permission, value and contexts gives FAIL_LACKS. Real
                // LuckPerms nodes compare by content.
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> type.getSimpleName();
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the LuckPerms stand-in");
            };
        });
    }
}
