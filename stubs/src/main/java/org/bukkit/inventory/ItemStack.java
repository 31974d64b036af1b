/*
 * Stands in for the Minecraft server's API: a stack of items of one type with its meta. The meta is
 * handed out and taken in as copies; stacks are similar when type and meta match.
 */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A blank meta of the type: a MapMeta for a filled map, none for air. */
    private ItemMeta blank() {
        return type.isAir() ? null : type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(blank());
    }

    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : blank();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
