// Stand-in for Folia's EntityScheduler: a player's task runs on the main loop while the player is online, else its
// retired callback runs.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class EntityScheduler {
    private final Server server;
    private final Player player;

    public EntityScheduler(Server server, Player player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Unlike Folia, this stub ignores the plugin.
     */
    public boolean execute(Plugin plugin, Runnable task, Runnable retired, long delay) {
        if (!player.isOnline()) return false;
        server.schedule(delay, () -> {
            if (player.isOnline()) task.run();
            else if (retired != null) retired.run();
        });
        return true;
    }
}
