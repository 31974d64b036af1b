/*
 * Stands in for the Minecraft server's API: thrown when a disabled plug-in asks the server for
 * something only an enabled one may have, such as a scheduled task.
 */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
