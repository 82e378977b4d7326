/*
 * Handles the blaze-rod wand that steers a player's schematic preview. isWand recognises the wand
 * by its item type and exact display name, and every handler starts with that check. Wand clicks
 * are cancelled and turned into PreviewManager move or rotate calls, which need an existing
 * preview. Drops of the wand are cancelled, and a player who quits goes through
 * PreviewManager.cleanup.
 */
package io.brinolia.plugin.preview;

import io.brinolia.plugin.BrinoLiaPlugin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The preview wand, handed out with every preview: right-click a block to move the preview
 * onto it, left-click to turn it 90 degrees. It can't be dropped; a player who leaves has the
 * preview dropped.
 */
public class PreviewWandListener implements Listener {
    /** Display name baked into the wand item. */
    public static final String WAND_DISPLAY_NAME = "\u00a7b\u00a7lBrinoLia Wand";

    private final BrinoLiaPlugin plugin;

    public PreviewWandListener(BrinoLiaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Build a fresh preview wand item. */
    public static ItemStack createWand() {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD, 1);
        ItemMeta meta = wand.getItemMeta();
        // When getItemMeta gives null, the rod has no name or lore, so isWand won't recognise it.
        if (meta != null) {
            meta.setDisplayName(WAND_DISPLAY_NAME);
            meta.setLore(Arrays.asList(
                    "\u00a77Right-click a block to move the preview onto it.",
                    "\u00a77Left-click to rotate it 90\u00b0."
            ));
            wand.setItemMeta(meta);
        }
        return wand;
    }

    /** Check whether a stack is our preview wand. */
    public static boolean isWand(ItemStack item) {
        // The cheap type check comes first, so any other item is turned away before its meta is
        // read.
        if (item == null || item.getType() != Material.BLAZE_ROD) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return false;
        // The match is exact, colour codes included, so a blaze rod named "BrinoLia Wand" without
        // the §b§l prefix does not count.
        return WAND_DISPLAY_NAME.equals(meta.getDisplayName());
    }

    /**
     * ignoreCancelled = false keeps the wand working even when the event arrives already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        if (!isWand(event.getItem())) return;
        // The event is cancelled before the preview check, so the wand never breaks or uses a
        // block, even when there is no preview.
        event.setCancelled(true);

        Player player = event.getPlayer();
        PreviewManager pm = plugin.getPreviewManager();
        if (!pm.hasPreview(player)) {
            player.sendMessage(plugin.getMessage("no-preview"));
            return;
        }
        switch (event.getAction()) {
            case RIGHT_CLICK_BLOCK:
                // The preview base goes one block above the clicked block, so clicking (10, 64, 5)
                // puts it at (10, 65, 5).
                pm.movePreview(player, event.getClickedBlock().getLocation().add(0, 1, 0));
                player.sendMessage(plugin.getMessage("prefix") + "\u00a7aPreview moved onto that block.");
                break;
            case LEFT_CLICK_AIR:
            case LEFT_CLICK_BLOCK:
                pm.rotatePreview(player);
                // The shown angle is getRotation times 90, so a rotation of 3 reads as 270.
                player.sendMessage(plugin.getMessage("preview-rotated")
                    .replace("%degrees%", String.valueOf(pm.getRotation(player) * 90)));
                break;
            // Right-clicking air and physical actions do nothing, though the event stays
            // cancelled.
            default:
                break;
        }
    }

    // Prevent the wand from being dropped.
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (isWand(event.getItemDrop().getItemStack())) {
            // Cancelling keeps the wand in the player's inventory.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Runs for every quitting player, whether or not they have a preview.
        plugin.getPreviewManager().cleanup(event.getPlayer());
    }
}
