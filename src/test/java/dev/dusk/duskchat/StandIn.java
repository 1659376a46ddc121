/*
 * Each instance starts a server in the folder with the plugin classes from target/classes and
 * collects every printed line in one list. run and until return only the lines added after a mark,
 * and close stops the server, so tests use try-with-resources.
 */
package dev.dusk.duskchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;

/** Starts the stand-in server with the built plugin classes, runs console lines and returns what they printed. */
public final class StandIn implements AutoCloseable {
    /**
     * The server fills this through output::add; reads copy it under its lock, because iterating a
     * synchronized list is not guarded on its own.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Server server;

    public StandIn(Path folder, String config, String... options) throws Exception {
        if (config != null) {
            Path file = folder.resolve("plugins/DuskChat/config.yml");
            Files.createDirectories(file.getParent());
            // The config-version: 4 header marks the given text as the current version, so it is
            // used as written.
            Files.writeString(file, "config-version: 4\n" + config);
        }
        List<String> list = List.of(options);
        server = Server.start(folder, Path.of("target/classes"), list.contains("--folia"),
                list.contains("--with") ? List.of("PlaceholderAPI", "LuckPerms") : List.of(), output::add);
    }

    public List<String> run(String... lines) {
        int start = output.size();
        for (String line : lines) server.line(line);
        synchronized (output) {
            return List.copyOf(output.subList(start, output.size()));
        }
    }

    /** Runs the line, numbered, until its output holds {@code expected}: for settings that SQLite loads asynchronously. */
    public List<String> until(String expected, String line) throws InterruptedException {
        List<String> result = List.of();
        // Up to 50 tries 100 ms apart, about five seconds. The attempt number makes each sent line
        // differ, and the last result is returned even without a match.
        for (int attempt = 0; attempt < 50 && !has(result, "", expected); attempt++) {
            Thread.sleep(100);
            result = run(line + " " + attempt);
        }
        return result;
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public static boolean has(List<String> lines, String prefix, String text) {
        return lines.stream().anyMatch(line -> line.startsWith(prefix) && line.contains(text));
    }

    @Override
    public void close() {
        server.stop();
    }
}
