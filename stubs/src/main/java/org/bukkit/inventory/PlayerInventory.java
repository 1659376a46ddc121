// Stand-in for Bukkit's PlayerInventory: 41 slots, the first held in the main hand.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 41, Component.text("Inventory"));
    }

    public ItemStack getItemInMainHand() {
        return getItem(0);
    }
}
