package io.brinolia.plugin.preview;

import io.brinolia.plugin.BrinoLiaPlugin;
import io.brinolia.plugin.SchematicPaster;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages preview state per player. Each player can have one active preview at a time.
 * Preview blocks are sent per-player via sendBlockChange — never placed in the world.
 */
public class PreviewManager {
    private final BrinoLiaPlugin plugin;

    /** player UUID -> preview state */
    private final Map<UUID, PreviewState> previews = new HashMap<>();

    public PreviewManager(BrinoLiaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * State for one player's preview. originalBlocks maps each previewed position to {typeId,
     * data} of the real block, and is refilled on every render.
     */
    private static class PreviewState {
        SchematicPaster paster;
        Location baseLocation;       // the "anchor" block location
        int rotation;
        Map<Location, int[]> originalBlocks; // preserve original blocks for restore
        Map<Long, Long> substitutions;       // source block key -> target block key
        int timeoutTaskId;

        PreviewState() {
            this.originalBlocks = new LinkedHashMap<>();
            this.substitutions = new LinkedHashMap<>();
            // -1 means no timeout task is scheduled.
            this.timeoutTaskId = -1;
        }
    }

    /**
     * Show a preview for the given player. Sends fake block changes and gives wand.
     */
    public void showPreview(Player player, SchematicPaster paster, Location baseLocation) {
        // Clear any existing preview
        clearPreview(player);

        PreviewState state = new PreviewState();
        state.paster = paster;
        state.baseLocation = baseLocation.clone();
        state.rotation = 0;

        // Send preview blocks
        renderPreview(player, state);

        // Store state
        previews.put(player.getUniqueId(), state);
        // Started after the state is stored; the task acts only while the player still has a
        // preview.
        startTimeout(player, state);

        // Give wand
        giveWand(player);

        // Give palette editor book
        giveBook(player);
    }

    /**
     * Clear preview — restore original blocks for this player, remove wand.
     */
    public void clearPreview(Player player) {
        // Removed first, so a second call, or the timeout task firing later, finds nothing to do.
        PreviewState state = previews.remove(player.getUniqueId());
        if (state == null) return;

        cancelTimeout(state);
        restoreBlocks(player, state);
        removeWand(player);
        removeBook(player);
    }

    /**
     * Rotate the preview 90 degrees — restore old blocks, re-render.
     */
    public void rotatePreview(Player player) {
        PreviewState state = previews.get(player.getUniqueId());
        if (state == null) return;

        // Restore originals first
        restoreBlocks(player, state);

        // Rotate
        state.rotation = (state.rotation + 1) % 4;
        // Cleared only after restoreBlocks has read it, so the next render records only the new
        // footprint.
        state.originalBlocks.clear();

        // Re-render
        renderPreview(player, state);
    }

    /**
     * Move the preview to a new base location.
     *
     * This restores original blocks at the previous location before
     * moving. This means if the user did NOT confirm the new position and
     * instead cancels, the world at the previous location is clean —
     * no preview blocks were ever placed there.
     */
    public void movePreview(Player player, Location newLocation) {
        PreviewState state = previews.get(player.getUniqueId());
        if (state == null) return;

        // Restore originals at old location
        restoreBlocks(player, state);

        // Move to new location
        state.baseLocation = newLocation.clone();
        // Same restore-then-clear order as rotatePreview; the new base location is copied so later
        // changes to the caller's Location do not move the preview.
        state.originalBlocks.clear();

        // Re-render at new location
        renderPreview(player, state);
    }

    /**
     * Confirm the preview — permanently place blocks, remove wand, cancel timeout.
     * @return number of blocks placed, or -1 if no active preview
     */
    public int confirmPreview(Player player) {
        // Removed before pasting, so the timeout and a repeated confirm both see no preview. No
        // restore is sent because the paste places real blocks at the same positions.
        PreviewState state = previews.remove(player.getUniqueId());
        if (state == null) return -1;

        cancelTimeout(state);

        // Remove wand
        removeWand(player);

        // Remove palette-editor book
        removeBook(player);

        // Place blocks permanently using the rotation stored in state
        return state.paster.pasteWithRotation(state.baseLocation, state.rotation, state.substitutions);
    }

