// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player whose chat lines are printed, colour codes taken out. */
public class Player implements CommandSender {
    private final UUID uuid;
    private final PrintStream out;
    private final Inventory inventory = new Inventory(36, "Inventory");
    /** position -> id << 8 | data that this player is shown instead of the world's block */
    private final Map<Long, Integer> shown = new HashMap<>();
    private Location location;
    private InventoryView openInventory;

    public Player(UUID uuid, Location location, PrintStream out) {
        this.uuid = uuid;
        this.location = location;
        this.out = out;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location to) {
        location = to.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing here, unlike Bukkit, which resends the inventory to the client.
     */
    public void updateInventory() {
    }

    public void sendBlockChange(Location loc, Material material, byte data) {
        long pos = World.pos(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        int block = material.getId() << 8 | (data & 0xFF);
        if (loc.getWorld().get(pos) == block) shown.remove(pos);
        else shown.put(pos, block);
    }

    public void openInventory(Inventory inv) {
        openInventory = new InventoryView(inv, inventory);
        out.println(inv.getTitle().replaceAll("\u00a7.", ""));
        inv.print(out);
    }

    public void closeInventory() {
        openInventory = null;
    }

    /**
     * Null when nothing is open, unlike Bukkit, which then gives the player's own inventory view.
     */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /** Stand-in server: the world's block at pos became block; a preview block it matches is no longer tracked. */
    public void forget(long pos, int block) {
        shown.remove(pos, block);
    }

    /** Stand-in server: at how many positions what this player is shown differs from the world. */
    public int differences() {
        int n = 0;
        for (Map.Entry<Long, Integer> e : shown.entrySet()) {
            if (getWorld().get(e.getKey()) != e.getValue()) n++;
        }
        return n;
    }
}
