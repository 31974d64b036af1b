/*
 * Stands in for the Minecraft server's API: a player's own inventory: hotbar slots 0-8, storage
 * 9-35, armour 36-39 and the off hand in 40; the main hand is the selected hotbar slot.
 */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    /** The item in the hand; an AIR stack when it is empty. */
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();
}
