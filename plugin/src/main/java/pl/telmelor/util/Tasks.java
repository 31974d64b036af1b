/*
 * Runs tasks on the server's main thread for the plugin given to `init`. It runs a task inline
 * when the caller is already on that thread and schedules it for the next tick otherwise.
 */
package pl.telmelor.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class Tasks {
    /**
     * Volatile so that other threads see the plugin set by `init`.
     */
    private static volatile Plugin plugin;

    private Tasks() {
    }

    public static void init(Plugin owner) {
        plugin = owner;
    }

    public static void sync(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            nextTick(task);
        }
    }

    public static void nextTick(Runnable task) {
        Plugin owner = plugin;
        if (owner == null || !owner.isEnabled()) {
            return;
        }
        // The scheduler rejects tasks from a disabled plugin. Such a task is dropped without
        // notice.
        try {
            Bukkit.getScheduler().runTask(owner, task);
        } catch (IllegalPluginAccessException ignored) {
        }
    }
}
