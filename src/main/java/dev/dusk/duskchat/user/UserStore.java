/*
 * Keeps per-player UserSettings in an in-memory map and persists them to one SQLite table through
 * a single daemon worker thread. Every database step, including opening and closing the
 * connection, runs on that worker, so tasks execute in submission order and only that thread uses
 * the connection. initialize must be queued before load or save can reach disk; if opening fails
 * or was never requested, those tasks find no connection and return, leaving settings memory-only.
 * load fills the cached object in place when its row arrives, save and unload upsert a snapshot,
 * and close writes every cached user before closing the connection.
 */
package dev.dusk.duskchat.user;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class UserStore implements AutoCloseable {
    /**
     * Inserts a row, or when the uuid already exists, overwrites every other column with the new
     * values.
     */
    private static final String UPSERT = "INSERT INTO duskchat_users (uuid,messages,public_chat,mentions,spy,staff,ignored) VALUES(?,?,?,?,?,?,?) "
            + "ON CONFLICT(uuid) DO UPDATE SET messages=excluded.messages,public_chat=excluded.public_chat,mentions=excluded.mentions,spy=excluded.spy,staff=excluded.staff,ignored=excluded.ignored";
    private final Plugin plugin;
    private final Map<UUID, UserSettings> users = new ConcurrentHashMap<>();
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * One thread gives FIFO ordering of database tasks; daemon status keeps it from holding the
     * JVM open.
     */
    private final ExecutorService database = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DuskChat-Storage");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read and written only on the worker thread; null means storage is unavailable.
     */
    private Connection connection;

    public UserStore(Plugin plugin) {
        this.plugin = plugin;
    }

    public void initialize(String file) {
        submit(() -> {
            try {
                Path directory = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
                Files.createDirectories(directory);
                Path databaseFile = directory.resolve(file).normalize();
                // Rejects paths that normalize outside the data folder, e.g. "../other.db", and
                // falls back to duskchat.db there.
                if (!databaseFile.startsWith(directory)) {
                    plugin.getLogger().warning("storage.file escaped the plugin folder; using duskchat.db instead.");
                    databaseFile = directory.resolve("duskchat.db");
                }

                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                try (Statement statement = connection.createStatement()) {
                    // Waits up to 5000 ms on a locked database and uses WAL journaling.
                    statement.execute("PRAGMA busy_timeout=5000");
                    statement.execute("PRAGMA journal_mode=WAL");
                    statement.execute("PRAGMA synchronous=NORMAL");
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS duskchat_users (uuid TEXT PRIMARY KEY, messages INTEGER NOT NULL, public_chat INTEGER NOT NULL,"
                            + "mentions INTEGER NOT NULL, spy INTEGER NOT NULL, staff INTEGER NOT NULL, ignored TEXT NOT NULL)");
                }
                plugin.getLogger().info("SQLite storage initialized.");
            } catch (SQLException | IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "SQLite initialization failed; preferences will remain memory-only.", exception);
                // Leaves the connection null so later tasks skip the database.
                closeConnection();
            }
        });
    }

    public UserSettings get(UUID id) {
        // Never returns null; an unknown id gets a fresh default object that is cached.
        return users.computeIfAbsent(id, ignored -> new UserSettings());
    }

    public void load(UUID id) {
        // The cached object exists right away with defaults; the queued query overwrites its
        // fields later, and if no row exists the defaults stay.
        UserSettings settings = get(id);
        submit(() -> {
            if (connection == null) return;
            try (PreparedStatement statement = connection.prepareStatement("SELECT messages,public_chat,mentions,spy,staff,ignored FROM duskchat_users WHERE uuid=?")) {
                statement.setString(1, id.toString());
                try (ResultSet result = statement.executeQuery()) {
                    if (result.next()) apply(settings, result);
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not load settings for " + id, exception);
            }
        });
    }

    public void save(UUID id) {
        UserSettings settings = users.get(id);
        if (settings != null) save(id, settings);
    }

    public void unload(UUID id) {
        // The entry is removed from the cache first, but the removed object is still saved.
        UserSettings settings = users.remove(id);
        if (settings != null) save(id, settings);
    }

    public int cachedUsers() {
        return users.size();
    }

    private void save(UUID id, UserSettings settings) {
        // The snapshot is taken when the task runs on the worker, not when save is called, so it
        // holds the latest values.
        submit(() -> write(snapshot(id, settings)));
    }

    private void write(Snapshot snapshot) {
        if (connection == null) return;
        try (PreparedStatement statement = connection.prepareStatement(UPSERT)) {
            statement.setString(1, snapshot.id().toString());
            statement.setInt(2, snapshot.messages() ? 1 : 0);
            statement.setInt(3, snapshot.publicChat() ? 1 : 0);
            statement.setInt(4, snapshot.mentions() ? 1 : 0);
            statement.setInt(5, snapshot.spy() ? 1 : 0);
            statement.setInt(6, snapshot.staff() ? 1 : 0);
            // Stored as sorted UUIDs joined by commas; an empty set is stored as an empty string.
            statement.setString(7, String.join(",", snapshot.ignored().stream().map(UUID::toString).sorted().toList()));
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save settings for " + snapshot.id(), exception);
        }
    }

    private void submit(Runnable operation) {
        // After close starts, new work is dropped silently, as is any task rejected by a shut-down
        // executor.
        if (closing.get()) return;
        try {
            database.execute(operation);
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public void close() {
        // Only the first call proceeds, so close runs at most once.
        if (!closing.compareAndSet(false, true)) return;
        // Queued directly rather than through submit, which now drops work; it runs after every
        // task already pending.
        database.execute(() -> {
            users.forEach((id, settings) -> write(snapshot(id, settings)));
            closeConnection();
        });
        database.shutdown();
        try {
            // Waits at most five seconds for the flush before interrupting the worker.
            if (!database.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("SQLite shutdown exceeded five seconds; forcing worker termination.");
                database.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            database.shutdownNow();
        }
        users.clear();
    }

    private void closeConnection() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not close SQLite cleanly.", exception);
        } finally {
            // Cleared even when close throws, so no task uses a failed connection.
            connection = null;
        }
    }

    private static Snapshot snapshot(UUID id, UserSettings settings) {
        return new Snapshot(id, settings.messagesEnabled(), settings.publicChatEnabled(), settings.mentionsEnabled(),
                settings.spyEnabled(), settings.staffMode(), Set.copyOf(settings.ignored()));
    }

    /**
     * Any nonzero column value means true; the ignore set is cleared and rebuilt from the stored
     * comma list.
     */
    private static void apply(UserSettings settings, ResultSet result) throws SQLException {
        settings.messagesEnabled(result.getInt("messages") != 0);
        settings.publicChatEnabled(result.getInt("public_chat") != 0);
        settings.mentionsEnabled(result.getInt("mentions") != 0);
        settings.spyEnabled(result.getInt("spy") != 0);
        settings.staffMode(result.getInt("staff") != 0);
        settings.ignored().clear();
        String ignored = result.getString("ignored");
        if (ignored == null || ignored.isBlank()) return;
        for (String value : ignored.split(",")) {
            try {
                // Entries that are not valid UUIDs are skipped, so a partly corrupt list still
                // loads its valid ids.
                settings.ignored().add(UUID.fromString(value));
            } catch (IllegalArgumentException ignoredInvalid) {
            }
        }
    }

    /**
     * Holds immutable values and a copy of the ignore set taken on the worker, so the write does
     * not read the live object while the player changes it.
     */
    private record Snapshot(UUID id, boolean messages, boolean publicChat, boolean mentions, boolean spy,
                             boolean staff, Set<UUID> ignored) {}
}
