/*
 * Stands in for the Minecraft server's API: a command executor that completes its arguments too.
 */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
