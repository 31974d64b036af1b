/*
 * Stands in for the Minecraft server's API: the server's plug-ins and their events.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to every registered listener method for it, on the calling thread. */
    void callEvent(Event event);

    /** The plug-in of that name, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
