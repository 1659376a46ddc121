/*
 * Turns a player's name in chat into a hoverable, clickable name that shows cached stats. Callers
 * first swap the name placeholders in a format string for NAME_TOKEN with protectNamePlaceholders.
 * After rendering, decorate replaces every occurrence of that token. Stats come from a per-player
 * snapshot map that refresh fills on the player's scheduler and remove clears. Settings are
 * rebuilt by reload and read through a single volatile reference.
 */
package dev.dusk.duskchat.playerinfo;

import dev.dusk.duskchat.format.TextFormatter;
import dev.dusk.duskchat.hook.HookResolver;
import dev.dusk.duskchat.platform.PlatformScheduler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlayerInfoService {
    /**
     * decorate matches this marker literally, so it must never change between
     * protectNamePlaceholders and decorate.
     */
    public static final String NAME_TOKEN = "__duskchat_player_name__";

    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    private final HookResolver hooks;
    private final TextFormatter formatter;
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    private volatile Settings settings;

    public PlayerInfoService(Plugin plugin, PlatformScheduler scheduler, HookResolver hooks, TextFormatter formatter) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.hooks = hooks;
        this.formatter = formatter;
        reload();
    }

    public void reload() {
        List<String> defaults = List.of("&7Name: &f<name>", "&7Rank: &f<rank>", "&7Kills: &f<kills>", "&7Deaths: &f<deaths>", "&7Ping: &f<ping>ms", "&7Playtime: &f<hours>h");
        // An empty or missing lines list falls back to the six default lines, and the chosen list
        // is copied into an immutable one.
        settings = new Settings(plugin.getConfig().getBoolean("player-info.enabled", true),
                plugin.getConfig().getString("player-info.title", "&#B24AEC&lPLAYER INFO"), List.copyOf(plugin.getConfig().getStringList("player-info.lines").isEmpty() ? defaults : plugin.getConfig().getStringList("player-info.lines")),
                plugin.getConfig().getString("player-info.rank-placeholder", "%luckperms_prefix%"), plugin.getConfig().getString("player-info.click-text", "&#B24AECClick to send a private message"),
                plugin.getConfig().getString("player-info.click-action", "SUGGEST_COMMAND"), plugin.getConfig().getString("player-info.click-command", "/msg <name> "));
    }

    public void refresh(Player player) { scheduler.runPlayer(player, () -> capture(player)); }
    public void remove(UUID id) { snapshots.remove(id); }

    public String protectNamePlaceholders(String format) {
        return format.replace("%player_name%", NAME_TOKEN).replace("%player%", NAME_TOKEN);
    }

    public Component decorate(Component base, Player player) {
        // Reading settings once keeps a concurrent reload from mixing old and new values within
        // one call.
        Settings current = settings;
        UUID id = player.getUniqueId();
        String fallbackName = player.getName();
        // When disabled, the token becomes the plain name with no hover or click.
        if (!current.enabled()) return base.replaceText(builder -> builder.matchLiteral(NAME_TOKEN).replacement(Component.text(fallbackName)));
        // A player whose refresh has not run yet gets their current name, rank "Player" and zero
        // stats.
        Snapshot data = snapshots.getOrDefault(id, new Snapshot(fallbackName, "Player", 0, 0, 0, 0));
        String body = String.join("\n", current.lines());
        // External placeholders are resolved on the joined title, lines and click text first. The
        // result and the snapshot values keyed by <name>, <rank> and so on are then handed to the
        // formatter.
        Component hover = formatter.config(hooks.placeholders(player, current.title() + "\n\n" + body + "\n\n" + current.clickText()), Map.of(
                "<name>", data.name(), "<rank>", data.rank(), "<kills>", Integer.toString(data.kills()),
                "<deaths>", Integer.toString(data.deaths()), "<ping>", Integer.toString(data.ping()), "<hours>", Long.toString(data.hours())));
        String command = current.clickCommand().replace("<name>", data.name());
        Component interactive = Component.text(data.name()).hoverEvent(HoverEvent.showText(hover));
        // The comparison ignores case: RUN_COMMAND runs the command and NONE attaches no click.
        // Any other value, including the default SUGGEST_COMMAND, suggests it.
        if ("RUN_COMMAND".equalsIgnoreCase(current.clickAction())) interactive = interactive.clickEvent(ClickEvent.runCommand(command));
        else if (!"NONE".equalsIgnoreCase(current.clickAction())) interactive = interactive.clickEvent(ClickEvent.suggestCommand(command));
        // Copied into an effectively final local so the lambda can capture it.
        Component replacement = interactive;
        return base.replaceText(builder -> builder.matchLiteral(NAME_TOKEN).replacement(replacement));
    }

    private void capture(Player player) {
        // The task is scheduled, so the player may have logged off before it runs.
        if (!player.isOnline()) return;
        String configured = settings.rankPlaceholder();
        String rank = hooks.placeholders(player, configured);
        // A blank result, or one still holding an unresolved LuckPerms placeholder, falls back to
        // the primary group and then to "Player".
        if (rank.isBlank() || rank.contains("%luckperms_")) rank = hooks.placeholders(player, "%luckperms_primary_group%");
        if (rank.isBlank() || rank.contains("%luckperms_")) rank = "Player";
        // PLAY_ONE_MINUTE counts ticks, and 72000 ticks is one hour at 20 ticks per second. For
        // example, 150000 ticks gives 2 hours by integer division. Ping is clamped to zero in the
        // same way.
        long hours = Math.max(0, player.getStatistic(Statistic.PLAY_ONE_MINUTE)) / 72000L;
        snapshots.put(player.getUniqueId(), new Snapshot(player.getName(), rank, player.getStatistic(Statistic.PLAYER_KILLS),
                player.getStatistic(Statistic.DEATHS), Math.max(0, player.getPing()), hours));
    }

    private record Snapshot(String name, String rank, int kills, int deaths, int ping, long hours) {}
    private record Settings(boolean enabled, String title, List<String> lines, String rankPlaceholder, String clickText, String clickAction, String clickCommand) {}
}
