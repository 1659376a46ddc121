/*
 * Starts and stops the plugin through StandIn in a temporary folder and checks what each lifecycle
 * leaves: the startup log and default files, a version 3 config upgraded with a backup, chat and
 * private messages on the Folia scheduler, and per-player settings saved to SQLite, damaged
 * between runs and read back by a second start.
 */
package dev.dusk.duskchat;

import static dev.dusk.duskchat.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    /**
     * JUnit gives each test its own empty folder, so files written by one start never reach
     * another test.
     */
    @TempDir
    Path folder;

    private Path data(String name) {
        return folder.resolve("plugins/DuskChat").resolve(name);
    }

    @Test
    void freshStartWritesItsFilesAndStops() throws Exception {
        // A null config writes nothing beforehand, so the plugin starts from its own defaults.
        StandIn server = new StandIn(folder, null);
        List<String> log = server.output();
        assertTrue(log.contains("[DuskChat] INFO Detected Minecraft 1.21.4"));
        assertTrue(log.contains("[DuskChat] INFO Paper scheduler bridge enabled."));
        assertTrue(log.contains("[DuskChat] INFO PlaceholderAPI not found; continuing without it."));
        assertTrue(log.contains("[DuskChat] INFO LuckPerms not found; using permission formats only."));
        assertTrue(log.contains("[DuskChat] INFO Configuration validation passed without warnings."));
        assertTrue(Files.readString(data("config.yml")).contains("config-version: 4"));
        assertTrue(Files.exists(data("messages.yml")));
        server.close();
        // The database file is checked only after close, once the plugin has been disabled.
        assertTrue(Files.exists(data("duskchat.db")));
        assertTrue(server.output().contains("[DuskChat] INFO DuskChat disabled."));
    }

    @Test
    void olderConfigIsBackedUpAndCompletedKeepingEdits() throws Exception {
        Files.createDirectories(data(""));
        Files.writeString(data("config.yml"), "config-version: 3\nchat:\n  max-message-length: 100\n");
        new StandIn(folder, null).close();
        String config = Files.readString(data("config.yml"));
        assertTrue(config.contains("config-version: 4"));
        assertTrue(config.contains("max-message-length: 100"));
        // The old file has no cooldown-seconds, so the 2 must come from defaults merged in during
        // the upgrade.
        assertTrue(config.contains("cooldown-seconds: 2"));
        try (Stream<Path> files = Files.list(data(""))) {
            // Only the backup name's prefix is fixed; orElseThrow fails the test when no such file
            // exists.
            Path backup = files.filter(file -> file.getFileName().toString().startsWith("config.yml.bak-v3-")).findFirst().orElseThrow();
            assertEquals("config-version: 3\nchat:\n  max-message-length: 100\n", Files.readString(backup));
        }
    }

    @Test
    void foliaRunsChatAndPrivateMessagesThroughItsSchedulers() throws Exception {
        try (StandIn server = new StandIn(folder, null, "--folia")) {
            assertTrue(server.output().contains("[DuskChat] INFO Folia scheduler bridge enabled."));
            List<String> out = server.run("join Alice", "join Bob", "Alice: hello folia", "Alice: /msg Bob psst");
            assertTrue(has(out, "Bob <- ", "hello folia"));
            assertTrue(has(out, "Bob <- ", "psst"));
            // With empty text, has matches any line with the prefix, so this asserts nothing was
            // printed as [Server].
            assertFalse(has(out, "[Server]", ""));
        }
    }

    @Test
    void settingsSurviveARestartAndADamagedEntryIsSkipped() throws Exception {
        try (StandIn server = new StandIn(folder, "chat:\n  cooldown-seconds: 0\n")) {
            // Bob turns off private messages and ignores Alice; Carol, joined with op, turns on
            // spy and staff chat mode.
            server.run("join Alice", "join Bob", "join Carol op", "Bob: /msgtoggle", "Bob: /ignore Alice", "Carol: /spy", "Carol: /staffchat");
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data("duskchat.db"))) {
            // Puts an entry that is not a UUID in front of every non-empty ignored column, so each
            // stored list now begins with a bad item.
            connection.createStatement().executeUpdate("UPDATE duskchat_users SET ignored = 'not-a-uuid,' || ignored WHERE ignored <> ''");
        }
        // Passing null keeps the config written by the first run, cooldown 0 included.
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Alice", "join Bob", "join Carol op");
            assertTrue(has(server.until("not accepting private messages", "Alice: /msg Bob hi"), "Alice <- ", "not accepting"));
            // A count of 1 shows the bad entry was dropped while Bob's ignore of Alice was kept.
            assertTrue(has(server.run("Bob: /ignore list"), "Bob <- ", "ignoring 1 player(s)"));
            List<String> staff = server.run("Carol: only staff see this");
            assertTrue(has(staff, "Carol <- ", "Staff"));
            assertFalse(has(staff, "Alice <- ", "only staff"));
            assertTrue(has(server.run("Carol: /spy"), "Carol <- ", "Spy mode is now disabled."));
        }
    }
}
