/*
 * Stands in for the Minecraft server's API: a numbered row of item slots, empty slots holding null.
 */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /**
     * Adds the items, first onto similar stacks up to the stack size, then into empty slots.
     * Returns what did not fit, by the index of the argument it came from.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Every slot, empty ones as null. */
    ItemStack[] getContents();

    void clear();
}
