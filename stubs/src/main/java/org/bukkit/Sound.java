/*
 * Stands in for the Minecraft server's API: the game sounds the plug-in plays.
 */
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_FRAME_ADD_ITEM, ENTITY_ITEM_FRAME_REMOVE_ITEM, ENTITY_ITEM_PICKUP
}
