/*
 * Stands in for the Minecraft server's API: an item frame hanging on a block face, showing one
 * item turned by a rotation.
 */
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {

    /** The item shown; an AIR stack when empty. */
    ItemStack getItem();

    void setItem(ItemStack item, boolean playSound);

    void setRotation(Rotation rotation);

    void setVisible(boolean visible);

    /** A fixed frame can be neither filled, emptied nor broken by players. */
    boolean isFixed();
}
