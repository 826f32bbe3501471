// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks counted in server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Runs in the task phase of the current tick, or of the next one when asked from a task.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register a task while disabled: " + plugin.getName());
        }
        BukkitTask task = new BukkitTask(plugin, body, currentTick + Math.max(0, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.forEach(task -> {
            if (task.plugin == plugin) {
                task.cancel();
            }
        });
    }

    /**
     * The task phase of one tick: runs the tasks due now, then moves to the next tick.
     */
    public void tick() {
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.isCancelled() || task.nextRun > currentTick) {
                continue;
            }
            if (task.period < 0) {
                task.cancel();
            } else {
                task.nextRun += Math.max(1, task.period);
            }
            try {
                task.body.run();
            } catch (RuntimeException exception) {
                task.plugin.getLogger().log(Level.SEVERE, "A task of " + task.plugin.getName() + " failed", exception);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
        currentTick++;
    }
}
