// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Declares only three methods; Bukkit's Plugin also has getName, getServer and more.
 */
public interface Plugin {
    FileConfiguration getConfig();
    Logger getLogger();
    File getDataFolder();
}
