// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static BukkitScheduler scheduler;
    private static PluginManager pluginManager;
    private static final Collection<Player> players = new CopyOnWriteArrayList<>();

    /** Stand-in server: a fresh scheduler, no listeners, nobody online. */
    public static void reset() {
        scheduler = new BukkitScheduler();
        pluginManager = new PluginManager();
        players.clear();
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static Collection<Player> getOnlinePlayers() {
        return players;
    }

    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }

    private Bukkit() {}
}
