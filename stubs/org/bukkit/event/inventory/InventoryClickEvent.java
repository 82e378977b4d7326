// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Player who;
    private final int slot;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, Player who, int slot, boolean shift) {
        this.view = view;
        this.who = who;
        this.slot = slot;
        this.shift = shift;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Returns a Player here. Bukkit's version returns a HumanEntity, which a handler must cast.
     */
    public Player getWhoClicked() {
        return who;
    }

    public ItemStack getCurrentItem() {
        return view.getItem(slot);
    }

    public int getRawSlot() {
        return slot;
    }

    public boolean isShiftClick() {
        return shift;
    }
}
