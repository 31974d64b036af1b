/*
 * Stands in for the Minecraft server's API: a player the server knows by id, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null for an id the server has never seen. */
    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();
}
