/*
 * Stands in for the Minecraft server's API: a player drags the item on the cursor over several
 * slots of an open inventory screen (raw slots, as in InventoryClickEvent).
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
