// Stand-in for Paper's org.bukkit.plugin.PluginManager: loaded plug-ins and event listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * In the order they were enabled.
     */
    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /**
     * Registers the plug-in's commands and runs its onEnable; a plug-in that throws is disabled.
     */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        JavaPluginLoader.enable(plugin);
    }

    /**
     * Runs onDisable once and drops the plug-in's tasks, listeners and services.
     */
    public void disablePlugin(JavaPlugin plugin) {
        JavaPluginLoader.disable(plugin);
    }

    /**
     * Every public method marked @EventHandler that takes one event.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }
    }

    /**
     * Drops the handlers of a listener, or of every listener of a plug-in.
     */
    public void unregisterEvents(Object listenerOrPlugin) {
        handlers.removeIf(handler -> handler.listener() == listenerOrPlugin || handler.plugin() == listenerOrPlugin);
    }

    /**
     * Calls the handlers that take the event's type, LOWEST first and MONITOR last.
     */
    public void callEvent(Event event) {
        List<Handler> due = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler handler : due) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(),
                        exception instanceof InvocationTargetException thrown ? thrown.getCause() : exception);
            }
        }
    }

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
    }
}
