/*
 * Stands in for the Minecraft server's API: what an inventory belongs to, such as a chest menu.
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
