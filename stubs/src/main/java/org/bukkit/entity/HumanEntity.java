/*
 * Stands in for the Minecraft server's API: a human in the world, with an inventory and the
 * inventory screens it opens.
 */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {

    PlayerInventory getInventory();

    /** Opens the inventory above the human's own one, closing any screen open before. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
