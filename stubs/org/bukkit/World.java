// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A world that keeps a block id and data per position; air where nothing was set. */
public class World {
    private final Map<Long, Integer> blocks = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Stand-in server: one key per block position. */
    public static long pos(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** Stand-in server: id << 8 | data at a position, 0 for air. */
    public int get(long pos) {
        return blocks.getOrDefault(pos, 0);
    }

    /** Stand-in server: sets a block; a player shown that same block there no longer sees a difference. */
    public void set(long pos, int block) {
        if (block >> 8 == 0) blocks.remove(pos);
        else blocks.put(pos, block);
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.forget(pos, block);
        }
    }

    /** Stand-in server: how many non-air blocks the world holds. */
    public int count() {
        return blocks.size();
    }
}
