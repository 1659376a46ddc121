// Stand-in for Paper's AsyncChatEvent: a chat line a player typed; left uncancelled, the server shows it to everyone.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent {
    /**
     * Fixed here; Paper lets listeners replace it.
     */
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }
}
