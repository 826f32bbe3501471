// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lacks Paper's priority, and getPlugin is package-private.
 */
public final class RegisteredServiceProvider<T> {
    private final T provider;
    private final JavaPlugin plugin;

    RegisteredServiceProvider(T provider, JavaPlugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    JavaPlugin getPlugin() {
        return plugin;
    }
}
