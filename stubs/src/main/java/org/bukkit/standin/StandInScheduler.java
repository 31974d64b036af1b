/*
 * Stands in for the Minecraft server's scheduler: tasks wait for their tick; at each tick the due
 * ones run, synchronous ones right there on the main thread, asynchronous ones on a pool. A task
 * scheduled during a tick runs at the next one at the earliest.
 */
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps every scheduled task in one list guarded by this object's lock, each due at the current
 * tick plus its delay, with a delay below one counted as one, so a runTask call at tick 10 is due
 * at tick 11. runDue sets the tick, removes cancelled tasks and due one-shot tasks, moves each due
 * repeating task forward by its period, and then runs the batch outside the lock while counting
 * the asynchronous runs still in flight. Its result and busy let the host tell whether one-shot
 * work or asynchronous runs remain before it stops stepping ticks.
 */
final class StandInScheduler implements BukkitScheduler {

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final boolean async;
        /** Ticks between runs; 0 for a task that runs once. */
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, boolean async, long period, long due) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = due;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "StandIn Scheduler Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long tick;

    private synchronized Task schedule(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " tried to schedule a task while disabled");
        }
        Task task = new Task(plugin, body, async, period, tick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, false, 0, 0);
        return future;
    }

    /** Runs the tasks due at the tick; true when one that runs once was among them. */
    boolean runDue(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick = now;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.cancelled || task.due <= now && task.period == 0) {
                    it.remove();
                }
                if (!task.cancelled && task.due <= now) {
                    due.add(task);
                    task.due = now + task.period;
                }
            }
        }
        boolean once = false;
        for (Task task : due) {
            once |= task.period == 0;
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                running.incrementAndGet();
                pool.execute(() -> {
                    try {
                        run(task);
                    } finally {
                        running.decrementAndGet();
                    }
                });
            } else {
                run(task);
            }
        }
        return once;
    }

    private static void run(Task task) {
        try {
            task.body.run();
        } catch (Throwable e) {
            task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", e);
        }
    }

    /** Whether a task that runs once is waiting, or an asynchronous task is running. */
    synchronized boolean busy() {
        return running.get() > 0 || tasks.stream().anyMatch(task -> task.period == 0 && !task.cancelled);
    }

    /** Drops the plug-in's tasks; a pending callSyncMethod future is cancelled, waking its waiter. */
    synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.plugin == plugin) {
                task.cancel();
                if (task.body instanceof Future<?> future) {
                    future.cancel(false);
                }
            }
            return task.cancelled;
        });
    }

    /** Lets the asynchronous tasks finish (for a few seconds at most). */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
