/*
 * Stands in for the Minecraft server's API: an open inventory screen: an upper inventory over the
 * player's own, and the item on the cursor. Raw slots count the upper inventory first, then the
 * player's storage rows (9-35) and last the hotbar (0-8), as the game lays them out.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public final class InventoryView {

    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, HumanEntity player, String title) {
        this.top = top;
        this.bottom = player.getInventory();
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public PlayerInventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    /** Upper slots plus the 36 hotbar and storage slots of the player. */
    public int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory a raw slot lies in. */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The index within its inventory of a raw slot. */
    public int convertSlot(int rawSlot) {
        int lower = rawSlot - top.getSize();
        return lower < 0 ? rawSlot : lower < 27 ? lower + 9 : lower - 27;
    }
}
