/*
 * Stands in for the Minecraft server's API: the parts of an item's tooltip that can be hidden.
 */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP,
    HIDE_DYE, HIDE_ARMOR_TRIM
}
