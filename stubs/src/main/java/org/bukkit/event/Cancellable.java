/*
 * Stands in for the Minecraft server's API: an event a listener can cancel, so the server does not
 * carry out what it announces.
 */
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
