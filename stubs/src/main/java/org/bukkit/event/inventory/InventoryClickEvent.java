/*
 * Stands in for the Minecraft server's API: a player clicks a slot of an open inventory screen.
 * The raw slot counts across the whole screen, upper inventory first; the slot is the index within
 * the clicked inventory.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }
}
