/*
 * Stands in for the Minecraft server's API: runs plug-in tasks on the main thread at server ticks
 * (20 a second), or asynchronously on a thread pool, after a delay and at a period in ticks.
 * A disabled plug-in gets IllegalPluginAccessException.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** On the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Calls the task on the main thread at the next tick; the future completes with its result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