    /** Check if a player has an active preview. */
    public boolean hasPreview(Player player) {
        return previews.containsKey(player.getUniqueId());
    }

    /** Get the paster for a player's active preview. */
    public SchematicPaster getPreviewPaster(Player player) {
        PreviewState state = previews.get(player.getUniqueId());
        return state != null ? state.paster : null;
    }

    /** Get the current rotation for a player's active preview. */
    public int getRotation(Player player) {
        PreviewState state = previews.get(player.getUniqueId());
        return state != null ? state.rotation : 0;
    }

    /**
     * Get the block-id+data histogram for the player's currently-previewed
     * schematic. Data values are merged from the parallel blockData array.
     * Returns null if the player has no active preview.
     *
     * @return map of BlockCatalog.key(id, data) -> count, in the order of first encounter
     */
    public Map<Long, Integer> getBlockCounts(Player player) {
        PreviewState state = previews.get(player.getUniqueId());
        if (state == null) return null;
        Map<Long, Integer> counts = new LinkedHashMap<>();
        byte[] ids = state.paster.getBlockIds();
        byte[] data = state.paster.getBlockData();
        for (int i = 0; i < ids.length; i++) {
            // Masked so ids 128..255 are not negative; air (0) is not counted.
            int id = ids[i] & 0xFF;
            if (id == 0) continue; // skip air
            // data[i] may be a negative byte, and key() masks it the same way the renderer does.
            long key = BlockCatalog.key(id, data[i]);
            counts.merge(key, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Get the active substitution map for a player, or an empty map if none
     * are set. The returned map is read-only by convention — callers must not
     * mutate it (use setSubstitution / clearSubstitution instead).
     */
    public Map<Long, Long> getSubstitutions(Player player) {
        PreviewState state = previews.get(player.getUniqueId());
        // Returns the live map, so setSubstitution and clearSubstitution show through it. With no
        // preview the empty map is immutable.
        return state == null ? Collections.emptyMap() : state.substitutions;
    }

    /**
     * Set a substitution: any block matching the source palette entry will be
     * rendered/pasted as the target palette entry. For previews this re-paints
     * the blocks immediately; for paste it takes effect on confirmPreview.
     * No-op if there is no active preview.
     */
    public void setSubstitution(Player player, long sourceKey, long targetKey) {
        PreviewState state = previews.get(player.getUniqueId());
        if (state == null) return;
        state.substitutions.put(sourceKey, targetKey);
        rerenderPreview(player, state);
    }

    public void clearSubstitution(Player player, long sourceKey) {
        PreviewState state = previews.get(player.getUniqueId());
        if (state == null) return;
        // Re-renders only when a swap was actually removed.
        if (state.substitutions.remove(sourceKey) != null) {
            rerenderPreview(player, state);
        }
    }

    private void rerenderPreview(Player player, PreviewState state) {
        // Real blocks are sent back before the positions are forgotten, then every block is
        // re-sent with the current substitutions.
        restoreBlocks(player, state);
        state.originalBlocks.clear();
        renderPreview(player, state);
    }

    /**
     * Drop a player's preview state without restoring the previewed blocks;
     * removes the wand and book.
     */
    public void cleanup(Player player) {
        // Unlike clearPreview, no original blocks are sent back to the player.
        PreviewState state = previews.remove(player.getUniqueId());
        if (state != null) {
            cancelTimeout(state);
            removeWand(player);
            removeBook(player);
        }
    }

    // ---- Internal methods ----

    private void giveWand(Player player) {
        ItemStack wand = PreviewWandListener.createWand();
        // addItem returns what did not fit, and that leftover is ignored, so a player with a full
        // inventory gets no wand.
        player.getInventory().addItem(wand);
        player.updateInventory();
    }

    private void removeWand(Player player) {
        // An offline player has no client to update.
        if (!player.isOnline()) return;
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (PreviewWandListener.isWand(item)) {
                player.getInventory().setItem(i, null);
            }
        }
        player.updateInventory();
    }

    private void giveBook(Player player) {
        ItemStack book = PaletteEditorListener.createBook();
        player.getInventory().addItem(book);
        player.updateInventory();
    }

    private void removeBook(Player player) {
        if (!player.isOnline()) return;
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (PaletteEditorListener.isBook(item)) {
                player.getInventory().setItem(i, null);
            }
        }
        player.updateInventory();
    }

    private void renderPreview(Player player, PreviewState state) {
        SchematicPaster paster = state.paster;
        Location base = state.baseLocation;
        World world = base.getWorld();
        int rotation = state.rotation;

        byte[] blockIds = paster.getBlockIds();
        byte[] blockData = paster.getBlockData();
        int w = paster.getWidth();
        int h = paster.getHeight();
        int l = paster.getLength();

        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    // The arrays are laid out with y outermost, then z, then x. Example: w=4, l=3,
                    // x=1, y=2, z=1 gives (2*3+1)*4+1 = 29.
                    int index = (y * l + z) * w + x;
                    int id = blockIds[index] & 0xFF;
                    byte data = blockData[index];

                    if (id == 0) continue; // air — skip

                    // Apply substitution if the player has one for this source
                    // palette entry. The substitution map is keyed by
                    // BlockCatalog.key(id, data) so color-specific swaps work.
                    long srcKey = BlockCatalog.key(id, data);
                    // Looked up by the schematic's own id and data, so substitutions never chain:
                    // A to B and B to C still shows A as B.
                    Long subKey = state.substitutions.get(srcKey);
                    if (subKey != null) {
                        id = BlockCatalog.idOf(subKey);
                        data = (byte) BlockCatalog.dataOf(subKey);
                    }

                    // Rotation turns only x and z in quarter turns; height is unaffected.
                    int[] rot = SchematicPaster.applyRotation(x, z, w, l, rotation);

                    int wx = base.getBlockX() + rot[0];
                    int wy = base.getBlockY() + y;
                    int wz = base.getBlockZ() + rot[1];

                    Location loc = new Location(world, wx, wy, wz);

                    // Store original block for restoration
                    Block origBlock = world.getBlockAt(wx, wy, wz);
                    // Reads the real world block before the fake one is sent, so restore can send
                    // it back later.
                    state.originalBlocks.put(loc, new int[]{origBlock.getTypeId(), origBlock.getData()});

                    // Send fake block change to this player
                    Material mat = Material.getMaterial(id);
                    // Ids with no Material are not sent, but their original block is still
                    // recorded.
                    if (mat != null) {
                        player.sendBlockChange(loc, mat, data);
                    }
                }
            }
        }
    }

    private void restoreBlocks(Player player, PreviewState state) {
        // Nothing is sent to an offline player, even though the state still holds the positions.
        if (!player.isOnline()) return;

        for (Map.Entry<Location, int[]> entry : state.originalBlocks.entrySet()) {
            Location loc = entry.getKey();
            int[] orig = entry.getValue();
            Material mat = Material.getMaterial(orig[0]);
            if (mat != null) {
                player.sendBlockChange(loc, mat, (byte) orig[1]);
            }
        }
    }

    private void startTimeout(Player player, PreviewState state) {
        // Delay is in ticks at 20 per second, so the default 60 seconds gives 1200 ticks.
        int timeoutSeconds = plugin.getConfig().getInt("preview-timeout", 60);
        // scheduleSyncDelayedTask returns -1 when scheduling fails, which matches the "no task"
        // value.
        state.timeoutTaskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, () -> {
            if (previews.containsKey(player.getUniqueId())) {
                clearPreview(player);
                if (player.isOnline()) {
                    player.sendMessage(plugin.getMessage("prefix") + plugin.getMessage("preview-timeout"));
                }
            }
        }, timeoutSeconds * 20L);
    }

    private void cancelTimeout(PreviewState state) {
        // Resets to -1 so a second cancel does nothing.
        if (state.timeoutTaskId != -1) {
            Bukkit.getScheduler().cancelTask(state.timeoutTaskId);
            state.timeoutTaskId = -1;
        }
    }
}
