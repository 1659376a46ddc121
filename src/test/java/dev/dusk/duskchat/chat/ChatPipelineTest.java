/*
 * Drives ChatPipeline directly with configs parsed from YAML text and checks the reason it gives
 * for each line: filter thresholds, similarity to recent accepted lines, length handling, cooldown
 * and the global mute.
 */
package dev.dusk.duskchat.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dusk.duskchat.config.ChatConfig;

import java.io.StringReader;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ChatPipelineTest {
    private static final Player ALICE = new Player(null, "Alice", false, Set.of());
    /**
     * A cooldown of 0 lets the tests send lines back to back without getting filters.cooldown.
     */
    private static final String QUICK = "chat:\n  cooldown-seconds: 0\n";

    private static ChatConfig config(String yaml) {
        return ChatConfig.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)), Logger.getAnonymousLogger());
    }

    private static String reason(ChatPipeline pipeline, String message) {
        return pipeline.process(ALICE, message).reason();
    }

    @Test
    void eachFilterRefusesAtItsThresholdAndNotBelow() {
        ChatPipeline pipeline = new ChatPipeline(config(QUICK + "filters:\n  similarity:\n    enabled: false\n  custom:\n  - regex: 'bad\\s*word'\n"));
        // Each pair differs by one character: 11 repeats pass and 12 are flood.
        assertEquals("", reason(pipeline, "a".repeat(11)));
        assertEquals("filters.flood", reason(pipeline, "a".repeat(12)));
        assertEquals("", reason(pipeline, "ABCDEFGHIJK"));
        assertEquals("filters.caps", reason(pipeline, "ABCDEFGHIJKL"));
        // With digits and a space making up 12 characters, 7 capitals pass and 8 are refused.
        assertEquals("", reason(pipeline, "ABCDEFG 1234"));
        assertEquals("filters.caps", reason(pipeline, "ABCDEFGH 123"));
        // With lowercase letters and punctuation, 8 capitals pass and 9 are refused.
        assertEquals("", reason(pipeline, "ABCDEFGHij!!"));
        assertEquals("filters.caps", reason(pipeline, "ABCDEFGHIj!!"));
        // Dotted abbreviations pass; a bare domain and a full URL do not.
        assertEquals("", reason(pipeline, "e.g. this"));
        assertEquals("filters.domain", reason(pipeline, "see example.com"));
        assertEquals("filters.domain", reason(pipeline, "go to https://www.dusk.dev/page"));
        // Three octets, or an octet above 255, pass; a valid four-part address is refused.
        assertEquals("", reason(pipeline, "at 203.0.113 now"));
        assertEquals("", reason(pipeline, "at 999.0.113.7 now"));
        assertEquals("filters.ip", reason(pipeline, "at 203.0.113.7 now"));
        assertEquals("", reason(pipeline, "a good word"));
        // The custom pattern's \s* matches the two spaces between bad and word.
        assertEquals("filters.custom", reason(pipeline, "a bad  word"));
        // config swaps the settings on the same pipeline; with caps off, the line refused above
        // now passes.
        pipeline.config(config(QUICK + "filters:\n  caps:\n    enabled: false\n"));
        assertEquals("", reason(pipeline, "ABCDEFGHIJKL"));
    }

    @Test
    void similarityComparesWithRecentAcceptedMessages() {
        ChatPipeline pipeline = new ChatPipeline(config(QUICK + "filters:\n  similarity:\n    history-size: 1\n"));
        assertEquals("", reason(pipeline, "the quick brown fox jumps"));
        // A change of case alone does not make a line new.
        assertEquals("filters.similarity", reason(pipeline, "The Quick Brown Fox Jumps"));
        // juzzz differs by three letters and is refused; jzzzz differs by four and passes.
        assertEquals("filters.similarity", reason(pipeline, "the quick brown fox juzzz"));
        assertEquals("", reason(pipeline, "the quick brown fox jzzzz"));
        // This repeats the first line yet passes, because with history-size 1 only jzzzz is
        // remembered.
        assertEquals("", reason(pipeline, "the quick brown fox jumps"));
    }

    @Test
    void lengthIsRejectedOrTruncated() {
        String limit = "chat:\n  cooldown-seconds: 0\n  max-message-length: 10\n  length-action: ";
        ChatPipeline reject = new ChatPipeline(config(limit + "REJECT\n"));
        assertTrue(reject.process(ALICE, "1234567890").allowed());
        assertEquals("filters.too-long", reason(reject, "12345678901"));
        ChatDecision truncated = new ChatPipeline(config(limit + "TRUNCATE\n")).process(ALICE, "12345678901");
        assertTrue(truncated.allowed());
        // TRUNCATE allows the line and keeps its first 10 characters.
        assertEquals("1234567890", truncated.message());
    }

    @Test
    void cooldownStartsFromAcceptedMessagesAndRemoveForgetsIt() {
        ChatPipeline pipeline = new ChatPipeline(config("chat:\n  cooldown-seconds: 60\n"));
        // The flood refusal does not start the cooldown, so the next line passes, and that
        // accepted line starts the 60 seconds.
        assertEquals("filters.flood", reason(pipeline, "a".repeat(20)));
        assertEquals("", reason(pipeline, "hello there"));
        assertEquals("filters.cooldown", reason(pipeline, "another line"));
        // remove drops Alice's cooldown, so the same line passes at once.
        pipeline.remove(ALICE.getUniqueId());
        assertEquals("", reason(pipeline, "hello there"));
    }

    @Test
    void muteTogglesAndRefusesEveryone() {
        ChatPipeline pipeline = new ChatPipeline(config(QUICK));
        assertTrue(pipeline.toggleMuted());
        assertTrue(pipeline.muted());
        assertEquals("filters.muted", reason(pipeline, "hello"));
        assertFalse(pipeline.toggleMuted());
        assertEquals("", reason(pipeline, "hello"));
    }
}
