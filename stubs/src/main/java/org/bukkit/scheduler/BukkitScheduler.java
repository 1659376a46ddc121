// Stand-in for Bukkit's scheduler: every task runs on the stand-in server's main loop.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Server server;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public void runTask(Plugin plugin, Runnable task) {
        server.schedule(0L, task);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        server.schedule(0L, task);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        server.schedule(delay, task);
    }
}
