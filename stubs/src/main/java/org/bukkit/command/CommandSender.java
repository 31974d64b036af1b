/*
 * Stands in for the Minecraft server's API: whoever runs a command and is sent messages: a player
 * or the console.
 */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();
}
