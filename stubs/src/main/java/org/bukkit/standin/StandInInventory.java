/*
 * Stands in for the Minecraft server's inventories: a chest menu made by Bukkit.createInventory,
 * a grindstone, and a player's own inventory with its hands. addItem stacks onto similar stacks
 * first, then fills empty slots, as the game does.
 */
package org.bukkit.standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {

    private final ItemStack[] slots;
    /** Slots addItem fills: all but a player's armour and off hand. */
    private final int storage;
    final String title;

    StandInInventory(int size, int storage, String title) {
        this.slots = new ItemStack[size];
        this.storage = storage;
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item throws NullPointerException here; Bukkit's Inventory.addItem documents
            // IllegalArgumentException for null items.
            ItemStack item = items[i];
            int amount = item.getAmount();
            // Only the material's limit caps a stack here; Bukkit also caps it at the inventory's
            // getMaxStackSize.
            int max = item.getType().getMaxStackSize();
            for (int slot = 0; slot < storage && amount > 0; slot++) {
                if (slots[slot] != null && slots[slot].isSimilar(item)) {
                    int moved = Math.max(0, Math.min(amount, max - slots[slot].getAmount()));
                    slots[slot].setAmount(slots[slot].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < storage && amount > 0; slot++) {
                if (slots[slot] == null) {
                    slots[slot] = item.clone();
                    slots[slot].setAmount(Math.min(amount, max));
                    amount -= slots[slot].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    /** A grindstone: inputs in slots 0 and 1, the result in 2. */
    static final class Grindstone extends StandInInventory implements GrindstoneInventory {
        Grindstone() {
            super(3, 2, "Repair & Disenchant");
        }
    }

    /** A player's inventory: hotbar 0-8, storage 9-35, armour 36-39, off hand 40. */
    public static final class OfPlayer extends StandInInventory implements PlayerInventory {

        private volatile int held;

        OfPlayer() {
            super(41, 36, "Inventory");
        }

        public int getHeldItemSlot() {
            return held;
        }

        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("No hotbar slot " + slot);
            }
            held = slot;
        }

        private int slotOf(EquipmentSlot hand) {
            // Every slot other than HAND maps to the off hand here, whereas Bukkit's
            // PlayerInventory also reaches the armour slots for HEAD, CHEST, LEGS and FEET.
            return hand == EquipmentSlot.HAND ? held : 40;
        }

        @Override
        public ItemStack getItem(EquipmentSlot hand) {
            ItemStack item = getItem(slotOf(hand));
            return item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override
        public void setItem(EquipmentSlot hand, ItemStack item) {
            setItem(slotOf(hand), item);
        }

        @Override
        public ItemStack getItemInMainHand() {
            return getItem(EquipmentSlot.HAND);
        }

        @Override
        public ItemStack getItemInOffHand() {
            return getItem(EquipmentSlot.OFF_HAND);
        }
    }
}
