/*
 * Stands in for the Minecraft server's API: a task handed to the scheduler.
 */
package org.bukkit.scheduler;

public interface BukkitTask {

    /** Stops the task from running again; a run in progress finishes. */
    void cancel();

    boolean isCancelled();
}
