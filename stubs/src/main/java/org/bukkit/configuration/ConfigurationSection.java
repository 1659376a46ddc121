// Stand-in for Bukkit's ConfigurationSection: dotted paths over nested YAML maps; a getter given a default returns the
// section's own value or that default, a getter without one falls back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    protected final Map<String, Object> values;
    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection(FileConfiguration root, String path, Map<String, Object> values) {
        this.root = root;
        this.path = path;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    private Object get(String key, Object fallback) {
        Map<String, Object> map = values;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map<?, ?> next)) return fallback;
            map = (Map<String, Object>) next;
        }
        return map.containsKey(parts[parts.length - 1]) ? map.get(parts[parts.length - 1]) : fallback;
    }

    private FileConfiguration top() {
        return root == null ? (FileConfiguration) this : root;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private Object get(String key) {
        ConfigurationSection defaults = top().getDefaults();
        return get(key, defaults == null ? null : defaults.get(fullPath(key), null));
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String fallback) {
        Object value = get(key, fallback);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        return get(key) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String key, int fallback) {
        return get(key, fallback) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String key, long fallback) {
        return get(key, fallback) instanceof Number number ? number.longValue() : fallback;
    }

    public double getDouble(String key, double fallback) {
        return get(key, fallback) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String key, boolean fallback) {
        return get(key, fallback) instanceof Boolean value ? value : fallback;
    }

    public List<String> getStringList(String key) {
        List<String> result = new ArrayList<>();
        if (get(key) instanceof List<?> list) list.forEach(item -> result.add(String.valueOf(item)));
        return result;
    }

    public List<Map<?, ?>> getMapList(String key) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(key) instanceof List<?> list) list.stream().filter(Map.class::isInstance).forEach(item -> result.add((Map<?, ?>) item));
        return result;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String key) {
        // Returns null when only the root's defaults hold a section at this path, where Bukkit
        // still returns a section for it.
        return get(key, null) instanceof Map<?, ?> map
                ? new ConfigurationSection(top(), fullPath(key), (Map<String, Object>) map) : null;
    }

    /**
     * Lists only the section's own keys; Bukkit also lists the default keys when the root's
     * copyDefaults option is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof Map) getConfigurationSection(key).getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        });
        return keys;
    }

    @SuppressWarnings("unchecked")
    public void set(String key, Object value) {
        Map<String, Object> map = values;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) map = (Map<String, Object>) map.compute(parts[i], (name, old) -> old instanceof Map ? old : new LinkedHashMap<>());
        // Storing null keeps the key with a null value, which then hides the defaults; Bukkit's
        // set removes the key on null.
        map.put(parts[parts.length - 1], value);
    }
}
