// Stand-in for Paper's Player: an online player of the stand-in server, which prints what the player receives.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final Set<String> granted;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(null, 27, Component.text("Ender Chest"));
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Location location = new Location();
    private InventoryView view = new InventoryView(inventory);
    private int ping;

    public Player(Server server, String name, boolean op, Set<String> granted) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.granted = Set.copyOf(granted);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPermission(String permission) {
        return !granted.contains("-" + permission) && (granted.contains(permission) || server.permissionDefault(permission, op));
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(id) == this;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    /**
     * Prints the text as MiniMessage to the server output after the player's name instead of
     * delivering it.
     */
    public void sendMessage(Component message) {
        server.print(name + " <- " + MiniMessage.miniMessage().serialize(message));
    }

    public void sendActionBar(Component message) {
        server.print(name + " <-actionbar " + MiniMessage.miniMessage().serialize(message));
    }

    /**
     * Hands back the same Location object on every call, where Bukkit returns a fresh copy.
     */
    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.name(), volume, pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print(name + " sound " + sound + " " + volume + " " + pitch);
    }

    /**
     * A statistic never set reads 0, and statistics that need a material or entity don't throw as
     * Bukkit's do.
     */
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    /**
     * Fires no InventoryOpenEvent, unlike Bukkit; it swaps the view and prints the title and each
     * filled slot as slot, type and amount.
     */
    public void openInventory(Inventory opened) {
        view = new InventoryView(opened);
        StringBuilder line = new StringBuilder(name + " opens \"" + PlainTextComponentSerializer.plainText().serialize(opened.title()) + "\"");
        ItemStack[] contents = opened.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null && !contents[slot].getType().isAir()) line.append(' ').append(slot).append(':').append(contents[slot].getType()).append('x').append(contents[slot].getAmount());
        }
        server.print(line.toString());
    }

    /**
     * Fires no InventoryCloseEvent, unlike Bukkit.
     */
    public void closeInventory() {
        view = new InventoryView(inventory);
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler(server, this);
    }
}
