// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getTypeId() {
        return world.get(World.pos(x, y, z)) >> 8;
    }

    public byte getData() {
        return (byte) world.get(World.pos(x, y, z));
    }

    public void setTypeIdAndData(int type, byte data, boolean applyPhysics) {
        world.set(World.pos(x, y, z), type << 8 | (data & 0xFF));
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
