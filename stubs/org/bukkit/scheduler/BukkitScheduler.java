// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/** Async tasks run on other threads; sync and delayed ones on the main thread, one tick each 50 ms. */
public class BukkitScheduler {
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async task");
        t.setDaemon(true);
        return t;
    });
    /** task id -> {runnable, tick it is due} */
    private final Map<Integer, Object[]> tasks = new LinkedHashMap<>();
    private long tick;
    private int nextId = 1;

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        scheduleSyncDelayedTask(plugin, task, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        scheduleSyncDelayedTask(plugin, task, delay);
    }

    public synchronized int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.put(nextId, new Object[]{task, tick + Math.max(1, delay)});
        return nextId++;
    }

    public synchronized void cancelTask(int id) {
        tasks.remove(id);
    }

    /** Stand-in server: one tick of the main thread runs the sync tasks that are due. */
    public void tick() {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Iterator<Object[]> it = tasks.values().iterator(); it.hasNext(); ) {
                Object[] t = it.next();
                if ((Long) t[1] <= tick) {
                    due.add((Runnable) t[0]);
                    it.remove();
                }
            }
        }
        for (Runnable r : due) {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
