/*
 * Checks which words MentionService highlights as mentions. Bob is the one indexed online name,
 * and the mention settings are read from YAML text.
 */
package dev.dusk.duskchat.mention;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dusk.duskchat.config.ChatConfig;

import java.io.StringReader;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MentionServiceTest {
    private static MentionService mentions(String yaml) {
        ChatConfig config = ChatConfig.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)), Logger.getAnonymousLogger());
        // Only index and highlight are used, so the other arguments are left null.
        MentionService service = new MentionService(null, null, config, null, null);
        service.index("Bob", UUID.randomUUID());
        return service;
    }

    @Test
    void highlightsWholeNamesOfOnlinePlayers() {
        MentionService service = mentions("");
        assertEquals("hi &#B24AEC@Bob&f!", service.highlight("hi Bob!"));
        // Names match in any case, keep the typed case and get a single @.
        assertEquals("hi &#B24AEC@bob&f and &#B24AEC@Bob&f", service.highlight("hi bob and @Bob"));
        // Longer words that start with Bob are left alone.
        assertEquals("hi Bobby, Bob_1 and Zed", service.highlight("hi Bobby, Bob_1 and Zed"));
    }

    @Test
    void requireAtHighlightsOnlyAtNames() {
        assertEquals("hi Bob and &#B24AEC@Bob&f", mentions("mentions:\n  require-at: true\n").highlight("hi Bob and @Bob"));
    }
}
