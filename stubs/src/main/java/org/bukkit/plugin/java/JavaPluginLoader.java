// Stand-in for Paper's plug-in loading: reads plugin.yml, creates the main class, enables and
// disables plug-ins.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * A plug-in jar or class folder with plugin.yml at its root.
     */
    public static JavaPlugin load(Server server, Path source) throws IOException, ReflectiveOperationException, InvalidConfigurationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, JavaPluginLoader.class.getClassLoader());
        return create(server, loader, loader::findResource);
    }

    /**
     * A stand-in plug-in of stubs/, whose files lie under standin/&lt;name&gt;/.
     */
    public static JavaPlugin loadStandIn(Server server, String name) throws IOException, ReflectiveOperationException, InvalidConfigurationException {
        ClassLoader loader = JavaPluginLoader.class.getClassLoader();
        return create(server, loader, resource -> loader.getResource("standin/" + name + "/" + resource));
    }

    private static JavaPlugin create(Server server, ClassLoader loader, Function<String, URL> resources)
            throws IOException, ReflectiveOperationException, InvalidConfigurationException {
        URL descriptionFile = resources.apply("plugin.yml");
        if (descriptionFile == null) {
            throw new InvalidConfigurationException("No plugin.yml");
        }
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = descriptionFile.openStream()) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Paper rejects a plugin.yml that lacks main or name, but this reads both without a check.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                .getConstructor().newInstance();
        plugin.server = server;
        plugin.name = description.getString("name");
        plugin.softDepend = description.getStringList("softdepend");
        plugin.dataFolder = server.getPluginsFolder().resolve(plugin.name).toFile();
        plugin.logger = server.createLogger(plugin.name);
        plugin.resources = resources;
        ConfigurationSection commands = description.getConfigurationSection("commands");
        for (String command : commands == null ? List.<String>of() : commands.getKeys(false)) {
            plugin.commands.put(command.toLowerCase(Locale.ROOT),
                    new PluginCommand(command, plugin, commands.getString(command + ".usage")));
        }
        return plugin;
    }

    /**
     * In the given order, except that a plug-in comes after those it names in softdepend.
     */
    public static void enableAll(Server server, List<JavaPlugin> loaded) {
        List<JavaPlugin> remaining = new ArrayList<>(loaded);
        while (!remaining.isEmpty()) {
            // Only softdepend sets the order here, since depend and loadbefore are not read. When
            // every remaining plug-in waits on another, the first remaining one goes next.
            JavaPlugin next = remaining.stream()
                    .filter(plugin -> remaining.stream().noneMatch(other -> plugin.softDepend.contains(other.name)))
                    .findFirst()
                    .orElse(remaining.get(0));
            remaining.remove(next);
            server.getPluginManager().enablePlugin(next);
        }
    }

    public static void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        String prefix = plugin.name.toLowerCase(Locale.ROOT);
        plugin.commands.values().forEach(command -> plugin.server.getCommandMap().register(prefix, command));
        plugin.logger.info("Enabling " + plugin.name);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            plugin.logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.name, exception);
            disable(plugin);
        }
    }

    public static void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.logger.info("Disabling " + plugin.name);
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | LinkageError exception) {
            plugin.logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.name, exception);
        }
        plugin.server.getScheduler().cancelTasks(plugin);
        plugin.server.getPluginManager().unregisterEvents(plugin);
        plugin.server.getServicesManager().unregisterAll(plugin);
    }
}
