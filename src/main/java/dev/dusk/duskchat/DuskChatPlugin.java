/*
 * Bootstraps a Paper/Folia chat plugin and routes private, staff and public messages. onEnable
 * migrates the config file, then builds the services in dependency order, registers listeners and
 * commands, and primes state for players already online. Two pieces of mutable state are shared:
 * the volatile chatConfig, which reload swaps and pushes to the pipeline and mention service, and
 * the replies map of private-message counterparts. The delivery methods build components on the
 * calling thread. Each send is then handed to the scheduler for the recipient.
 */
package dev.dusk.duskchat;

import dev.dusk.duskchat.chat.ChatListener;
import dev.dusk.duskchat.chat.ChatPipeline;
import dev.dusk.duskchat.command.DuskChatCommands;
import dev.dusk.duskchat.config.ChatConfig;
import dev.dusk.duskchat.format.TextFormatter;
import dev.dusk.duskchat.hook.HookResolver;
import dev.dusk.duskchat.mention.MentionService;
import dev.dusk.duskchat.message.MessageCatalog;
import dev.dusk.duskchat.platform.FoliaAwareScheduler;
import dev.dusk.duskchat.platform.PlatformScheduler;
import dev.dusk.duskchat.playerinfo.PlayerInfoService;
import dev.dusk.duskchat.preview.PreviewManager;
import dev.dusk.duskchat.sound.SoundService;
import dev.dusk.duskchat.user.UserSettings;
import dev.dusk.duskchat.user.UserStore;
import dev.dusk.duskchat.version.MinecraftVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * DuskChat entry point for Paper and Folia.
 */
public final class DuskChatPlugin extends JavaPlugin {

    /**
     * Written to config-version on every start. A stored value below it triggers a timestamped
     * backup first; for example, a stored 2 produces "config.yml.bak-v2-<millis>".
     */
    private static final int CONFIG_VERSION = 4;

    private PlatformScheduler scheduler;
    private TextFormatter formatter;
    private UserStore users;
    private ChatPipeline pipeline;
    private HookResolver hooks;
    private MentionService mentions;
    private PreviewManager previews;
    private PlayerInfoService playerInfo;
    private MessageCatalog messages;
    private SoundService sounds;
    /**
     * Volatile so that tasks on other scheduler threads read whichever instance reload last
     * assigned.
     */
    private volatile ChatConfig chatConfig;
    /**
     * Maps each player to their last private-message partner. privateMessage writes both
     * directions and removeSession clears them; the concurrent map lets these run without an
     * external lock.
     */
    private final Map<UUID, UUID> replies = new ConcurrentHashMap<>();

    @Override public void onEnable() {
        // Runs before anything reads the config, so the backup captures the file as it was on disk
        // before defaults are merged and the version is bumped.
        this.prepareConfiguration();
        // The parsed version is only logged, and a parse failure only warns; enabling continues
        // either way.
        try { getLogger().info("Detected Minecraft " + MinecraftVersion.parse(Bukkit.getMinecraftVersion())); }
        catch (IllegalArgumentException exception) { getLogger().warning("Could not parse server version: " + Bukkit.getMinecraftVersion()); }
        this.scheduler = new FoliaAwareScheduler(this);
        this.formatter = new TextFormatter();
        this.messages = new MessageCatalog(this);
        this.sounds = new SoundService(this, scheduler);
        // Loaded after prepareConfiguration so merged defaults are visible. Validation afterwards
        // only logs and changes nothing.
        this.chatConfig = ChatConfig.load(getConfig(), getLogger());
        this.validateConfiguration();
        this.users = new UserStore(this);
        // Falls back to "duskchat.db" when storage.file is absent.
        this.users.initialize(getConfig().getString("storage.file", "duskchat.db"));
        this.hooks = new HookResolver(getLogger());
        // The pipeline and mention service receive this config instance here. reload gives them
        // later replacements through their config(next) methods.
        this.pipeline = new ChatPipeline(this.chatConfig);
        this.mentions = new MentionService(this.scheduler, this.users, this.chatConfig, this.formatter, this.sounds);
        this.previews = new PreviewManager(this, this.scheduler);
        this.playerInfo = new PlayerInfoService(this, this.scheduler, this.hooks, this.formatter);
        this.register(new ChatListener(this, pipeline, users, formatter, hooks, mentions, playerInfo));
        this.register(previews);
        DuskChatCommands commands = new DuskChatCommands(this);
        // getCommand returns null for names the plugin does not declare, and those are skipped
        // without a warning.
        for (String name : List.of("duskchat", "duskchatpreview", "msg", "reply", "ignore", "msgtoggle", "chattoggle", "staffchat", "spy", "chatmute", "chatclear")) {
            PluginCommand command = getCommand(name);
            if (command != null) { command.setExecutor(commands); command.setTabCompleter(commands); }
        }
        // Players who joined before the plugin enabled still get mention registration, loaded user
        // settings and refreshed player info.
        Bukkit.getOnlinePlayers().forEach(player -> { mentions.add(player); users.load(player.getUniqueId()); playerInfo.refresh(player); });
        getLogger().info("DuskChat enabled. SQLite persistence is asynchronous; no database access occurs in public chat.");
    }

