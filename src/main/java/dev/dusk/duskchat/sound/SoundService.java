/*
 * Maps five named chat events to configurable sounds and plays them to players. reload reads one
 * config section per event into an immutable map and publishes it through a volatile field, so
 * readers see either the old map or the new one, never a half-built map. play hands playback to
 * the player's scheduler, while both playNow overloads play on the calling thread. Playback first
 * tries the name as a Bukkit Sound constant and then as a raw lowercased sound key; a name
 * rejected both ways is logged only the first time it fails.
 */
package dev.dusk.duskchat.sound;

import dev.dusk.duskchat.platform.PlatformScheduler;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SoundService {
    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    /**
     * Names already reported as invalid; reload never clears it, so each bad name is warned about
     * at most once while this service exists.
     */
    private final Set<String> reportedInvalidSounds = ConcurrentHashMap.newKeySet();
    private volatile Map<String, Settings> settings = Map.of();

    public SoundService(Plugin plugin, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        reload();
    }

    public void reload() {
        Map<String, Settings> loaded = new LinkedHashMap<>();
        load(loaded, "private-message", "private-messages.receive-sound", "BLOCK_AMETHYST_BLOCK_CHIME", 1.0F, 1.0F);
        load(loaded, "spy", "command-sounds.spy", "BLOCK_NOTE_BLOCK_HAT", 0.8F, 1.4F);
        load(loaded, "msgtoggle", "command-sounds.msgtoggle", "UI_BUTTON_CLICK", 0.8F, 1.2F);
        load(loaded, "staffchat", "command-sounds.staffchat", "BLOCK_NOTE_BLOCK_BELL", 0.8F, 1.4F);
        load(loaded, "chatclear", "command-sounds.chatclear", "ENTITY_EXPERIENCE_ORB_PICKUP", 0.8F, 1.2F);
        settings = Map.copyOf(loaded);
    }

    /**
     * An unknown key or a disabled entry plays nothing; otherwise playback is queued through the
     * scheduler for that player instead of running here.
     */
    public void play(Player player, String key) {
        Settings sound = settings.get(key);
        if (sound == null || !sound.enabled()) return;
        scheduler.runPlayer(player, () -> playNow(player, sound));
    }

    public void playNow(Player player, String key) {
        Settings sound = settings.get(key);
        if (sound != null && sound.enabled()) playNow(player, sound);
    }

    /**
     * Ad-hoc sounds are always enabled and get the same clamping as configured ones, e.g. volume
     * -1 becomes 0 and pitch 3.5 becomes 2.0.
     */
    public void playNow(Player player, String name, float volume, float pitch) {
        playNow(player, new Settings(true, name, Math.max(0.0F, volume), Math.max(0.0F, Math.min(2.0F, pitch))));
    }

    /**
     * A missing or blank name falls back to the default, volume is floored at 0, pitch is kept
     * within 0..2, and enabled defaults to true when absent.
     */
    private void load(Map<String, Settings> target, String key, String path, String defaultName, float defaultVolume, float defaultPitch) {
        String name = plugin.getConfig().getString(path + ".name", defaultName);
        if (name == null || name.isBlank()) name = defaultName;
        float volume = Math.max(0.0F, (float) plugin.getConfig().getDouble(path + ".volume", defaultVolume));
        float pitch = Math.max(0.0F, Math.min(2.0F, (float) plugin.getConfig().getDouble(path + ".pitch", defaultPitch)));
        target.put(key, new Settings(plugin.getConfig().getBoolean(path + ".enabled", true), name, volume, pitch));
    }

    private void playNow(Player player, Settings sound) {
        // The player may have gone offline before a scheduled task runs, so playback is skipped
        // then.
        if (!player.isOnline()) return;
        try {
            // Config names may use registry style, e.g. "block.note_block.bell" becomes
            // "BLOCK_NOTE_BLOCK_BELL" for the enum lookup.
            String enumName = sound.name().toUpperCase(Locale.ROOT).replace('.', '_');
            player.playSound(player.getLocation(), Sound.valueOf(enumName), sound.volume(), sound.pitch());
        } catch (IllegalArgumentException ignored) {
            // Not an enum constant, so retry with the lowercased name as a sound key string.
            try {
                player.playSound(player.getLocation(), sound.name().toLowerCase(Locale.ROOT), sound.volume(), sound.pitch());
            } catch (IllegalArgumentException invalid) {
                if (reportedInvalidSounds.add(sound.name())) {
                    plugin.getLogger().warning("Invalid sound configured; playback disabled for this occurrence: " + sound.name());
                }
            }
        }
    }

    private record Settings(boolean enabled, String name, float volume, float pitch) {
    }
}
