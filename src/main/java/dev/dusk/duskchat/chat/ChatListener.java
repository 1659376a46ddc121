/*
 * Takes over public chat: each chat event is cancelled and re-run on the sender's scheduler
 * through the chat pipeline. Denied messages go back to the sender as a message key, staff-mode
 * players are routed to staff chat, and everything else is built into a component from preview
 * capture, sanitising, configured replacements, mention highlighting and a permission-chosen
 * format. The result is broadcast, and then mentioned players are notified. Join and quit register
 * and drop the player in the per-player services and replace the vanilla connection messages with
 * configured ones.
 */
package dev.dusk.duskchat.chat;

import dev.dusk.duskchat.DuskChatPlugin;
import dev.dusk.duskchat.config.ChatConfig;
import dev.dusk.duskchat.format.TextFormatter;
import dev.dusk.duskchat.hook.HookResolver;
import dev.dusk.duskchat.mention.MentionService;
import dev.dusk.duskchat.playerinfo.PlayerInfoService;
import dev.dusk.duskchat.preview.PreviewManager;
import dev.dusk.duskchat.user.UserSettings;
import dev.dusk.duskchat.user.UserStore;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatListener implements Listener {

    private final DuskChatPlugin plugin;
    private final ChatPipeline pipeline;
    private final UserStore users;
    private final TextFormatter formatter;
    private final HookResolver hooks;
    private final MentionService mentions;
    private final PlayerInfoService playerInfo;

    public ChatListener(
        DuskChatPlugin plugin,
        ChatPipeline pipeline,
        UserStore users,
        TextFormatter formatter,
        HookResolver hooks,
        MentionService mentions,
        PlayerInfoService playerInfo
    ) {
        this.plugin = plugin;
        this.pipeline = pipeline;
        this.users = users;
        this.formatter = formatter;
        this.hooks = hooks;
        this.mentions = mentions;
        this.playerInfo = playerInfo;
    }

    /**
     * Runs last and skips events another listener already cancelled; the event is always cancelled
     * so the server never sends its own copy.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void chat(AsyncChatEvent event) {
        Player source = event.getPlayer();
        // Only the plain text survives, so any component styling in the original message is
        // discarded before the pipeline sees it.
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message());
        event.setCancelled(true);
        plugin.scheduler().runPlayer(source, () -> processChat(source, raw));
    }

    private void processChat(Player source, String raw) {
        UserSettings settings = users.get(source.getUniqueId());

        // Staff mode sends every chat line to staff instead of public chat; it still goes through
        // the pipeline, so its checks and rewrites apply, but previews, formats and mentions are
        // skipped.
        if (settings.staffMode()) {
            ChatDecision staff = pipeline.process(source, raw);
            if (staff.allowed()) plugin.sendStaff(source, staff.message());
            else plugin.replyKey(source, staff.reason());
            return;
        }

        ChatDecision decision = pipeline.process(source, raw);
        if (!decision.allowed()) {
            plugin.replyKey(source, decision.reason());
            return;
        }

        // Without a preview token the text is wrapped with an empty map, so the later inject call
        // has nothing to substitute.
        PreviewManager.RenderedMessage preview = plugin.previews().containsToken(decision.message())
            ? plugin.previews().capture(source, decision.message())
            : new PreviewManager.RenderedMessage(decision.message(), Map.of());
        String safe = formatter.sanitizePlayer(source, preview.text());
        // Replacements run on the sanitised text in the map's iteration order, each replacing
        // every literal occurrence, so a later entry sees the output of earlier ones; with ":)"
        // mapped to a smiley, "hi :)" becomes "hi" plus the smiley.
        for (Map.Entry<String, String> replacement : plugin.chatConfig().replacements().entrySet()) {
            safe = safe.replace(replacement.getKey(), replacement.getValue());
        }
        String highlighted = mentions.highlight(safe);
        // Name placeholders are protected before hook placeholders expand the template, and the
        // player's own text is only inserted afterwards as the <message> component, so nothing the
        // player typed is run through placeholder expansion.
        String format = playerInfo.protectNamePlaceholders(resolveFormat(source, plugin.chatConfig()));
        format = hooks.placeholders(source, format);
        Component renderedFormat = formatter.configComponents(format, Map.of(), Map.of("<message>", formatter.legacy(highlighted)));
        Component rendered = plugin.previews().inject(renderedFormat, preview);
        rendered = playerInfo.decorate(rendered, source);
        playerInfo.refresh(source);
        UUID sender = source.getUniqueId();
        plugin.sendPublic(rendered, sender);
        // Mention notifications get the sanitised, replaced text, not the highlighted copy used
        // for display.
        mentions.notifyMentions(sender, source.getName(), safe);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        mentions.add(player);
        users.load(player.getUniqueId());
        playerInfo.refresh(player);
        // The vanilla join message is always suppressed, even when configured connection messages
        // are off.
        event.joinMessage(null);
        ChatConfig c = plugin.chatConfig();
        if (c.connectionMessages()) {
            Component message = formatter.config(
                hooks.placeholders(player, c.joinMessage()),
                Map.of("%player_name%", player.getName())
            );
            // The component is built now on the event thread, and only the broadcast is handed to
            // the global scheduler.
            plugin.scheduler().runGlobal(() -> Bukkit.broadcast(message));
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Every per-player entry is dropped from the mention, player-info, session, pipeline and
        // user caches, so a rejoin starts from a fresh load.
        Player player = event.getPlayer();
        mentions.remove(player);
        playerInfo.remove(player.getUniqueId());
        plugin.removeSession(player.getUniqueId());
        pipeline.remove(player.getUniqueId());
        users.unload(player.getUniqueId());
        event.quitMessage(null);
        ChatConfig c = plugin.chatConfig();
        if (c.connectionMessages()) {
            Component message = formatter.config(
                hooks.placeholders(player, c.quitMessage()),
                Map.of("%player_name%", player.getName())
            );
            plugin.scheduler().runGlobal(() -> Bukkit.broadcast(message));
        }
    }

    /**
     * Returns the first format, in list order, whose permission is empty or held by the player;
     * the fallback to the first entry is reached only when every format needs a permission the
     * player lacks, and an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private String resolveFormat(Player player, ChatConfig config) {
        for (ChatConfig.Format candidate : config.formats()) {
            if (candidate.permission().isEmpty() || player.hasPermission(candidate.permission())) return candidate.template();
        }
        return config.formats().get(0).template();
    }
}