    @Override public void onDisable() {
        // The null checks cover a disable that follows an onEnable which failed before these
        // services were assigned.
        if (this.previews != null) this.previews.closeAll();
        if (this.users != null) this.users.close();
        // Reply targets live only in memory and are dropped here.
        this.replies.clear();
        getLogger().info("DuskChat disabled.");
    }

    private void register(Listener listener) { getServer().getPluginManager().registerEvents(listener, this); }

    /** Reloads the configuration, messages and sounds and pushes the new settings to the services. */
    public void reload() {
        // Open previews are closed before the new settings take effect.
        if (this.previews != null) this.previews.closeAll();
        reloadConfig();
        // Re-enabling copyDefaults before saving writes any default keys missing from the file,
        // without overwriting values an administrator set.
        getConfig().options().copyDefaults(true);
        saveConfig();
        this.messages.reload();
        this.sounds.reload();
        ChatConfig next = ChatConfig.load(getConfig(), getLogger());
        // The field is swapped before the services are updated, so later reply calls use the new
        // prefix and formats.
        this.chatConfig = next;
        this.pipeline.config(next);
        this.mentions.config(next);
        if (this.playerInfo != null) this.playerInfo.reload();
        if (this.previews != null) this.previews.reload();
        // Validation runs last, against the reloaded file, and only logs.
        this.validateConfiguration();
    }

    private void prepareConfiguration() {
        saveDefaultConfig();
        // A file without config-version counts as version 0.
        int previous = getConfig().getInt("config-version", 0);
        Path source = getDataFolder().toPath().resolve("config.yml");
        if (previous < CONFIG_VERSION && Files.exists(source)) {
            Path backup = getDataFolder().toPath().resolve("config.yml.bak-v" + previous + "-" + System.currentTimeMillis());
            // Without REPLACE_EXISTING the copy fails if the target exists; the millisecond suffix
            // keeps names distinct. A failed copy only warns, and migration proceeds.
            try { Files.copy(source, backup, StandardCopyOption.COPY_ATTRIBUTES); getLogger().info("Backed up the previous configuration to " + backup.getFileName() + "."); }
            catch (IOException exception) { getLogger().warning("Could not back up config.yml before migration: " + exception.getMessage()); }
        }
        getConfig().options().copyDefaults(true);
        // Set unconditionally, so the next start finds the current version and skips the backup.
        getConfig().set("config-version", CONFIG_VERSION);
        saveConfig();
    }

