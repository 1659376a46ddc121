// Stand-in for PlaceholderAPI: resolves %player_name% and %player_uuid% and leaves every other placeholder as it is.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return text.replace("%player_name%", player.getName()).replace("%player_uuid%", player.getUniqueId().toString());
    }
}
