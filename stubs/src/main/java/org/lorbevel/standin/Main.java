// The host's part of a Paper server, for the stand-in server of stubs/: starts it in run/, loads
// and enables the plug-ins named on the command line, ticks 20 times a second and runs console
// lines from standard input.
package org.lorbevel.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.lorbevel.standin.luckperms.LuckPermsPlugin;

public final class Main {
    private static final String VERBS = "join <name> [uuid] | quit <name> | chat <name> <text> | op <name>"
            + " | tab <name|console> <partial command line> | lp <name> | stop | any console command";

    private final Server server;

    public Main(Path folder, Consumer<String> out) {
        server = new Server(folder, out);
        Bukkit.setServer(server);
    }

    public Server server() {
        return server;
    }

    /**
     * Plug-in jars or class folders, and --with &lt;name&gt; for a stand-in plug-in of stubs/.
     */
    public void start(List<String> arguments) throws Exception {
        List<JavaPlugin> loaded = new ArrayList<>();
        for (int index = 0; index < arguments.size(); index++) {
            loaded.add(arguments.get(index).equals("--with")
                    ? JavaPluginLoader.loadStandIn(server, arguments.get(++index))
                    : JavaPluginLoader.load(server, Path.of(arguments.get(index))));
        }
        JavaPluginLoader.enableAll(server, loaded);
    }

    /**
     * One tick: a console line first, then the tasks due.
     */
    public void run(String line) {
        handle(line);
        server.getScheduler().tick();
    }

    public void handle(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> server.join(words[1], words.length > 2 ? UUID.fromString(words[2].strip()) : null);
                case "op" -> {
                    server.op(words[1]);
                    server.print("[INFO] Made " + words[1] + " a server operator");
                }
                case "quit", "chat" -> {
                    Player player = server.getPlayerExact(words[1]);
                    if (player == null) {
                        server.print("[INFO] No player named " + words[1] + " is online");
                    } else if (words[0].equals("quit")) {
                        server.quit(player, "[INFO] " + player.getName() + " left the game");
                    } else {
                        server.chat(player, words[2]);
                    }
                }
                case "tab" -> {
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : server.getPlayerExact(words[1]);
                    if (sender == null) {
                        server.print("[INFO] No player named " + words[1] + " is online");
                    } else {
                        server.print("[tab] " + String.join(", ", server.getCommandMap().tabComplete(sender, words[2])));
                    }
                }
                case "lp" -> server.print(server.getPluginManager().getPlugin("LuckPerms") instanceof LuckPermsPlugin luckPerms
                        ? luckPerms.describe(words[1])
                        : "[INFO] LuckPerms is not loaded");
                default -> server.dispatch(server.getConsoleSender(), line.strip().replaceFirst("^/", ""));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException exception) {
            server.print("[INFO] Usage: " + VERBS);
        }
    }

    /**
     * Disables the plug-ins in the reverse order of enabling.
     */
    public void stop() {
        List<JavaPlugin> plugins = server.getPluginManager().getPlugins();
        for (int index = plugins.size() - 1; index >= 0; index--) {
            server.getPluginManager().disablePlugin(plugins.get(index));
        }
        server.print("[INFO] Server stopped");
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(Path.of("run"), System.out::println);
        main.start(List.of(args));
        main.server.print("[INFO] Stand-in server running in run/. Console: " + VERBS);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                main.server.print("[WARNING] Console input failed: " + exception);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            // Only one queued line is taken per 50 ms tick, so pasted lines spread over several
            // ticks. Paper runs every pending console command in the same tick.
            String line = lines.poll();
            if (line != null && line.strip().equals("stop")) {
                main.stop();
                return;
            }
            main.run(line == null ? "" : line);
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }
}
