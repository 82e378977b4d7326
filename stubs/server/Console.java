// Stand-in for the Minecraft server: one short console that loads the plug-in from its plugin.yml, lets one
// player join an empty world, and turns each line of standard input into what that player does.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Console {
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final JavaPlugin plugin;
    private final World world = new World();
    private final World nether = new World();
    private final Player player;

    /** Reads plugin.yml from loader, enables its main class with dataFolder, and lets the player join at (0, 64, 0). */
    @SuppressWarnings("unchecked")
    public Console(ClassLoader loader, File dataFolder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.reset();
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) yml.get("commands");
        for (Map.Entry<String, Map<String, Object>> c : cmds.entrySet()) {
            Object aliases = c.getValue().get("aliases");
            commands.put(c.getKey(), new PluginCommand(c.getKey(), (String) c.getValue().get("usage"),
                aliases == null ? Collections.<String>emptyList() : (List<String>) aliases));
        }
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) yml.get("name"), dataFolder, commands);
        plugin.onEnable();
        out.println(yml.get("name") + " " + yml.get("version") + " enabled");
        player = new Player(UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7"), new Location(world, 0, 64, 0), out);
        Bukkit.getOnlinePlayers().add(player);
        out.println("Alex joined the game");
    }

    /** Runs one line; false once the player has left. */
    public boolean handle(String line) throws Exception {
        String[] w = line.trim().split(" +");
        if (line.startsWith("/")) {
            command(line.substring(1), false);
            return true;
        }
        switch (w[0]) {
            case "tab":
                command(line.substring(5), true);
                break;
            case "right":
            case "left":
                boolean onBlock = w.length >= 5;
                // A left click always arrives as LEFT_CLICK_AIR here, even when block coordinates
                // are given and the block is passed on, whereas a real server reports
                // LEFT_CLICK_BLOCK when a block is clicked.
                Action action = w[0].equals("right")
                    ? (onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR) : Action.LEFT_CLICK_AIR;
                Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player, action, slot(w[1]),
                    onBlock ? world.getBlockAt(num(w[2]), num(w[3]), num(w[4])) : null));
                break;
            case "click":
            case "shift":
                if (player.getOpenInventory() == null) {
                    out.println("No inventory is open");
                } else {
                    Bukkit.getPluginManager().callEvent(
                        new InventoryClickEvent(player.getOpenInventory(), player, num(w[1]), w[0].equals("shift")));
                }
                break;
            case "drop":
                ItemStack item = slot(w[1]);
                if (item == null) {
                    out.println("Slot " + w[1] + " is empty");
                    break;
                }
                PlayerDropItemEvent drop = new PlayerDropItemEvent(player, new Item(item));
                Bukkit.getPluginManager().callEvent(drop);
                // The slot is emptied only after the event comes back uncancelled; a real server
                // takes the item out first and puts it back on cancel, so a handler that reads the
                // inventory during the event still finds the item here.
                if (!drop.isCancelled()) player.getInventory().setItem(num(w[1]), null);
                out.println(drop.isCancelled() ? "Kept in the inventory" : "Dropped");
                break;
            case "tp":
                player.teleport(new Location(w.length > 4 ? nether : world, num(w[1]), num(w[2]), num(w[3])));
                break;
            case "inv":
                out.println("Inventory:");
                player.getInventory().print(out);
                break;
            case "world":
                out.println("World: " + world.count() + " blocks; shown differently to Alex at " + player.differences());
                break;
            case "wait":
                run((long) (Double.parseDouble(w[1]) * 1000));
                break;
            case "quit":
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                Bukkit.getOnlinePlayers().remove(player);
                plugin.onDisable();
                out.println("Alex left the game; server stopped");
                return false;
            default:
                out.println("Unknown line: " + line);
        }
        return true;
    }

    private void command(String text, boolean tab) {
        String[] parts = text.split(" ", tab ? -1 : 0);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (PluginCommand c : commands.values()) {
            if (!c.matches(parts[0])) continue;
            if (tab) {
                // Only a tab completer set on the command answers here; a real server falls back
                // to an executor that is a TabCompleter, and otherwise to online player names.
                out.println(String.join(" ", c.getTabCompleter().onTabComplete(player, c, parts[0], args)));
            } else if (!c.getExecutor().onCommand(player, c, parts[0], args)) {
                out.println(c.getUsage());
            }
            return;
        }
        out.println("Unknown command");
    }

    private ItemStack slot(String slot) {
        return player.getInventory().getItem(num(slot));
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    /** The server runs on for millis: a tick of sync tasks each 50 ms. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Bukkit.getScheduler().tick();
        }
    }

    /** java server.Console &lt;plugin jar&gt; &lt;data folder&gt; */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        Console console = new Console(loader, new File(args[1]), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) {
                    lines.add(l);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                Bukkit.getScheduler().tick();
                continue;
            }
            try {
                if (!line.trim().isEmpty() && !console.handle(line)) return;
            } catch (Exception e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
    }
}
