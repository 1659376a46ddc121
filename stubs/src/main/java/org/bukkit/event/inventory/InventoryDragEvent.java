// Stand-in for Bukkit's InventoryDragEvent.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public final class InventoryDragEvent extends InventoryEvent {
    /**
     * Takes only the view, unlike Bukkit's, which also needs the cursor items and dragged slots.
     */
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
