/*
 * Stands in for the Minecraft server's API: what an item carries beyond its type and amount:
 * display name, lore, hidden tooltip parts, enchantments and plug-in data.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class in this stub, while Bukkit's ItemMeta is an interface that the server
 * implements.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(List.of(flags));
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Map.copyOf(enchants);
    }

    /** Adds the enchantment at the level; {@code ignoreLevelRestriction} is accepted as given. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Bukkit refuses a level above the enchantment's maximum unless the restriction is
        // ignored, and then returns false; this stub stores any level.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = flags.clone();
            copy.enchants = new HashMap<>(enchants);
            copy.data = new PersistentDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && meta.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore)
                && flags.equals(meta.flags) && enchants.equals(meta.enchants) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, enchants);
    }
}
