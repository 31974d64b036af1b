/*
 * Stands in for the Minecraft server's API: the volume groups a sound is played in.
 */
package org.bukkit;

public enum SoundCategory {
    BLOCKS, PLAYERS
}
