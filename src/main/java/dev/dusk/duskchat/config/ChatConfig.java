/*
 * Reads a Bukkit FileConfiguration once into an immutable snapshot of chat settings. The static
 * load method first collects chat formats sorted by descending priority, then compiles custom
 * filter regexes case-insensitively, then gathers text replacements in config order, and finally
 * reads each top-level setting with a default and, for many numeric ones, a clamp to a fixed
 * range. The lists are copied with List.copyOf and the replacement map is wrapped unmodifiable, so
 * holders of the record cannot change them. A bad regex is logged through the supplied logger and
 * dropped instead of failing the whole load.
 */
package dev.dusk.duskchat.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record ChatConfig(
        String prefix,
        int maxLength,
        boolean truncateLength,
        long cooldownMillis,
        int floodThreshold,
        boolean flood,
        boolean caps,
        int capsMinLength,
        int capsMinUpper,
        double capsRatio,
        boolean domain,
        boolean ip,
        boolean similarity,
        int historySize,
        double similarityThreshold,
        List<Pattern> customPatterns,
        List<Format> formats,
        Map<String, String> replacements,
        boolean mentions,
        boolean mentionRequireAt,
        boolean mentionSoundEnabled,
        String mentionSound,
        float mentionVolume,
        float mentionPitch,
        boolean mentionActionbar,
        String mentionHighlightFormat,
        String mentionActionbarMessage,
        boolean mentionChatNotification,
        String mentionChatMessage,
        boolean hideIgnoredPublic,
        boolean blockIgnoredPm,
        boolean blockIgnoredMentions,
        boolean allowSelfPm,
        int pmMaxLength,
        String pmSender,
        String pmReceiver,
        String pmSpy,
        String staffFormat,
        boolean connectionMessages,
        String joinMessage,
        String quitMessage,
        int clearLines
) {
    /**
     * One chat format candidate: permission is "" when the entry has none, and template is the raw
     * format text with placeholders such as <message> still in it.
     */
    public record Format(int priority, String permission, String template) {}

    /**
     * A missing "formats" section, or one with no subsections, still ends with exactly one
     * fallback format, so the returned formats list is never empty.
     */
    public static ChatConfig load(FileConfiguration config, Logger logger) {
        List<Format> formats = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection("formats");
        if (section != null) {
            // getKeys(false) yields only direct children; a child that is a plain value rather
            // than a section is skipped, and a missing priority reads as 0.
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                if (item == null) {
                    continue;
                }
                formats.add(new Format(
                        item.getInt("priority"),
                        item.getString("permission", ""),
                        item.getString("format", "&f%player_name% &8» &f<message>")
                ));
            }
        }
        // Highest priority first, e.g. priorities 0, 10, 5 become 10, 5, 0; List.sort is stable,
        // so equal priorities keep their config order.
        formats.sort(Comparator.comparingInt(Format::priority).reversed());
        // The fallback is added after sorting, with priority 0 and an empty permission, and only
        // when no section entry was found.
        if (formats.isEmpty()) {
            formats.add(new Format(0, "", "&f%player_name% &8» &f<message>"));
        }

        List<Pattern> patterns = new ArrayList<>();
        // Each list entry is a map; entries without a String "regex" value are ignored silently,
        // and a pattern that fails to compile raises a RuntimeException, which is logged and
        // skipped.
        for (Map<?, ?> rule : config.getMapList("filters.custom")) {
            Object expression = rule.get("regex");
            if (expression instanceof String value) {
                try {
                    patterns.add(Pattern.compile(value, Pattern.CASE_INSENSITIVE));
                } catch (RuntimeException ex) {
                    logger.warning("Invalid filters.custom regex skipped: " + value);
                }
            }
        }

        // LinkedHashMap keeps config order for callers that iterate it; if two entries share the
        // same text, the later replacement wins but the key keeps the first one's position.
        Map<String, String> replacements = new LinkedHashMap<>();
        ConfigurationSection replacementsSection = config.getConfigurationSection("replacements");
        if (replacementsSection != null) {
            for (String key : replacementsSection.getKeys(false)) {
                ConfigurationSection item = replacementsSection.getConfigurationSection(key);
                // Entries with missing or empty text are skipped; a missing replacement becomes
                // "".
                if (item == null || item.getString("text", "").isEmpty()) {
                    continue;
                }
                replacements.put(item.getString("text"), item.getString("replacement", ""));
            }
        }

        // Numeric values are clamped so later code can rely on sane ranges: cooldown-seconds 3
        // becomes 3000 ms and -1 becomes 0; capsRatio stays in 0..1, historySize in 1..8,
        // similarityThreshold in 0.5..1.0, clearLines in 1..250, and flood threshold is at least
        // 2. Any length-action other than TRUNCATE, in any case, makes truncateLength false.
        // Volume and pitch are narrowed to float as read.
        return new ChatConfig(
                config.getString("prefix", "&#9863E7⏵ DuskChat &8| "),
                Math.max(1, config.getInt("chat.max-message-length", 256)),
                "TRUNCATE".equalsIgnoreCase(config.getString("chat.length-action", "REJECT")),
                Math.max(0L, config.getLong("chat.cooldown-seconds", 2L)) * 1000L,
                Math.max(2, config.getInt("filters.flood.threshold", 12)),
                config.getBoolean("filters.flood.enabled", true),
                config.getBoolean("filters.caps.enabled", true),
                Math.max(1, config.getInt("filters.caps.minimum-length", 12)),
                Math.max(1, config.getInt("filters.caps.minimum-uppercase", 8)),
                Math.max(0.0D, Math.min(1.0D, config.getDouble("filters.caps.maximum-ratio", 0.8D))),
                config.getBoolean("filters.domain.enabled", true),
                config.getBoolean("filters.ip.enabled", true),
                config.getBoolean("filters.similarity.enabled", true),
                Math.max(1, Math.min(8, config.getInt("filters.similarity.history-size", 4))),
                Math.max(0.5D, Math.min(1.0D, config.getDouble("filters.similarity.threshold", 0.88D))),
                List.copyOf(patterns),
                List.copyOf(formats),
                Collections.unmodifiableMap(new LinkedHashMap<>(replacements)),
                config.getBoolean("mentions.enabled", true),
                config.getBoolean("mentions.require-at", false),
                config.getBoolean("mentions.sound.enabled", true),
                config.getString("mentions.sound.name", "BLOCK_NOTE_BLOCK_PLING"),
                (float) config.getDouble("mentions.sound.volume", 1.0D),
                (float) config.getDouble("mentions.sound.pitch", 2.0D),
                config.getBoolean("mentions.actionbar.enabled", true),
                config.getString("mentions.highlight-format", "&#B24AEC@<player>&f"),
                config.getString("mentions.actionbar.message", "&fYou were mentioned by &#B24AEC@<player>"),
                config.getBoolean("mentions.chat-notification.enabled", false),
                config.getString("mentions.chat-notification.message", "&#B24AEC@<player> &fmentioned you."),
                config.getBoolean("ignore.hide-public-chat", false),
                config.getBoolean("ignore.block-private-messages", true),
                config.getBoolean("ignore.block-mentions", true),
                config.getBoolean("private-messages.allow-self", false),
                Math.max(1, config.getInt("private-messages.max-message-length", 256)),
                config.getString("private-messages.sender-format", "&#9863E7✉ &7To &8-> &7%target% &8» &f<message>"),
                config.getString("private-messages.receiver-format", "&#9863E7✉ &7From &8-> &7%player% &8» &f<message>"),
                config.getString("private-messages.spy-format", "&8[Spy: %player% → %target%] &7<message>"),
                config.getString("staff-chat.format", "&#9863E7Staff &8| &f%player_name% &8» &f<message>"),
                config.getBoolean("connection-messages.enabled", true),
                config.getString("connection-messages.join", ""),
                config.getString("connection-messages.quit", ""),
                Math.max(1, Math.min(250, config.getInt("chat.clear-lines", 100)))
        );
    }
}