    /** Logs invalid values without overwriting administrator edits. */
    public int validateConfiguration() {
        // Problems are collected and reported together; the method never writes to the config.
        List<String> warnings = new ArrayList<>();
        String storage = getConfig().getString("storage.type", "SQLITE");
        if (!"SQLITE".equalsIgnoreCase(storage)) warnings.add("storage.type must be SQLITE; found " + storage + ".");
        if (getConfig().getInt("chat.max-message-length", 256) < 1) warnings.add("chat.max-message-length must be at least 1.");
        if (getConfig().getLong("chat.cooldown-seconds", 2) < 0L) warnings.add("chat.cooldown-seconds cannot be negative.");
        if (getConfig().getInt("private-messages.max-message-length", 256) < 1) warnings.add("private-messages.max-message-length must be at least 1.");
        String lengthAction = getConfig().getString("chat.length-action", "REJECT");
        if (!"REJECT".equalsIgnoreCase(lengthAction) && !"TRUNCATE".equalsIgnoreCase(lengthAction)) warnings.add("chat.length-action must be REJECT or TRUNCATE.");
        // An absent key yields the default 0.8, which passes. Something like 1.2 warns.
        if (getConfig().getDouble("filters.caps.maximum-ratio", .80D) < 0D || getConfig().getDouble("filters.caps.maximum-ratio", .80D) > 1D) warnings.add("filters.caps.maximum-ratio must be between 0 and 1.");
        // The accepted range is 0.5 to 1 inclusive, so 0.45 warns and 0.5 passes.
        if (getConfig().getDouble("filters.similarity.threshold", .88D) < .50D || getConfig().getDouble("filters.similarity.threshold", .88D) > 1D) warnings.add("filters.similarity.threshold must be between 0.5 and 1.");
        if (getConfig().getInt("filters.flood.threshold", 12) < 2) warnings.add("filters.flood.threshold must be at least 2.");
        ConfigurationSection formats = getConfig().getConfigurationSection("formats");
        if (formats == null || formats.getKeys(false).isEmpty()) warnings.add("formats must contain at least one format.");
        else for (String key : formats.getKeys(false)) if (!formats.getString(key + ".format", "").contains("<message>")) warnings.add("formats." + key + ".format should contain <message>.");
        if (!getConfig().getString("mentions.highlight-format", "").contains("<player>")) warnings.add("mentions.highlight-format should contain <player>.");
        if (!getConfig().getString("private-messages.sender-format", "").contains("<message>")) warnings.add("private-messages.sender-format should contain <message>.");
        if (!getConfig().getString("private-messages.receiver-format", "").contains("<message>")) warnings.add("private-messages.receiver-format should contain <message>.");
        if (!getConfig().getString("private-messages.spy-format", "").contains("<message>")) warnings.add("private-messages.spy-format should contain <message>.");
        if (!getConfig().getString("staff-chat.format", "").contains("<message>")) warnings.add("staff-chat.format should contain <message>.");
        // Uppercased with Locale.ROOT, so "run_command" passes as RUN_COMMAND regardless of server
        // locale.
        String clickAction = getConfig().getString("player-info.click-action", "SUGGEST_COMMAND").toUpperCase(Locale.ROOT);
        if (!clickAction.equals("SUGGEST_COMMAND") && !clickAction.equals("RUN_COMMAND") && !clickAction.equals("NONE")) warnings.add("player-info.click-action must be SUGGEST_COMMAND, RUN_COMMAND, or NONE.");
        if (getConfig().getInt("previews.ttl-seconds", 60) < 5) warnings.add("previews.ttl-seconds must be at least 5.");
        if (getConfig().getInt("previews.max-cached", 500) < 1) warnings.add("previews.max-cached must be at least 1.");
        // For every sound path, an absent volume or pitch defaults to 1 and passes. An absent name
        // defaults to "" and is reported as blank.
        for (String path : List.of("mentions.sound", "private-messages.receive-sound", "command-sounds.spy", "command-sounds.msgtoggle", "command-sounds.staffchat", "command-sounds.chatclear")) {
            if (getConfig().getDouble(path + ".volume", 1D) < 0D) warnings.add(path + ".volume cannot be negative.");
            if (getConfig().getDouble(path + ".pitch", 1D) < 0D || getConfig().getDouble(path + ".pitch", 1D) > 2D) warnings.add(path + ".pitch must be between 0 and 2.");
            if (getConfig().getString(path + ".name", "").isBlank()) warnings.add(path + ".name cannot be blank.");
        }
        if (warnings.isEmpty()) getLogger().info("Configuration validation passed without warnings.");
        else { getLogger().warning("Configuration validation found " + warnings.size() + " issue(s):"); warnings.forEach(message -> getLogger().warning(" - " + message)); }
        // Returns the issue count; zero means no warnings were logged.
        return warnings.size();
    }

