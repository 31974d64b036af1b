/*
 * Stands in for the Minecraft server's API: a grindstone's slots: two inputs (0, 1) and the result
 * (2).
 */
package org.bukkit.inventory;

public interface GrindstoneInventory extends Inventory {
}
