/*
 * Stands in for the Minecraft server's API: values plug-ins keep on an item, by namespaced key.
 */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values;

    public PersistentDataContainer() {
        values = new HashMap<>();
    }

    public PersistentDataContainer(PersistentDataContainer copy) {
        values = new HashMap<>(copy.values);
    }

    /**
     * The type is ignored and the value stored as given; Bukkit converts the value through the
     * type.
     */
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && that.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
