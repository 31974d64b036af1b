/*
 * Stands in for the Minecraft server's API: the game modes a player can be in.
 */
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
