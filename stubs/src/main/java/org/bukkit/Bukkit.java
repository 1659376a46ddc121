// Stand-in for Bukkit's static facade, answering for the running stand-in server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private Bukkit() {
    }

    /**
     * Gives a fixed "1.21.4" in this stub, unlike Paper, which reports the running server's
     * Minecraft version.
     */
    public static String getMinecraftVersion() {
        return "1.21.4";
    }

    public static Collection<Player> getOnlinePlayers() {
        return Server.current.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static void broadcast(Component message) {
        Server.current.broadcast(message);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public static PluginManager getPluginManager() {
        return Server.current.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return Server.current.services;
    }

    public static BukkitScheduler getScheduler() {
        if (Server.current.folia) throw new UnsupportedOperationException("Folia has no BukkitScheduler; use the region, entity or async schedulers.");
        return new BukkitScheduler(Server.current);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler(Server.current);
    }

    public static AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler(Server.current);
    }
}
