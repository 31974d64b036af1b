/*
 * Stands in for the Minecraft server's API: something that happened, handed to every listener
 * method that takes its type (see HandlerList).
 */
package org.bukkit.event;

public abstract class Event {
}
