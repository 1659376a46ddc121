/*
 * Handles the plugin's chat commands by dispatching on the lowercased command name. Each handler
 * checks for a player sender where needed, reads or flips that player's settings from the user
 * store and saves them. It then replies through message keys, with states shown as localized
 * words. Private messages, staff chat, muting, sounds and clearing go through the plugin, and tab
 * completion offers online player names or admin subcommands.
 */
package dev.dusk.duskchat.command;

import dev.dusk.duskchat.DuskChatPlugin;
import dev.dusk.duskchat.user.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DuskChatCommands implements CommandExecutor, TabCompleter {

    private final DuskChatPlugin plugin;

    public DuskChatCommands(DuskChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "duskchat" -> admin(sender, args);
            case "duskchatpreview" -> preview(sender, args);
            case "msg" -> message(sender, args);
            case "reply" -> reply(sender, args);
            case "ignore" -> ignore(sender, args);
            case "msgtoggle" -> toggle(sender, Toggle.MESSAGES);
            case "chattoggle" -> toggle(sender, Toggle.CHAT);
            case "spy" -> toggle(sender, Toggle.SPY);
            case "staffchat" -> staff(sender, args);
            case "chatmute" -> mute(sender);
            case "chatclear" -> clear(sender);
            default -> false;
        };
    }

    private boolean admin(CommandSender sender, String[] args) {
        if (args.length == 0) {
            plugin.replyKey(sender, "commands.admin-usage");
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reload();
                plugin.replyKey(sender, "commands.reloaded");
            }
            case "validate" -> {
                int warnings = plugin.validateConfiguration();
                plugin.replyKey(sender, "commands.validated", Map.of("<warnings>", Integer.toString(warnings)));
            }
            // Builds a raw text line showing the version, the number of cached users and the
            // pipeline's global mute state.
            case "info" -> plugin.reply(sender, "DuskChat " + plugin.getPluginMeta().getVersion()
                + " | users=" + plugin.users().cachedUsers() + " | muted=" + plugin.pipeline().muted());
            default -> plugin.replyKey(sender, "commands.unknown");
        }
        return true;
    }

    private boolean preview(CommandSender sender, String[] args) {
        // Silently does nothing for console senders, a wrong argument count, or an argument that
        // is not a UUID, since UUID.fromString throws IllegalArgumentException, which is
        // swallowed.
        if (!(sender instanceof Player player) || args.length != 1) return true;
        try {
            plugin.previews().open(player, UUID.fromString(args[0]));
        } catch (IllegalArgumentException ignored) {
        }
        return true;
    }

    private boolean message(CommandSender sender, String[] args) {
        Player from = player(sender);
        if (from == null) return true;
        if (args.length < 2) {
            plugin.replyKey(from, "commands.msg-usage");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.replyKey(from, "commands.offline");
            return true;
        }
        // The first argument is the exact target name and the rest is rejoined with single spaces:
        // "/msg Steve hi there" sends "hi there" to Steve.
        plugin.privateMessage(from, target, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        return true;
    }

    private boolean reply(CommandSender sender, String[] args) {
        Player from = player(sender);
        if (from == null) return true;
        if (args.length == 0) {
            plugin.replyKey(from, "commands.reply-usage");
            return true;
        }
        // Unlike /msg, every argument is message text; the target comes from the stored reply
        // partner and must still be online.
        UUID targetId = plugin.replyTarget(from.getUniqueId());
        Player target = targetId == null ? null : Bukkit.getPlayer(targetId);
        if (target == null) {
            plugin.replyKey(from, "commands.no-reply");
            return true;
        }
        plugin.privateMessage(from, target, String.join(" ", args));
        return true;
    }

    private boolean ignore(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) return true;
        if (args.length == 0) {
            plugin.replyKey(player, "commands.ignore-usage");
            return true;
        }
        UserSettings settings = plugin.users().get(player.getUniqueId());
        if (args[0].equalsIgnoreCase("list")) {
            plugin.replyKey(player, "commands.ignored-count", Map.of("<count>", Integer.toString(settings.ignored().size())));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.replyKey(player, "commands.offline");
            return true;
        }
        // Acts as a toggle: Set.add returns false when the target is already ignored, and in that
        // case the target is removed instead.
        if (settings.ignored().add(target.getUniqueId())) {
            plugin.replyKey(player, "commands.ignore-enabled", Map.of("<player>", target.getName()));
        } else {
            settings.ignored().remove(target.getUniqueId());
            plugin.replyKey(player, "commands.ignore-disabled", Map.of("<player>", target.getName()));
        }
        // Both branches, add and remove, are persisted; the list subcommand returns before this
        // line and saves nothing.
        plugin.users().save(player.getUniqueId());
        return true;
    }

    /**
     * Flips one boolean setting, saves it and replies with the new state's localized word; only
     * the message and spy toggles play a sound.
     */
    private boolean toggle(CommandSender sender, Toggle toggle) {
        Player player = player(sender);
        if (player == null) return true;
        UserSettings settings = plugin.users().get(player.getUniqueId());
        String state;
        String key;
        switch (toggle) {
            case MESSAGES -> {
                settings.messagesEnabled(!settings.messagesEnabled());
                state = word(settings.messagesEnabled() ? "enabled" : "disabled");
                key = "commands.messages-toggle";
                plugin.playCommandSound(player, "msgtoggle");
            }
            case CHAT -> {
                settings.publicChatEnabled(!settings.publicChatEnabled());
                state = word(settings.publicChatEnabled() ? "visible" : "hidden");
                key = "commands.chat-toggle";
            }
            case SPY -> {
                settings.spyEnabled(!settings.spyEnabled());
                state = word(settings.spyEnabled() ? "enabled" : "disabled");
                key = "commands.spy-toggle";
                plugin.playCommandSound(player, "spy");
            }
            default -> throw new IllegalStateException();
        }
        plugin.users().save(player.getUniqueId());
        plugin.replyKey(player, key, Map.of("<state>", state));
        return true;
    }

    private boolean staff(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) return true;
        // With text, sends a single staff message without changing the mode; without text, it
        // toggles staff mode, which makes ChatListener send all of this player's chat to staff.
        if (args.length > 0) {
            plugin.sendStaff(player, String.join(" ", args));
            return true;
        }
        UserSettings settings = plugin.users().get(player.getUniqueId());
        settings.staffMode(!settings.staffMode());
        plugin.users().save(player.getUniqueId());
        plugin.playCommandSound(player, "staffchat");
        plugin.replyKey(player, "commands.staff-toggle", Map.of("<state>", word(settings.staffMode() ? "enabled" : "disabled")));
        return true;
    }

    private boolean mute(CommandSender sender) {
        // toggleMuted returns the new state, which picks the word shown to the sender.
        boolean muted = plugin.pipeline().toggleMuted();
        plugin.replyKey(sender, "commands.mute-toggle", Map.of("<state>", word(muted ? "muted" : "unmuted")));
        return true;
    }

    private boolean clear(CommandSender sender) {
        // Clears by pushing blank lines: with clearLines of 100, each non-exempt player gets one
        // message made of 100 newlines.
        int lines = plugin.chatConfig().clearLines();
        // The online list is read on the global scheduler, and each send then runs on that
        // player's own scheduler.
        plugin.scheduler().runGlobal(() -> Bukkit.getOnlinePlayers().forEach(online ->
            plugin.scheduler().runPlayer(online, () -> {
                if (!online.hasPermission("duskchat.chatclear.exempt")) {
                    online.sendMessage(Component.text("\n".repeat(lines)));
                }
            })
        ));
        if (sender instanceof Player player) plugin.playCommandSound(player, "chatclear");
        plugin.replyKey(sender, "commands.cleared");
        return true;
    }

    private Player player(CommandSender sender) {
        if (sender instanceof Player player) return player;
        plugin.replyKey(sender, "commands.player-only");
        return null;
    }

    private String word(String state) {
        // Looks up a localized state word under the "states." prefix, e.g. "enabled" reads
        // "states.enabled".
        return plugin.messages().get("states." + state);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes the first argument of msg and ignore with online names matched
        // case-insensitively by prefix: "st" matches "Steve".
        if (args.length == 1 && Set.of("msg", "ignore").contains(command.getName())) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) result.add(player.getName());
            }
            return result;
        }
        if (command.getName().equals("duskchat") && args.length == 1) return List.of("reload", "validate", "info");
        return List.of();
    }

    private enum Toggle {
        MESSAGES,
        CHAT,
        SPY
    }
}
