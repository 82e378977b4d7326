// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item on the ground. */
public class Item {
    private final ItemStack stack;

    /**
     * Built from a stack here; Bukkit's Item is an interface.
     */
    public Item(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
