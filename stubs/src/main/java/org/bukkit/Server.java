// Stand-in for Paper's org.bukkit.Server: a small working server with players, a ban list,
// commands, events, a tick scheduler and services. Everything a player or the console receives is
// printed, with whom it went to.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final Path folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final ProfileBanList banList = new ProfileBanList();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    /**
     * The last name of every player who ever joined.
     */
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Set<String> ops = new HashSet<>();

    public Server(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public Path getPluginsFolder() {
        return folder.resolve("plugins");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ProfileBanList getProfileBanList() {
        return banList;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID uniqueId) {
        return online.get(uniqueId);
    }

    /**
     * The online player of that name, in any case.
     */
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot copy, unlike Bukkit, whose getOnlinePlayers gives a reused view of
        // the players who are online.
        return List.copyOf(online.values());
    }

    /**
     * Any UUID; the name is known only for a player who joined.
     */
    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        Player player = getPlayer(uniqueId);
        return player != null ? player : new OfflinePlayer(this, uniqueId, knownNames.get(uniqueId));
    }

    /**
     * A player who joined under that name, in any case, or null.
     */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return knownNames.entrySet().stream()
                .filter(entry -> entry.getValue().equalsIgnoreCase(name))
                .findFirst()
                .map(entry -> getOfflinePlayer(entry.getKey()))
                .orElse(null);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The offline-mode UUID unless one is given. A player whom an active ban holds is refused.
     */
    public Player join(String name, UUID uniqueId) {
        UUID id = uniqueId != null ? uniqueId : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        BanEntry<?> ban = banList.activeBan(id, Instant.now());
        if (ban != null) {
            print("[disconnect " + name + "] You are banned from this server. Reason: " + ban.getReason());
            return null;
        }
        if (online.containsKey(id) || getPlayerExact(name) != null) {
            print("[INFO] " + name + " is already online");
            return null;
        }
        Player player = new Player(this, id, name);
        knownNames.put(id, name);
        online.put(id, player);
        print("[INFO] " + name + " joined the game (" + id + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Prints the line, disconnects the player and fires PlayerQuitEvent.
     */
    public void quit(Player player, String line) {
        // The player leaves the online map before PlayerQuitEvent fires, so handlers here see
        // isOnline as false and miss the player in getOnlinePlayers; on Paper the quitting player
        // is still listed during the event.
        if (online.remove(player.getUniqueId(), player)) {
            print(line);
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /**
     * A line that starts with / is the player's command; other text goes to every online player
     * unless the chat event is cancelled.
     */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, event.getMessage().substring(1));
            }
            return;
        }
        // The chat event fires on the caller's thread here, unlike Paper, which usually fires
        // AsyncChatEvent off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            getOnlinePlayers().forEach(receiver -> receiver.sendMessage(line));
        }
    }

    public void dispatch(CommandSender sender, String commandLine) {
        try {
            if (!commandMap.dispatch(sender, commandLine)) {
                sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            }
        } catch (RuntimeException exception) {
            log("Server", Level.SEVERE, "Command /" + commandLine + " failed", exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    /**
     * A logger whose records are printed under the given name.
     */
    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(name, record.getLevel(), record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void log(String source, Level level, String message, Throwable thrown) {
        StringBuilder line = new StringBuilder("[" + level.getName() + "] [" + source + "] " + message);
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            line.append(" | ").append(cause);
        }
        print(line.toString());
    }

    public synchronized void print(String line) {
        out.accept(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
