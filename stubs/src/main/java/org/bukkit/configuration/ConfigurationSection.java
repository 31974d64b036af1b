/*
 * Stands in for the Minecraft server's API: a tree of settings addressed by dotted paths
 * ("download.timeout-seconds"), where nested maps are sections of their own. A root section may
 * have defaults that answer for the paths it lacks; an explicit default given to a getter wins
 * over them.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    /** Answers for the paths this section lacks. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** The value at the path in this section itself, ignoring defaults. */
    private Object own(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.own(path.substring(dot + 1)) : null;
    }

    /** The value at the path, or the defaults' when this section lacks it. */
    public Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? own(path) : get(path)) != null;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. Maps become sections. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                values.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    /** The keys of this section; with {@code deep}, every dotted path below it, sections included. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }

    /** The list at the path as strings; an empty list when there is none. */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    /** This section as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }
}
