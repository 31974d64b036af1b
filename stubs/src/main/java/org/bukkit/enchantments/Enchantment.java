/*
 * Stands in for the Minecraft server's API: an enchantment, known by its key in the registry.
 */
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
