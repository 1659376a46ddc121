// Stand-in for Bukkit's InventoryView: what a player has open.
package org.bukkit.inventory;

public final class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
