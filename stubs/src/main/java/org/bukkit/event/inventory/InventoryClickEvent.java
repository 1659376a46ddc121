// Stand-in for Bukkit's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public final class InventoryClickEvent extends InventoryEvent {
    /**
     * Takes only the view, unlike Bukkit's, which also needs the slot and click details.
     */
    public InventoryClickEvent(InventoryView view) {
        super(view);
    }
}
