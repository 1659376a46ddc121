// Stand-in for the Paper server (or Folia's, started with --folia): loads one plugin jar by its plugin.yml into
// plugins/<name>/, keeps the online players, runs events, commands and scheduled tasks on one main loop, installs the
// PlaceholderAPI and LuckPerms stand-ins when asked, and reads console lines until "stop" or the end of input.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.RegionizedServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private static final Pattern TYPED = Pattern.compile("(tab )?(\\S+): (.*)");
    static Server current;
    final boolean folia;
    final ServicesManager services = new ServicesManager();
    private final Path folder;
    private final Consumer<String> out;
    private final PluginManager plugins = new PluginManager();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, List<String>> ranks = new HashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console <- " + PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(message)));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private JavaPlugin plugin;
    private long now;
    private long order;

    private Server(Path folder, boolean folia, Consumer<String> out) {
        this.folder = folder;
        this.folia = folia;
        this.out = out;
    }

    /** Starts a server in {@code folder} with the plugin jar (or classes folder) at {@code jar}, printing each output line to {@code out}. */
    public static Server start(Path folder, Path jar, boolean folia, Collection<String> with, Consumer<String> out) throws Exception {
        Server server = new Server(folder, folia, out);
        current = server;
        for (String name : with) {
            if (!List.of("PlaceholderAPI", "LuckPerms").contains(name)) {
                server.print("[Server] WARNING There is no stand-in for " + name + ".");
                continue;
            }
            server.plugins.add(name, new JavaPlugin() { });
            if (name.equals("LuckPerms")) server.services.register(LuckPerms.class, server.luckPerms());
        }
        server.load(jar);
        server.runTasks();
        return server;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        int with = options.indexOf("--with");
        int folder = options.indexOf("--folder");
        Server server = start(Path.of(folder < 0 ? "target/server" : options.get(folder + 1)), Path.of(args[0]), options.contains("--folia"),
                with < 0 ? List.of() : List.of(options.get(with + 1).split(",")), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            server.print("> " + line);
            server.line(line);
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private void load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    if (!folia && name.equals(RegionizedServer.class.getName())) throw new ClassNotFoundException(name);
                    Class<?> own = findLoadedClass(name);
                    if (own == null && findResource(name.replace('.', '/') + ".class") != null) own = findClass(name);
                    return own != null ? own : super.loadClass(name, resolve);
                }
            }
        };
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        if (folia && !Boolean.TRUE.equals(description.get("folia-supported"))) {
            print("[Server] SEVERE Could not load " + name + ": it is not marked as supporting Folia.");
            return;
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((command, settings) -> commands.put(command, new PluginCommand(command, (String) settings.get("permission"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, settings) -> permissionDefaults.put(permission, String.valueOf(settings.get("default"))));
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getConstructor().newInstance();
        String version = String.valueOf(description.get("version"));
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), () -> version, logger(name));
        plugins.add(name, plugin);
        plugin.onEnable();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + " " + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Runs one console line, then every task it scheduled within the next second of game time. */
    public void line(String line) {
        try {
            run(line);
        } catch (RuntimeException exception) {
            print("[Server] WARNING Could not run \"" + line + "\": " + exception);
        }
        runTasks();
    }

    public void stop() {
        if (plugin != null) plugin.onDisable();
    }

    private void run(String line) {
        Matcher typed = TYPED.matcher(line);
        if (typed.matches()) {
            String name = typed.group(2);
            CommandSender sender = name.equals("console") ? console : player(name);
            String text = typed.group(3);
            if (typed.group(1) != null) {
                String[] words = text.substring(1).split(" ", -1);
                PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
                List<String> completions = command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                print(name + " <-tab " + String.join(", ", completions));
            } else if (text.startsWith("/")) {
                String[] words = text.substring(1).split(" ");
                // Only a command's declared name is looked up, so plugin.yml aliases and
                // namespaced forms such as plugin:command are not recognised here, unlike Bukkit.
                PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
                if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
                else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            } else {
                AsyncChatEvent event = new AsyncChatEvent((Player) sender, Component.text(text));
                plugins.callEvent(event);
                // Sends "<name> " plus the event's message to every player and the console,
                // ignoring any renderer or viewers on the event. Paper instead renders the chat
                // line for each viewer through the event's renderer.
                if (!event.isCancelled()) broadcast(Component.text("<" + name + "> ").append(event.message()));
            }
            return;
        }
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> join(words[1], Arrays.asList(words).subList(2, words.length));
            case "quit" -> quit(player(words[1]));
            case "give" -> player(words[1]).getInventory().setItem(0, new ItemStack(Material.valueOf(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "stat" -> player(words[1]).setStatistic(Statistic.valueOf(words[2]), Integer.parseInt(words[3]));
            case "ping" -> player(words[1]).setPing(Integer.parseInt(words[2]));
            case "click" -> inventory(words[1] + " click " + words[2], new InventoryClickEvent(player(words[1]).getOpenInventory()));
            case "drag" -> inventory(words[1] + " drag", new InventoryDragEvent(player(words[1]).getOpenInventory()));
            case "lp" -> ranks.put(words[1], List.of(words).subList(2, words.length));
            default -> print("[Server] WARNING Unknown console line: " + line);
        }
    }

    private Player player(String name) {
        Player player = online.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void join(String name, List<String> options) {
        if (online.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        HashSet<String> granted = new HashSet<>(options);
        Player player = new Player(this, name, granted.remove("op"), granted);
        online.put(name, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        plugins.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        plugins.callEvent(event);
        online.remove(player.getName());
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    private void inventory(String action, Event event) {
        plugins.callEvent(event);
        print(action + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    private LuckPerms luckPerms() {
        // Each proxy answers by method name alone. Any UserManager call acts as getUser, any User
        // call other than getPrimaryGroup returns the cached data, and any CachedMetaData call
        // other than getPrefix returns the suffix slot; LuckPerms keeps these as separate methods.
        // A user is found only while online, and the rank list is read as group, prefix, suffix.
        return proxy(LuckPerms.class, (getUserManager, none) -> proxy(UserManager.class, (getUser, id) -> {
            Player player = Bukkit.getPlayer((UUID) id[0]);
            if (player == null) return null;
            List<String> rank = ranks.getOrDefault(player.getName(), List.of("default"));
            CachedMetaData meta = proxy(CachedMetaData.class, (method, empty) -> {
                int index = method.equals("getPrefix") ? 1 : 2;
                return index < rank.size() ? rank.get(index) : null;
            });
            CachedDataManager data = proxy(CachedDataManager.class, (getMetaData, empty) -> meta);
            return proxy(User.class, (method, empty) -> method.equals("getPrimaryGroup") ? rank.get(0) : data);
        }));
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> answer.apply(method.getName(), args)));
    }

    private void runTasks() {
        // Game time advances only while a console line is handled, by 20 ticks each time, unlike a
        // real server, which ticks on its own. A task due later than that waits for a later line.
        long until = now + 20;
        for (Task task = next(until); task != null; task = next(until)) {
            now = task.due();
            try {
                task.run().run();
            } catch (RuntimeException exception) {
                print("[Server] SEVERE A scheduled task failed: " + exception);
            }
        }
        now = until;
    }

    private synchronized Task next(long until) {
        return tasks.isEmpty() || tasks.peek().due() > until ? null : tasks.poll();
    }

    public synchronized void schedule(long delay, Runnable task) {
        tasks.add(new Task(now + Math.max(0L, delay), order++, task));
    }

    public synchronized void print(String line) {
        out.accept(line.replace("\n", "\\n"));
    }

    void broadcast(Component message) {
        online.values().forEach(player -> player.sendMessage(message));
        print("console <- " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    Collection<Player> getOnlinePlayers() {
        // Returns a snapshot, whereas Bukkit documents getOnlinePlayers as a view that reflects
        // later joins and quits.
        return List.copyOf(online.values());
    }

    public PluginManager getPluginManager() {
        return plugins;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    private record Task(long due, long order, Runnable run) {}
}
