// Stand-in for Bukkit's Inventory: a titled row of slots with an optional holder.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    /**
     * Stores the given object itself, where Bukkit stores a copy of the item.
     */
    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        if (items.length > contents.length) throw new IllegalArgumentException("Too many items for an inventory of " + contents.length);
        java.util.Arrays.fill(contents, null);
        System.arraycopy(items, 0, contents, 0, items.length);
    }
}
