/*
 * Stands in for the Minecraft server's API: a player drags the item on the cursor over several
 * slots of an open inventory screen (raw slots, as in InventoryClickEvent).
 */
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
