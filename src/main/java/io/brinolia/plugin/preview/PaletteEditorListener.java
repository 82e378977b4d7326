/*
 * Runs the palette book's two-step editor: using the book opens a source inventory built from the
 * player's preview block counts. Clicking a source item stores its id/data key in pendingSource
 * and opens a target inventory listing BlockCatalog entries. Clicking a target removes that stored
 * key and hands the pair to the preview manager as a substitution. Both inventories are recognised
 * only by their exact titles, and a target click does nothing but close the inventory unless a
 * source click came first.
 */
package io.brinolia.plugin.preview;

import io.brinolia.plugin.BrinoLiaPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Right-click the BrinoLia Palette book to open the palette editor GUI.
 * Two-stage flow:
 *   1. Source GUI lists blocks used in the preview (color, item icon, count)
 *   2. Target GUI lists substitution candidates from {@link BlockCatalog}
 * Selecting a target saves a substitution and re-renders the preview ghost.
 */
public class PaletteEditorListener implements Listener {
    /** Display name baked into the book item. */
    public static final String BOOK_DISPLAY_NAME = "\u00a7a\u00a7lBrinoLia Palette";
    /** Two-stage GUI titles. */
    public static final String GUI_TITLE_SOURCE = "\u00a76Select block to replace";
    /**
     * onClick treats any open inventory with exactly one of these titles, colour codes included,
     * as an editor GUI, so changing a title changes which inventories are intercepted.
     */
    public static final String GUI_TITLE_TARGET = "\u00a7aChoose replacement";

    /**
     * Gives access to the preview manager, which holds counts and substitutions, and acts as the
     * owner of the scheduler task.
     */
    private final BrinoLiaPlugin plugin;
    /** Pending source-block selection per player. Set when picking from the source GUI. */
    private final Map<UUID, Long> pendingSource = new HashMap<>();

    public PaletteEditorListener(BrinoLiaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Build a fresh palette book item. */
    public static ItemStack createBook() {
        ItemStack book = new ItemStack(Material.BOOK, 1);
        ItemMeta meta = book.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(BOOK_DISPLAY_NAME);
            meta.setLore(Arrays.asList(
                    "\u00a77Right-click to open the palette editor.",
                    "\u00a77Swap any block in this build for another."
            ));
            book.setItemMeta(meta);
        }
        return book;
    }

    /** Check whether a stack is our palette book. */
    public static boolean isBook(ItemStack item) {
        // A book counts only if its display name equals BOOK_DISPLAY_NAME exactly, colour codes
        // included, so a renamed book or one with no name is ignored everywhere.
        if (item == null || item.getType() != Material.BOOK) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return false;
        return BOOK_DISPLAY_NAME.equals(meta.getDisplayName());
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (!isBook(item)) return;

        // Both left and right clicks are cancelled so the book's normal use never runs; any other
        // action, such as a physical trigger, returns before the GUI can open.
        switch (event.getAction()) {
            case RIGHT_CLICK_AIR:
            case RIGHT_CLICK_BLOCK:
            case LEFT_CLICK_AIR:
            case LEFT_CLICK_BLOCK:
                event.setCancelled(true);
                break;
            default:
                return;
        }

        // The event is already cancelled here, so the book stays inert even when there is no
        // preview to edit.
        if (!plugin.getPreviewManager().hasPreview(player)) {
            player.sendMessage("\u00a7cNo active preview. Use \u00a7e/ic paste <id> \u00a7cor \u00a7e/ic preview <prompt>\u00a7c first.");
            return;
        }
        openSourceGUI(player);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (top == null) return;

        String title = event.getView().getTitle();
        boolean isSource = GUI_TITLE_SOURCE.equals(title);
        boolean isTarget = GUI_TITLE_TARGET.equals(title);
        if (!isSource && !isTarget) return;

        // Cancelled before the player and slot checks, so no item can be taken, placed or
        // shift-moved while either editor is open, even from the player's own inventory.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        // Raw slots 0 to 53 belong to the 54-slot editor; raw slot 54 and above are the player's
        // inventory, which is ignored.
        if (event.getRawSlot() >= top.getSize()) return; // the player's own inventory

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Only the source GUI's info banner at slot 49 is paper, so this skips the banner.
        if (clicked.getType() == Material.PAPER) return; // informational banner

        // The key is rebuilt from the clicked icon's type id and durability, which toItemStack
        // sets from the entry's data. For example, a red wool icon (35, 14) gives (35 << 8) | 14 =
        // 8974.
        int id = clicked.getTypeId();
        int data = clicked.getDurability();
        long key = BlockCatalog.key(id, data);

        if (isSource) {
            // Shift-click in source GUI = revert to original.
            if (event.isShiftClick()) {
                plugin.getPreviewManager().clearSubstitution(player, key);
                player.sendMessage("\u00a77Reverted: \u00a7f" + BlockCatalog.prettyName(id, data));
                // Re-open GUI on the next tick to show updated state.
                Bukkit.getScheduler().runTaskLater(plugin, () -> openSourceGUI(player), 1L);
                return;
            }
            // Overwrites any earlier pending pick, so only the most recent source click is paired
            // with the next target click.
            pendingSource.put(player.getUniqueId(), key);
            openTargetGUI(player, key);
            return;
        }

        // Target GUI: apply substitution.
        Long src = pendingSource.remove(player.getUniqueId());
        // remove() consumes the pending pick. If there is none, for example because onQuit cleared
        // it, the click only closes the GUI.
        if (src == null) {
            player.closeInventory();
            return;
        }
        // Maps the source key to the target key, replacing any earlier swap for that source; the
        // preview manager then redraws the preview.
        plugin.getPreviewManager().setSubstitution(player, src, key);
        player.closeInventory();
        // The source name is decoded from the stored key, because the clicked item here is the
        // target.
        String fromName = BlockCatalog.prettyName(BlockCatalog.idOf(src), BlockCatalog.dataOf(src));
        String toName = BlockCatalog.prettyName(id, data);
        player.sendMessage("\u00a7aSwapped \u00a7f" + fromName + " \u00a7a\u2192 \u00a7f" + toName);
    }

