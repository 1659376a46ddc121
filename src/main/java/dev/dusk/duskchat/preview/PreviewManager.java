/*
 * Lets chat messages embed [item], [inv] and [ec] tags. capture replaces each permitted tag with a
 * random token and builds a component for it, and inject later swaps those tokens into the
 * rendered chat component. The inventory and ender chest tags store a copied snapshot under a
 * random id that expires after a TTL. The label's click command carries that id, and open rebuilds
 * a read-only chest from the snapshot for a viewer. As a listener, the class cancels clicks and
 * drags in any view whose top inventory is held by a PreviewHolder.
 */
package dev.dusk.duskchat.preview;

import dev.dusk.duskchat.DuskChatPlugin;
import dev.dusk.duskchat.platform.PlatformScheduler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class PreviewManager implements Listener {
    /**
     * Case-insensitive, so [ITEM] and [Item] also match. The closing bracket needs no escape
     * outside a character class.
     */
    private static final Pattern ITEM_TOKEN = Pattern.compile("(?i)\\[item]");
    private static final Pattern INVENTORY_TOKEN = Pattern.compile("(?i)\\[inv]");
    private static final Pattern ENDER_TOKEN = Pattern.compile("(?i)\\[ec]");
    private final DuskChatPlugin plugin;
    private final PlatformScheduler scheduler;
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    private volatile Settings settings;

    public PreviewManager(DuskChatPlugin plugin, PlatformScheduler scheduler) { this.plugin = plugin; this.scheduler = scheduler; reload(); }
    /**
     * TTL is held to at least 5 seconds and the cache size to at least 1 entry.
     */
    public void reload() { settings = new Settings(Math.max(5, plugin.getConfig().getInt("previews.ttl-seconds", 60)), Math.max(1, plugin.getConfig().getInt("previews.max-cached", 500)),
            plugin.getConfig().getString("previews.inventory-title", "Inventory of %player_name%"), plugin.getConfig().getString("previews.enderchest-title", "Ender Chest of %player_name%"),
            plugin.getConfig().getString("previews.item-format", "&f[<item> &7x<amount>&f]"), plugin.getConfig().getString("previews.empty-hand", "&7[Empty Hand]"),
            plugin.getConfig().getString("previews.inventory-label", "&#9863E7[Inventory]"), plugin.getConfig().getString("previews.enderchest-label", "&#9863E7[Ender Chest]"),
            plugin.getConfig().getString("previews.inventory-hover", "&7Click to view <player>'s inventory"), plugin.getConfig().getString("previews.enderchest-hover", "&7Click to view <player>'s ender chest")); }
    /**
     * Checks text only, not permissions, so it can report true when capture would replace nothing.
     */
    public boolean containsToken(String text) { return text.toLowerCase(Locale.ROOT).contains("[item]") || text.toLowerCase(Locale.ROOT).contains("[inv]") || text.toLowerCase(Locale.ROOT).contains("[ec]"); }

    public RenderedMessage capture(Player owner, String source) {
        // Each tag type gets one token. Every occurrence of that tag maps to the same token and so
        // to the same component.
        String result = source; Map<String, Component> parts = new LinkedHashMap<>();
        // The held item is cloned at chat time, so later changes to the hand do not alter the
        // hover.
        if (contains(result, "[item]") && owner.hasPermission("duskchat.replacement.item")) { String token = token(); parts.put(token, itemComponent(owner, copy(owner.getInventory().getItemInMainHand()))); result = replace(result, ITEM_TOKEN, token); }
        // The snapshot is stored before the component is built, so the click id exists as soon as
        // the message is sent. <player> in the hover becomes the owner's name.
        if (contains(result, "[inv]") && owner.hasPermission("duskchat.replacement.inventory")) { String token = token(); UUID id = store(owner, owner.getInventory().getContents(), false); parts.put(token, previewComponent(plugin.hooks().placeholders(owner, settings.inventoryLabel()), id, plugin.hooks().placeholders(owner, settings.inventoryHover()).replace("<player>", owner.getName()))); result = replace(result, INVENTORY_TOKEN, token); }
        if (contains(result, "[ec]") && owner.hasPermission("duskchat.replacement.enderchest")) { String token = token(); UUID id = store(owner, owner.getEnderChest().getContents(), true); parts.put(token, previewComponent(plugin.hooks().placeholders(owner, settings.enderLabel()), id, plugin.hooks().placeholders(owner, settings.enderHover()).replace("<player>", owner.getName()))); result = replace(result, ENDER_TOKEN, token); }
        // The returned text holds tokens in place of tags, and the parts map is immutable.
        return new RenderedMessage(result, Map.copyOf(parts));
    }
    /**
     * Applies one literal replacement per token in turn. Tokens are random, so they should not
     * collide with text the player typed.
     */
    public Component inject(Component base, RenderedMessage rendered) { Component result = base; for (Map.Entry<String, Component> entry : rendered.parts().entrySet()) result = result.replaceText(builder -> builder.matchLiteral(entry.getKey()).replacement(entry.getValue())); return result; }

    /**
     * Runs on the viewer's scheduler. An unknown id, or one whose expiry is strictly before now,
     * is removed and the viewer gets the preview.expired message.
     */
    public void open(Player viewer, UUID id) { scheduler.runPlayer(viewer, () -> { Snapshot snapshot = snapshots.get(id); if (snapshot == null || snapshot.expiresAt() < System.currentTimeMillis()) { snapshots.remove(id); plugin.replyKey(viewer, "preview.expired"); return; }
        // The PreviewHolder marks this inventory for the click and drag handlers. The contents are
        // cloned again, so the stored snapshot stays unchanged across views.
        Inventory inventory = Bukkit.createInventory(new PreviewHolder(id), snapshot.size(), plugin.formatter().config(snapshot.title(), Map.of())); inventory.setContents(copy(snapshot.contents())); viewer.openInventory(inventory); }); }

    /**
     * On Folia, a global task hands each player's close to that player's own scheduler; otherwise
     * players are closed directly. The cache is cleared right away in both cases.
     */
    public void closeAll() { if (scheduler.isFolia()) scheduler.runGlobal(() -> Bukkit.getOnlinePlayers().forEach(player -> scheduler.runPlayer(player, () -> closePreview(player)))); else Bukkit.getOnlinePlayers().forEach(this::closePreview); snapshots.clear(); }
    private void closePreview(Player player) { if (player.getOpenInventory().getTopInventory().getHolder() instanceof PreviewHolder) player.closeInventory(); }
    /**
     * The check is on the top inventory, so clicks in the viewer's own bottom inventory are also
     * cancelled while a preview is open.
     */
    @EventHandler public void click(InventoryClickEvent event) { if (event.getView().getTopInventory().getHolder() instanceof PreviewHolder) event.setCancelled(true); }
    @EventHandler public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof PreviewHolder) event.setCancelled(true); }

    /**
     * Expired entries are purged first, so eviction only hits live snapshots when the cache is
     * still full.
     */
    private UUID store(Player owner, ItemStack[] contents, boolean enderChest) { cleanup(); Settings current = settings; int ttl = current.ttl(), maximum = current.maximum();
        // ConcurrentHashMap does not iterate in insertion order, so the evicted entry is arbitrary
        // rather than the oldest. The loop stops once size is below maximum, leaving room for the
        // new entry.
        while (snapshots.size() >= maximum) { Iterator<UUID> ids = snapshots.keySet().iterator(); if (!ids.hasNext()) break; snapshots.remove(ids.next()); }
        UUID id = UUID.randomUUID(); String title = plugin.hooks().placeholders(owner, enderChest ? current.enderTitle() : current.inventoryTitle()).replace("%player_name%", owner.getName());
        // Size rounds the contents length up to a multiple of 9, clamped to 9 through 54. For
        // example, 41 items gives (41+8)/9 = 5 rows, or 45 slots; 27 stays 27; 0 becomes 9. Expiry
        // is now plus ttl times 1000 ms.
        int size = Math.min(54, Math.max(9, ((contents.length + 8) / 9) * 9)); snapshots.put(id, new Snapshot(owner.getUniqueId(), System.currentTimeMillis() + ttl * 1000L, copy(contents), size, title)); return id; }
    private void cleanup() { long now = System.currentTimeMillis(); snapshots.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now); }
    /**
     * A null or air item shows the empty-hand text. Otherwise <amount> is filled as text and
     * <item> as the item's display name component, with a hover showing the item itself.
     */
    private Component itemComponent(Player owner, ItemStack item) { if (item == null || item.getType().isAir()) return plugin.formatter().config(plugin.hooks().placeholders(owner, settings.emptyHand()), Map.of()); return plugin.formatter().configComponents(plugin.hooks().placeholders(owner, settings.itemFormat()), Map.of("<amount>", Integer.toString(item.getAmount())), Map.of("<item>", item.displayName())).hoverEvent(item.asHoverEvent()); }
    private Component previewComponent(String label, UUID id, String hover) { return plugin.formatter().config(label, Map.of()).clickEvent(ClickEvent.runCommand("/duskchatpreview " + id))
            .hoverEvent(HoverEvent.showText(plugin.formatter().config(hover, Map.of()))); }
    /**
     * The UUID's 32 hex digits, wrapped in a fixed prefix and suffix.
     */
    private static String token() { return "__dusk_preview_" + UUID.randomUUID().toString().replace("-", "") + "__"; }
    private static boolean contains(String value, String needle) { return value.toLowerCase(Locale.ROOT).contains(needle); }
    private static String replace(String value, Pattern target, String replacement) { return target.matcher(value).replaceAll(Matcher.quoteReplacement(replacement)); }
    /**
     * Cloning keeps snapshots independent of the live inventory; null slots stay null.
     */
    private static ItemStack copy(ItemStack item) { return item == null ? null : item.clone(); }
    private static ItemStack[] copy(ItemStack[] items) { ItemStack[] result = new ItemStack[items.length]; for (int i = 0; i < items.length; i++) result[i] = copy(items[i]); return result; }
    public record RenderedMessage(String text, Map<String, Component> parts) {}
    /**
     * expiresAt is epoch milliseconds, compared against System.currentTimeMillis().
     */
    private record Snapshot(UUID owner, long expiresAt, ItemStack[] contents, int size, String title) {}
    /**
     * Acts only as a marker that carries the snapshot id; the listeners check for its type.
     */
    private record PreviewHolder(UUID id) implements InventoryHolder { @Override public Inventory getInventory() { return null; } }
    private record Settings(int ttl, int maximum, String inventoryTitle, String enderTitle, String itemFormat, String emptyHand, String inventoryLabel, String enderLabel, String inventoryHover, String enderHover) {}
}
