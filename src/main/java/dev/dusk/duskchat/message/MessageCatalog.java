/*
 * Keeps the plugin's message texts. reload copies messages.yml out of the jar when the data folder
 * lacks it, loads the folder's file, and sets the jar's copy as its defaults so keys the file
 * lacks still resolve. The finished configuration is published in one volatile write, so get sees
 * either the old set or the new one.
 */
package dev.dusk.duskchat.message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The texts of messages.yml in the plugin folder, with the jar's copy answering for keys the file lacks.
 */
public final class MessageCatalog {
    private static final String FILE = "messages.yml";
    private final JavaPlugin plugin;
    private volatile FileConfiguration messages;

    public MessageCatalog(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.exists()) plugin.saveResource(FILE, false);
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        InputStream defaults = plugin.getResource(FILE);
        if (defaults != null) {
            try (Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not read the bundled messages.yml.", exception);
            }
        }
        messages = loaded;
    }

    public String get(String key) {
        // A key found in neither file comes back as the key itself, so a missing text shows its
        // key rather than null.
        return Objects.requireNonNullElse(messages.getString(key), key);
    }
}
