package io.brinolia.plugin;

import io.brinolia.plugin.preview.BlockCatalog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Loads an MCEdit .schematic (gzipped NBT: Width, Height, Length, Blocks, Data, indexed
 * (y * Length + z) * Width + x) and pastes it, turned and with block swaps, remembering what
 * each position held so the last paste can be undone.
 */
public class SchematicPaster {
    private int width;
    private int height;
    private int length;
    private byte[] blockIds;
    private byte[] blockData;
    /** {x, y, z, id, data} of each position the last paste replaced, in paste order */
    private final List<int[]> replaced = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void load(File file) throws IOException {
        Map<String, Object> root;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            if (in.readByte() != 10) throw new IOException("Not a schematic: " + file.getName());
            in.readUTF();
            root = (Map<String, Object>) readTag(in, 10);
        }
        Object w = root.get("Width"), h = root.get("Height"), l = root.get("Length");
        Object ids = root.get("Blocks"), data = root.get("Data");
        if (!(w instanceof Short && h instanceof Short && l instanceof Short && ids instanceof byte[] && data instanceof byte[])) {
            throw new IOException("Not a schematic: " + file.getName());
        }
        width = (Short) w;
        height = (Short) h;
        length = (Short) l;
        blockIds = (byte[]) ids;
        blockData = (byte[]) data;
        if (blockIds.length != width * height * length || blockData.length != blockIds.length) {
            throw new IOException("Schematic blocks don't match its size: " + file.getName());
        }
    }

    /** One NBT payload of the given tag type; lists and int arrays are skipped (null). */
    private static Object readTag(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            case 8: return in.readUTF();
            case 9:
                int elementType = in.readByte();
                for (int i = in.readInt(); i > 0; i--) readTag(in, elementType);
                return null;
            case 10:
                Map<String, Object> tags = new HashMap<>();
                for (int t = in.readByte(); t != 0; t = in.readByte()) tags.put(in.readUTF(), readTag(in, t));
                return tags;
            case 11:
                for (int i = in.readInt(); i > 0; i--) in.readInt();
                return null;
            default:
                throw new IOException("Not a schematic: unknown NBT tag " + type);
        }
    }

    public byte[] getBlockIds() {
        return blockIds;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLength() {
        return length;
    }

    /** Where column (x, z) of a w by l footprint lands after {@code rotation} clockwise quarter turns. */
    public static int[] applyRotation(int x, int z, int w, int l, int rotation) {
        switch (rotation & 3) {
            case 1: return new int[]{l - 1 - z, x};
            case 2: return new int[]{w - 1 - x, l - 1 - z};
            case 3: return new int[]{z, w - 1 - x};
            default: return new int[]{x, z};
        }
    }

    public int paste(Location base) {
        return pasteWithRotation(base, 0, Collections.<Long, Long>emptyMap());
    }

    /**
     * Places every non-air block at base + (turned x, y, turned z), swapped where substitutions
     * (keyed by BlockCatalog.key(id, data)) names a replacement.
     * @return the number of blocks placed
     */
    public int pasteWithRotation(Location base, int rotation, Map<Long, Long> substitutions) {
        World world = base.getWorld();
        replaced.clear();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    int index = (y * length + z) * width + x;
                    int id = blockIds[index] & 0xFF;
                    if (id == 0) continue;

                    long key = BlockCatalog.key(id, blockData[index]);
                    Long sub = substitutions.get(key);
                    if (sub != null) key = sub;

                    int[] rot = applyRotation(x, z, width, length, rotation);
                    int wx = base.getBlockX() + rot[0];
                    int wy = base.getBlockY() + y;
                    int wz = base.getBlockZ() + rot[1];
                    Block block = world.getBlockAt(wx, wy, wz);
                    replaced.add(new int[]{wx, wy, wz, block.getTypeId(), block.getData()});
                    block.setTypeIdAndData(BlockCatalog.idOf(key), (byte) BlockCatalog.dataOf(key), false);
                }
            }
        }
        return replaced.size();
    }

    /** Puts back what the last paste replaced; false if there was nothing to put back. */
    public boolean undo(World world) {
        if (replaced.isEmpty()) return false;
        for (int i = replaced.size() - 1; i >= 0; i--) {
            int[] r = replaced.get(i);
            world.getBlockAt(r[0], r[1], r[2]).setTypeIdAndData(r[3], (byte) r[4], false);
        }
        replaced.clear();
        return true;
    }
}
