// Stand-in for Bukkit's FileConfiguration: a root section with defaults; copyDefaults(true) merges the defaults under
// the file's own values, so that saving writes the file's values over the defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private FileConfiguration defaults;

    protected FileConfiguration(Map<String, Object> values) {
        super(null, "", values);
    }

    public FileConfiguration getDefaults() {
        return defaults;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return new Options();
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        Files.createDirectories(file.toPath().getParent());
        Files.writeString(file.toPath(), saveToString());
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((key, value) -> {
            Object own = target.putIfAbsent(key, value);
            if (own instanceof Map<?, ?> ownMap && value instanceof Map<?, ?> defaultMap) merge((Map<String, Object>) ownMap, (Map<String, Object>) defaultMap);
        });
    }

    public final class Options {
        public Options copyDefaults(boolean value) {
            // Merges at once and only for true. copyDefaults(false) leaves merged values in place
            // and options are not kept, whereas Bukkit stores a flag.
            if (value && defaults != null) merge(values, defaults.values);
            return this;
        }
    }
}
