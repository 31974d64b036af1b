/*
 * Stands in for the Minecraft server's API: the server as a plug-in sees it through getServer().
 */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();
}