    /** Sends a prefixed response to a player or console. */
    public void reply(CommandSender sender, String message) {
        // "&f" resets the colour after the prefix, so the message text starts white.
        String template = this.chatConfig.prefix() + "&f" + message;
        // Placeholders are resolved only for players; console senders get the template unchanged.
        if (sender instanceof Player p) template = this.hooks.placeholders(p, template);
        Component component = this.formatter.config(template, Map.of());
        // Players are messaged on their own scheduler. Console gets the component serialized back
        // to legacy section-sign text.
        if (sender instanceof Player p) this.scheduler.runPlayer(p, () -> p.sendMessage(component));
        else sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(component));
    }

    /** Sends a localized command response to a player or console. */
    public void replyKey(CommandSender sender, String key) { replyKey(sender, key, Map.of()); }

    /** Sends a localized command response with simple {@code %name%} replacements. */
    public void replyKey(CommandSender sender, String key, Map<String, String> values) { reply(sender, replace(this.messages.get(key), values)); }

    /**
     * Each key is replaced literally, percent signs included; for example, "%player%" with "Steve"
     * turns "Hi %player%" into "Hi Steve".
     */
    private static String replace(String input, Map<String, String> values) {
        String result = input;
        for (var entry : values.entrySet()) result = result.replace(entry.getKey(), entry.getValue());
        return result;
    }

    /** Delivers one private message pair and records reply targets. */
    public boolean privateMessage(Player from, Player to, String message) {
        // The self-message check comes first. When self messages are allowed, the rest of the
        // checks still apply.
        if (to.equals(from) && !this.chatConfig.allowSelfPm()) {
            replyKey(from, "commands.self-message");
            return false;
        }
        // Stripped before both checks, so "   " counts as empty. The length limit is measured on
        // the trimmed text; with pmMaxLength 256, a 256-character message padded with spaces still
        // passes.
        String cleaned = message.strip();
        if (cleaned.isEmpty()) { replyKey(from, "commands.pm-empty"); return false; }
        if (cleaned.length() > this.chatConfig.pmMaxLength()) { replyKey(from, "commands.pm-too-long"); return false; }
        // The recipient's own toggle applies unless the sender holds the bypass permission.
        if (!this.users.get(to.getUniqueId()).messagesEnabled() && !from.hasPermission("duskchat.msg.bypass-toggle")) { replyKey(from, "commands.messages-disabled"); return false; }
        // Blocking by ignore needs three things: the config option enabled, the sender on the
        // recipient's ignore list, and the sender lacking the ignore bypass.
        if (this.chatConfig.blockIgnoredPm() && this.users.get(to.getUniqueId()).ignored().contains(from.getUniqueId()) && !from.hasPermission("duskchat.ignore.bypass")) { replyKey(from, "commands.ignored"); return false; }
        // Sanitized for the sender before legacy codes are turned into a component.
        String safe = this.formatter.sanitizePlayer(from, cleaned);
        Component messageComponent = this.formatter.legacy(safe);
        // Reply targets are recorded only after every check has passed, in both directions,
        // replacing earlier partners.
        this.replies.put(from.getUniqueId(), to.getUniqueId());
        this.replies.put(to.getUniqueId(), from.getUniqueId());
        Map<String, String> names = Map.of("%target%", to.getName(), "%player%", from.getName());
        // All three templates resolve placeholders against the sender, including the one shown to
        // the recipient.
        Component outbound = this.formatter.configComponents(this.hooks.placeholders(from, this.chatConfig.pmSender()), names, Map.of("<message>", messageComponent));
        Component inbound = this.formatter.configComponents(this.hooks.placeholders(from, this.chatConfig.pmReceiver()), names, Map.of("<message>", messageComponent));
        this.scheduler.runPlayer(from, () -> from.sendMessage(outbound));
        // The private-message sound plays inside the recipient's task, right after the message.
        this.scheduler.runPlayer(to, () -> { to.sendMessage(inbound); this.sounds.playNow(to, "private-message"); });
        Component spy = this.formatter.configComponents(this.hooks.placeholders(from, this.chatConfig.pmSpy()), names, Map.of("<message>", messageComponent));
        // The online list is walked on the global scheduler, and each delivery is then scheduled
        // for that player. The sender and recipient are excluded so they never get a spy copy.
        this.scheduler.runGlobal(() -> Bukkit.getOnlinePlayers().forEach(staff -> {
            if (staff.getUniqueId().equals(from.getUniqueId()) || staff.getUniqueId().equals(to.getUniqueId())) return;
            // Permission and the spy toggle are checked when the task runs, not when the message
            // is sent.
            this.scheduler.runPlayer(staff, () -> { if (staff.hasPermission("duskchat.command.spy") && this.users.get(staff.getUniqueId()).spyEnabled()) staff.sendMessage(spy); });
        }));
        return true;
    }

    /** Delivers one staff-chat message to every online player with staff-chat permission. Permission is checked before formatting. */
    public void sendStaff(Player from, String message) {
        // A sender without permission is refused and also has staff mode switched off in their
        // settings.
        if (!from.hasPermission("duskchat.staffchat")) { replyKey(from, "commands.staff-no-permission"); this.users.get(from.getUniqueId()).staffMode(false); return; }
        Component messageComponent = this.formatter.playerMessage(from, message);
        Component component = this.formatter.configComponents(this.hooks.placeholders(from, this.chatConfig.staffFormat()), Map.of("%player_name%", from.getName(), "%player%", from.getName()), Map.of("<message>", messageComponent));
        // Permission is checked per recipient at delivery. The sender sees their own message only
        // if they hold the permission.
        this.scheduler.runGlobal(() -> Bukkit.getOnlinePlayers().forEach(target -> this.scheduler.runPlayer(target, () -> { if (target.hasPermission("duskchat.staffchat")) target.sendMessage(component); })));
    }

    /** Returns the last private-message counterpart for /reply. */
    public UUID replyTarget(UUID id) { return this.replies.get(id); }

    /** Removes a departing player's reply entry and the counterpart's entry if it still points back. */
    public void removeSession(UUID id) {
        // Removing the reverse entry only when it still equals id keeps newer links. For example,
        // if A and B messaged, then B messaged C, B maps to C, and A leaving leaves B's entry
        // alone.
        UUID other = this.replies.remove(id);
        if (other != null) this.replies.remove(other, id);
    }

    /** Sends a public chat component to every eligible recipient on their owning schedulers. */
    public void sendPublic(Component component, UUID sender) {
        // Settings are read per recipient inside their task, so recent toggles apply. The sender
        // is not excluded.
        this.scheduler.runGlobal(() -> Bukkit.getOnlinePlayers().forEach(target -> this.scheduler.runPlayer(target, () -> {
            UserSettings settings = this.users.get(target.getUniqueId());
            // The ignore filter applies only when hideIgnoredPublic is on; otherwise anyone with
            // public chat enabled receives the message.
            if (settings.publicChatEnabled() && (!this.chatConfig.hideIgnoredPublic() || !settings.ignored().contains(sender))) target.sendMessage(component);
        })));
    }

    public void playCommandSound(Player player, String key) { sounds.play(player, key); }

    /**
     * These accessors return null if called before onEnable has assigned the fields.
     */
    public PlatformScheduler scheduler() { return scheduler; }
    public UserStore users() { return users; }
    public ChatPipeline pipeline() { return pipeline; }
    public ChatConfig chatConfig() { return chatConfig; }
    public PreviewManager previews() { return previews; }
    public TextFormatter formatter() { return formatter; }
    public HookResolver hooks() { return hooks; }
    public MentionService mentions() { return mentions; }
    public PlayerInfoService playerInfo() { return playerInfo; }
    public MessageCatalog messages() { return messages; }
}
