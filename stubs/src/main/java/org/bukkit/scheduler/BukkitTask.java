// Stand-in for Paper's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final JavaPlugin plugin;
    final Runnable body;
    /**
     * The tick it next runs at; a negative period runs it once.
     */
    long nextRun;
    final long period;
    private boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable body, long nextRun, long period) {
        this.plugin = plugin;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
