// Stand-in for Bukkit's ItemStack: a type and an amount, shown by name and hovered as the item.
package org.bukkit.inventory;

import java.util.Locale;
import java.util.function.UnaryOperator;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.event.HoverEventSource;

import org.bukkit.Material;

public final class ItemStack implements HoverEventSource<HoverEvent.ShowItem> {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    /**
     * Gives plain text from the enum name, DIAMOND_SWORD as "Diamond sword", where Paper gives the
     * bracketed, hoverable translated name.
     */
    public Component displayName() {
        String name = type.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return Component.text(Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    @Override
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent(UnaryOperator<HoverEvent.ShowItem> op) {
        return HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(Key.key(type.name().toLowerCase(Locale.ROOT)), amount)));
    }
}
