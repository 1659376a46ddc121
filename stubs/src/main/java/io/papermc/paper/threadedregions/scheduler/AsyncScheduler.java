// Stand-in for Folia's AsyncScheduler: tasks run on the stand-in server's main loop.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    public void runNow(Plugin plugin, Consumer<Object> task) {
        server.schedule(0L, () -> task.accept(null));
    }
}
