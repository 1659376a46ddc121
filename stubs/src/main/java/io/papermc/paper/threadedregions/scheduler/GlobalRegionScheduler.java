// Stand-in for Folia's GlobalRegionScheduler: tasks run on the stand-in server's main loop.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {
    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, Runnable task) {
        server.schedule(0L, task);
    }

    public void runDelayed(Plugin plugin, Consumer<Object> task, long delay) {
        server.schedule(delay, () -> task.accept(null));
    }
}
