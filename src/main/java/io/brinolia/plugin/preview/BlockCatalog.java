package io.brinolia.plugin.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Curated catalog of blocks offered by the palette editor's target selector.
 *
 * A hand-curated list of common block types & variants. Players see this list
 * in the "Choose replacement" GUI when they want to swap a source block for
 * something else.
 *
 * Each entry is keyed by ((typeId & 0xFF) << 8 | (data & 0xFF)) so we can look
 * up a block name in O(1) given the palette entry's id/data, and convert an
 * entry back into an ItemStack for display in the GUI.
 */
public final class BlockCatalog {
    /** One row in the catalog. */
    public static final class Entry {
        public final int id;
        public final byte data;
        public final String displayName;

        public Entry(int id, int data, String displayName) {
            this.id = id;
            // Values 0..255 survive the byte cast because key() masks the byte again, so data 200
            // is stored as -56 and still keys as 200.
            this.data = (byte) data;
            this.displayName = displayName;
        }

        public long key() {
            return BlockCatalog.key(id, data);
        }
    }

    /**
     * List order is slot order in the target GUI, which shows only as many entries as its 54 slots
     * hold.
     */
    private static final List<Entry> REPLACEMENTS;
    /**
     * Maps a key to a display name for every catalog entry, plus extra names for blocks that may
     * appear in a build but are not offered as targets.
     */
    private static final Map<Long, String> NAMES;

    static {
        List<Entry> list = new ArrayList<>();
        // ---- Wool: 16 colors ----
        String[] colors = {"White", "Orange", "Magenta", "Light Blue", "Yellow",
                "Lime", "Pink", "Gray", "Light Gray", "Cyan", "Purple",
                "Blue", "Brown", "Green", "Red", "Black"};
        // The loop index is the data value, so colors[] must stay in data-value order 0..15.
        for (int d = 0; d < 16; d++) {
            list.add(new Entry(35, d, colors[d] + " Wool"));
        }
        // ---- Terracotta (stained clay): 16 colors ----
        for (int d = 0; d < 16; d++) {
            list.add(new Entry(159, d, colors[d] + " Terracotta"));
        }
        // ---- Stone family ----
        list.add(new Entry(1, 0, "Stone"));
        list.add(new Entry(1, 1, "Granite"));
        list.add(new Entry(1, 3, "Diorite"));
        list.add(new Entry(1, 5, "Andesite"));
        list.add(new Entry(4, 0, "Cobblestone"));
        list.add(new Entry(98, 0, "Stone Bricks"));
        list.add(new Entry(48, 0, "Mossy Cobblestone"));
        list.add(new Entry(49, 0, "Obsidian"));
        list.add(new Entry(7, 0, "Bedrock"));
        // ---- Wood planks ----
        list.add(new Entry(5, 0, "Oak Planks"));
        list.add(new Entry(5, 1, "Spruce Planks"));
        list.add(new Entry(5, 2, "Birch Planks"));
        list.add(new Entry(5, 3, "Jungle Planks"));
        list.add(new Entry(5, 4, "Acacia Planks"));
        list.add(new Entry(5, 5, "Dark Oak Planks"));
        // ---- Dirt/grass/sand ----
        list.add(new Entry(3, 0, "Dirt"));
        list.add(new Entry(2, 0, "Grass Block"));
        list.add(new Entry(12, 0, "Sand"));
        // ---- Common ores/metals ----
        list.add(new Entry(41, 0, "Gold Block"));
        list.add(new Entry(42, 0, "Iron Block"));
        list.add(new Entry(57, 0, "Diamond Block"));
        list.add(new Entry(133, 0, "Emerald Block"));
        list.add(new Entry(173, 0, "Coal Block"));
        list.add(new Entry(22, 0, "Lapis Block"));
        list.add(new Entry(89, 0, "Glowstone"));
        list.add(new Entry(155, 0, "Quartz Block"));
        // ---- Other shapes ----
        list.add(new Entry(112, 0, "Nether Bricks"));

        REPLACEMENTS = list;
        // Catalog names go in first and the extras after, so an extra put for a key that is
        // already present replaces the catalog name.
        NAMES = new HashMap<>();
        for (Entry e : REPLACEMENTS) {
            NAMES.put(e.key(), e.displayName);
        }
        // Also register names for common variants that may appear in source
        // builds but aren't part of the as-placed catalog.
        NAMES.put(key(17, 0), "Oak Log");
        NAMES.put(key(17, 1), "Spruce Log");
        NAMES.put(key(17, 2), "Birch Log");
        NAMES.put(key(17, 3), "Jungle Log");
        NAMES.put(key(162, 0), "Acacia Log");
        NAMES.put(key(162, 1), "Dark Oak Log");
        NAMES.put(key(45, 0), "Bricks");
        NAMES.put(key(80, 0), "Snow Block");
        NAMES.put(key(82, 0), "Clay");
        NAMES.put(key(24, 0), "Sandstone");
        NAMES.put(key(24, 1), "Chiseled Sandstone");
        NAMES.put(key(24, 2), "Smooth Sandstone");
        NAMES.put(key(168, 0), "Prismarine");
        NAMES.put(key(168, 1), "Prismarine Bricks");
        NAMES.put(key(168, 2), "Dark Prismarine");
        NAMES.put(key(87, 0), "Netherrack");
        NAMES.put(key(121, 0), "End Stone");
        NAMES.put(key(152, 0), "Redstone Block");
        NAMES.put(key(172, 0), "Hardened Clay");
        NAMES.put(key(98, 1), "Mossy Stone Bricks");
        NAMES.put(key(98, 2), "Cracked Stone Bricks");
        NAMES.put(key(98, 3), "Chiseled Stone Bricks");
    }

    /**
     * Keeps only the low 8 bits of each part, so ids above 255 share keys with lower ids and
     * negative data bytes become 128..255. Example: key(35, 14) = 35 * 256 + 14 = 8974.
     */
    public static long key(int id, int data) {
        return (((long) id & 0xFF) << 8) | (data & 0xFF);
    }

    /**
     * Inverse of key(); idOf(8974) = 35 and dataOf(8974) = 14.
     */
    public static int idOf(long key) {
        return (int) ((key >> 8) & 0xFF);
    }

    public static int dataOf(long key) {
        return (int) (key & 0xFF);
    }

    /** Pretty display name for a (typeId, data) combo. Falls back to "Block <id>". */
    public static String prettyName(int id, int data) {
        String n = NAMES.get(key(id, data));
        if (n != null) return n;
        // Unknown combos read like "Block 35:14", or "Block 7" when data is 0.
        return "Block " + id + (data != 0 ? ":" + data : "");
    }

    /** Build an ItemStack suitable for displaying the block in a GUI. */
    public static ItemStack toItemStack(int id, int data, int count) {
        Material mat = Material.getMaterial(id);
        // An id with no Material is shown as stone, but the name below still comes from the
        // requested id and data.
        if (mat == null) mat = Material.STONE;
        // Stack size is clamped to 1..64, so a count of 0 shows 1 and 200 shows 64; the data goes
        // into the durability.
        ItemStack item = new ItemStack(mat, Math.max(1, Math.min(64, count)), (short) data);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("\u00a7f" + prettyName(id, data));
            item.setItemMeta(meta);
        }
        return item;
    }

    public static List<Entry> entries() {
        // Returns the list itself, not a copy, so a caller's change shows in every later target
        // GUI.
        return REPLACEMENTS;
    }

    private BlockCatalog() {}
}
