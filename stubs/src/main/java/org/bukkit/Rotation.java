/*
 * Stands in for the Minecraft server's API: the eight turns of an item in an item frame, in the
 * order a right click steps through them.
 */
package org.bukkit;

public enum Rotation {
    NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45
}
