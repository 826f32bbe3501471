// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: nested values read and
// written by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final String path;

    protected ConfigurationSection(String path) {
        this.path = path;
    }

    /**
     * The section's path from the root; empty for the root.
     */
    public String getCurrentPath() {
        return path;
    }

    /**
     * The direct keys only: the stand-in has no deep listing.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1))
                : null;
    }

    /**
     * Creates the sections on the way; a map becomes a section and null removes the value.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        if (dot >= 0 || value instanceof Map<?, ?>) {
            if (!(values.get(key) instanceof ConfigurationSection)) {
                values.put(key, new ConfigurationSection(this.path.isEmpty() ? key : this.path + "." + key));
            }
            ConfigurationSection child = (ConfigurationSection) values.get(key);
            if (dot >= 0) {
                child.set(path.substring(dot + 1), value);
            } else {
                ((Map<?, ?>) value).forEach((childKey, childValue) -> child.set(String.valueOf(childKey), childValue));
            }
        } else if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    /**
     * The list's text, number and boolean items as text; empty when the path holds no list.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /**
     * The values with every section turned back into a map, as YAML writes them.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
