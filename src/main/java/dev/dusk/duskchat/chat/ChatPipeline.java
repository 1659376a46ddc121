/*
 * Screens one player's chat message per call. process reads the config field once and applies, in
 * this order, the global mute, the length limit, a per-player cooldown and each enabled filter. It
 * returns a denial with the first failing key, or an allowance with the possibly truncated text.
 * Two per-player maps carry state between calls: the time of the last allowed message, and recent
 * allowed messages in lower case. Both maps change only when a message is allowed, and remove
 * drops both for a player.
 */
package dev.dusk.duskchat.chat;

import dev.dusk.duskchat.config.ChatConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Runs the global mute and the chat filters over a message; a denial's reason is a messages.yml key.
 */
public final class ChatPipeline {
    private static final Pattern DOMAIN = Pattern.compile("(?i)(?<![a-z0-9-])(?:https?://)?(?:www\\.)?[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,}(?![a-z0-9-])");
    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IP = Pattern.compile("(?<![\\d.])" + OCTET + "(?:\\." + OCTET + "){3}(?!\\.?\\d)");

    private final Map<UUID, Long> lastAccepted = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<String>> history = new ConcurrentHashMap<>();
    private volatile ChatConfig config;
    private volatile boolean muted;

    public ChatPipeline(ChatConfig config) {
        this.config = config;
    }

    public void config(ChatConfig config) {
        this.config = config;
    }

    public boolean muted() {
        return muted;
    }

    public synchronized boolean toggleMuted() {
        muted = !muted;
        return muted;
    }

    public void remove(UUID id) {
        lastAccepted.remove(id);
        history.remove(id);
    }

    public ChatDecision process(Player player, String raw) {
        ChatConfig current = config;
        if (muted) return ChatDecision.deny("filters.muted");
        String message = raw;
        if (message.length() > current.maxLength()) {
            if (!current.truncateLength()) return ChatDecision.deny("filters.too-long");
            message = message.substring(0, current.maxLength());
        }
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = lastAccepted.get(id);
        // Example: with a cooldown of 2000, a last allowed message at 10000 and now at 11500, the
        // gap is 1500 < 2000, so the message is denied. A denial never updates lastAccepted, so
        // the wait still counts from the last allowed message.
        if (last != null && now - last < current.cooldownMillis()) return ChatDecision.deny("filters.cooldown");
        if (current.flood() && flood(message, current.floodThreshold())) return ChatDecision.deny("filters.flood");
        if (current.caps() && caps(message, current)) return ChatDecision.deny("filters.caps");
        if (current.domain() && DOMAIN.matcher(message).find()) return ChatDecision.deny("filters.domain");
        if (current.ip() && IP.matcher(message).find()) return ChatDecision.deny("filters.ip");
        for (Pattern pattern : current.customPatterns()) {
            if (pattern.matcher(message).find()) return ChatDecision.deny("filters.custom");
        }
        String lower = message.toLowerCase(Locale.ROOT);
        Deque<String> previous = history.computeIfAbsent(id, ignored -> new ArrayDeque<>());
        if (current.similarity() && previous.stream().anyMatch(earlier -> similarity(earlier, lower) >= current.similarityThreshold())) {
            return ChatDecision.deny("filters.similarity");
        }
        lastAccepted.put(id, now);
        previous.addFirst(lower);
        while (previous.size() > current.historySize()) previous.removeLast();
        return ChatDecision.allow(message);
    }

    private static boolean flood(String message, int threshold) {
        int run = 1;
        for (int i = 1; i < message.length(); i++) {
            // Counts the current run of equal characters; with a threshold of 4, "heyyyy" reaches
            // 4 at its last y.
            run = message.charAt(i) == message.charAt(i - 1) ? run + 1 : 1;
            if (run >= threshold) return true;
        }
        return false;
    }

    private static boolean caps(String message, ChatConfig config) {
        if (message.length() < config.capsMinLength()) return false;
        int letters = 0;
        int upper = 0;
        for (char character : message.toCharArray()) {
            if (!Character.isLetter(character)) continue;
            letters++;
            if (Character.isUpperCase(character)) upper++;
        }
        // Non-letters are ignored. With capsMinUpper 3 and a ratio of 0.5, "HELLO there" has 5
        // upper-case letters out of 10, and 5 > 5 is false, so the message passes.
        return upper >= config.capsMinUpper() && upper > letters * config.capsRatio();
    }

    /**
     * Computes Levenshtein distance over one reused row and scales it by the longer length.
     * "hello" against "hallo" has distance 1, giving 1 - 1/5 = 0.8; two empty strings count as
     * identical.
     */
    private static double similarity(String first, String second) {
        int longer = Math.max(first.length(), second.length());
        if (longer == 0) return 1.0D;
        int[] row = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) row[j] = j;
        for (int i = 1; i <= first.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= second.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return 1.0D - (double) row[second.length()] / longer;
    }
}
