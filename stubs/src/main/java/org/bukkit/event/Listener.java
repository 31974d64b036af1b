/*
 * Stands in for the Minecraft server's API: marks an object whose @EventHandler methods receive
 * events once registered.
 */
package org.bukkit.event;

public interface Listener {
}
