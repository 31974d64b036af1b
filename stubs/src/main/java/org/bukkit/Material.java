/*
 * Stands in for the Minecraft server's API: the item types the plug-in uses, with how many of each
 * fit in one stack.
 */
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, EMERALD, ENCHANTED_BOOK(1), FILLED_MAP, ITEM_FRAME, LIME_STAINED_GLASS_PANE,
    MAP, PAPER, RED_STAINED_GLASS_PANE, WRITABLE_BOOK(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
