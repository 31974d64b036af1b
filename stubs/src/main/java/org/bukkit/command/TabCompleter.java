/*
 * Stands in for the Minecraft server's API: offers completions for the last argument of a command
 * being typed; null leaves it to the server (online player names).
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