    // Prevent the book from being dropped.
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (isBook(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the pending pick so a player who rejoins cannot finish a swap started in an
        // earlier session.
        pendingSource.remove(event.getPlayer().getUniqueId());
    }

    // -----------------------------------------------------------------------
    // GUI construction
    // -----------------------------------------------------------------------

    private void openSourceGUI(Player player) {
        // Counts are keyed by BlockCatalog.key(id, data) and are null when the player has no
        // active preview.
        Map<Long, Integer> counts = plugin.getPreviewManager().getBlockCounts(player);
        if (counts == null || counts.isEmpty()) {
            player.sendMessage("\u00a7cThis build has no blocks to swap.");
            return;
        }

        Map<Long, Long> subs = plugin.getPreviewManager().getSubstitutions(player);

        // Sort by frequency descending so most-prevalent blocks come first.
        LinkedHashMap<Long, Integer> sorted = new LinkedHashMap<>();
        // Sorted by count in descending order. The stream sort is stable, so ties keep
        // first-encounter order. At most 45 entries fill slots 0 to 44, leaving the bottom row of
        // slots 45 to 53 for the banner.
        counts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(45) // leave room for the info banner row
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));

        Inventory inv = Bukkit.createInventory(null, 54, GUI_TITLE_SOURCE);
        int slot = 0;
        for (Map.Entry<Long, Integer> e : sorted.entrySet()) {
            if (slot >= 45) break;
            long srcKey = e.getKey();
            int count = e.getValue();
            int id = BlockCatalog.idOf(srcKey);
            int data = BlockCatalog.dataOf(srcKey);
            // The icon's stack size is capped at 64. For example, 300 blocks show a stack of 64,
            // while the lore still says 300.
            ItemStack disp = BlockCatalog.toItemStack(id, data, Math.min(64, count));
            ItemMeta meta = disp.getItemMeta();
            if (meta != null) {
                String name = BlockCatalog.prettyName(id, data);
                // A source with a swap gets the arrow name and revert hint; any other source gets
                // plain "Click to replace" lore.
                Long replacement = subs == null ? null : subs.get(srcKey);
                if (replacement != null) {
                    String repName = BlockCatalog.prettyName(
                            BlockCatalog.idOf(replacement), BlockCatalog.dataOf(replacement));
                    // Replaces the plain name that toItemStack set, so the current swap is visible
                    // on the icon.
                    meta.setDisplayName("\u00a7f" + name + " \u00a77\u2192 \u00a7a" + repName);
                    meta.setLore(Arrays.asList(
                            "\u00a77Used in \u00a7f" + count + " \u00a77blocks",
                            "\u00a7aCurrently swapped to " + repName,
                            "",
                            "\u00a7eClick \u00a77to change replacement",
                            "\u00a7eShift-click \u00a77to revert"
                    ));
                } else {
                    meta.setDisplayName("\u00a7f" + name);
                    meta.setLore(Arrays.asList(
                            "\u00a77Used in \u00a7f" + count + " \u00a77blocks",
                            "",
                            "\u00a7eClick to replace"
                    ));
                }
                disp.setItemMeta(meta);
            }
            inv.setItem(slot++, disp);
        }
        // Bottom banner row: paper info item
        inv.setItem(49, infoItem("\u00a7ePalette Editor", Arrays.asList(
                "\u00a77Click any block to swap it",
                "\u00a77for a new one in the preview.",
                "",
                "\u00a77Shift-click \u00a7eto revert",
                "\u00a77a swapped block."
        )));
        player.openInventory(inv);
    }

    private void openTargetGUI(Player player, long sourceKey) {
        // The target GUI has no banner and fills slots from 0 in catalog order; only the first 54
        // catalog entries get a slot.
        Inventory inv = Bukkit.createInventory(null, 54, GUI_TITLE_TARGET);
        List<BlockCatalog.Entry> entries = BlockCatalog.entries();
        int slot = 0;
        for (BlockCatalog.Entry e : entries) {
            if (slot >= 54) break;
            // The icon is built with the catalog's own id and data, so clicking it yields exactly
            // that entry's key.
            ItemStack disp = BlockCatalog.toItemStack(e.id, e.data, 1);
            ItemMeta meta = disp.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("\u00a7f" + e.displayName);
                meta.setLore(Arrays.asList("\u00a7eClick to use as replacement"));
                disp.setItemMeta(meta);
            }
            inv.setItem(slot++, disp);
        }
        String srcName = BlockCatalog.prettyName(
                BlockCatalog.idOf(sourceKey), BlockCatalog.dataOf(sourceKey));
        // The chat line names the pending source, because the target inventory title does not.
        player.sendMessage("\u00a77Choose a replacement for \u00a7f" + srcName);
        player.openInventory(inv);
    }

    /**
     * Paper is the marker onClick skips, so the banner can never be picked as a block.
     */
    private ItemStack infoItem(String name, List<String> lore) {
        ItemStack info = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            info.setItemMeta(meta);
        }
        return info;
    }
}
