/*
 * Stands in for the Minecraft server's API: the order listener methods are called in, first to
 * last; MONITOR only watches the outcome.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
