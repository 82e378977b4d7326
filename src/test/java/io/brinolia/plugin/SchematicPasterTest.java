/*
 * Loads a small build written by BuildService.schematic and pastes it into a World at base (10,
 * 64, 10). Each quarter turn is checked against positions worked out by hand. Separate tests cover
 * block swaps, undo restoring what stood there before, and load rejecting files that are not
 * schematics.
 */
package io.brinolia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import buildservice.BuildService;
import io.brinolia.plugin.preview.BlockCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchematicPasterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2 wide, 1 high, 3 long build whose six columns hold ids 1 to 6, column (x, z) id 1 + z * 2 + x. */
    private SchematicPaster load() throws IOException {
        // With a height of 1, index (y * 3 + z) * 2 + x reduces to z * 2 + x, so column (1, 2)
        // holds ids[5] = 6.
        byte[] ids = {1, 2, 3, 4, 5, 6};
        File file = tmp.newFile();
        Files.write(file.toPath(), BuildService.schematic(2, 1, 3, ids, new byte[6]));
        SchematicPaster paster = new SchematicPaster();
        paster.load(file);
        return paster;
    }

    private static int at(World world, int x, int z) {
        // Every test pastes at (10, 64, 10) with a height of 1, so columns are read at that
        // offset.
        return world.getBlockAt(10 + x, 64, 10 + z).getTypeId();
    }

    @Test
    public void fourTurnsKeepTheBuildInTheTurnedFootprint() throws IOException {
        // where columns (0, 0) and (1, 0) land after 0 to 3 quarter turns
        int[][][] expected = {
            {{0, 0}, {1, 0}},
            {{2, 0}, {2, 1}},
            {{1, 2}, {0, 2}},
            {{0, 1}, {0, 0}},
        };
        // Each rotation gets a new world and paster, so one paste cannot leave blocks behind for
        // the next.
        for (int rotation = 0; rotation < 4; rotation++) {
            World world = new World();
            SchematicPaster paster = load();
            assertEquals(6, paster.pasteWithRotation(new Location(world, 10, 64, 10), rotation, Collections.<Long, Long>emptyMap()));
            // Example for one quarter turn: column (0, 0) lands at (l - 1 - z, x) = (2, 0), and
            // column (1, 0) lands at (2, 1).
            assertEquals(1, at(world, expected[rotation][0][0], expected[rotation][0][1]));
            assertEquals(2, at(world, expected[rotation][1][0], expected[rotation][1][1]));
            int inside = 0;
            // Odd turns swap the footprint from 2 by 3 to 3 by 2. Since the two sides always add
            // up to 5, the z bound below is 5 - turnedWidth.
            int turnedWidth = rotation % 2 == 0 ? 2 : 3;
            for (int x = 0; x < turnedWidth; x++) {
                for (int z = 0; z < 5 - turnedWidth; z++) {
                    if (at(world, x, z) != 0) inside++;
                }
            }
            assertEquals(6, inside);
            // All six blocks fall inside the turned footprint and nowhere else in the world.
            assertEquals(6, world.count());
        }
    }

    @Test
    public void swapsPlaceTheReplacementAndUndoPutsBackWhatWasThere() throws IOException {
        World world = new World();
        // Column (0, 1) already holds id 49 before the paste; the schematic puts id 3 there.
        world.getBlockAt(10, 64, 11).setTypeIdAndData(49, (byte) 0, false);
        SchematicPaster paster = load();
        assertEquals(6, paster.pasteWithRotation(new Location(world, 10, 64, 10), 0,
            Collections.singletonMap(BlockCatalog.key(1, 0), BlockCatalog.key(35, 14))));
        assertEquals(35, at(world, 0, 0));
        assertEquals(14, world.getBlockAt(10, 64, 10).getData());
        assertEquals(3, at(world, 0, 1));

        assertTrue(paster.undo(world));
        // Undo restores the block that was there, not air.
        assertEquals(49, at(world, 0, 1));
        // The pre-existing block is the only one left after undo.
        assertEquals(1, world.count());
        // Undo clears its record, so a second undo finds nothing to put back.
        assertFalse(paster.undo(world));

        paster.paste(new Location(world, 10, 64, 10));
        // A plain paste uses no substitutions, so column (0, 0) gets the schematic's own id 1.
        assertEquals(1, at(world, 0, 0));
    }

    @Test
    public void loadRejectsWhatIsNoSchematic() throws IOException {
        File text = tmp.newFile();
        // Plain text is not gzip, so reading it fails inside load.
        Files.write(text.toPath(), "castle".getBytes());
        File wrongSize = tmp.newFile();
        // A 2 by 1 by 2 size needs 4 blocks, but the arrays hold 6, so load rejects the file.
        Files.write(wrongSize.toPath(), BuildService.schematic(2, 1, 2, new byte[6], new byte[6]));
        for (File file : new File[]{text, wrongSize}) {
            try {
                new SchematicPaster().load(file);
                fail("loaded " + file);
            } catch (IOException expected) {
                // Either failure must come with a message that is not empty.
                assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
            }
        }
    }
}
