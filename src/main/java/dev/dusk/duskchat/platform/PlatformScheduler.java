/*
 * Scheduling abstraction for running tasks globally, asynchronously, per player or after a delay.
 */
package dev.dusk.duskchat.platform;

import org.bukkit.entity.Player;

public interface PlatformScheduler{
    boolean isFolia();
    void runGlobal(Runnable task);
    void runAsync(Runnable task);
    void runPlayer(Player player,Runnable task);
    void runLater(long ticks,Runnable task);
}
