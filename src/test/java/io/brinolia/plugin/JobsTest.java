/*
 * Runs the plug-in's commands end to end against one build service shared by every test. The
 * service starts once per class on a free port and accepts two keys. Before each test, setUp
 * writes config.yml into a fresh folder and creates a Console over that folder, so everything the
 * console prints lands in a buffer. run feeds lines to console.handle and returns only the new
 * text. waitFor lets the console run in rounds until some expected text appears, for jobs that
 * finish later. Builds made in one test stay in the shared service and appear in later tests'
 * history for the same key.
 */
package io.brinolia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import buildservice.BuildService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.Console;

/** Each job run as the player runs it: through the stand-in server's console, against the stand-in build service. */
public class JobsTest {
    private static final String KEY = "test-key";
    /**
     * Only the restart test links with this key, so its history stays empty even though the
     * service keeps the builds of every other test.
     */
    private static final String NEW_KEY = "new-key";
    private static HttpServer service;
    private static String apiUrl;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private ByteArrayOutputStream buffer;
    private Console console;
    private int read;

    @BeforeClass
    public static void startService() throws Exception {
        service = BuildService.start(0, Arrays.asList(KEY, NEW_KEY));
        // Port 0 lets the OS pick a free port, so the real port has to be read back from the bound
        // address.
        apiUrl = "http://127.0.0.1:" + service.getAddress().getPort();
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // A new folder for each test keeps one test's config and saved login out of the next.
        data = tmp.newFolder();
        start("poll-interval: 1\n");
    }

    private void start(String settings) throws Exception {
        start(apiUrl, settings);
    }

    private void start(String url, String settings) throws Exception {
        // start can be called again on the same data folder after "quit", so anything the previous
        // console saved there is still present for the new one.
        Files.write(new File(data, "config.yml").toPath(), ("api-url: \"" + url + "\"\n" + settings).getBytes(StandardCharsets.UTF_8));
        buffer = new ByteArrayOutputStream();
        // The buffer is new, so the read offset must start again at 0, or substring would skip or
        // overrun the new text.
        read = 0;
        // Autoflush makes each printed line reach the buffer at once, so output() sees it without
        // waiting.
        console = new Console(getClass().getClassLoader(), data, new PrintStream(buffer, true, "UTF-8"));
    }

    /** Runs the lines; what the console printed meanwhile. */
    private String run(String... lines) throws Exception {
        for (String line : lines) {
            console.handle(line);
        }
        return output();
    }

    private String output() throws Exception {
        String all = buffer.toString("UTF-8");
        // Only the text added since the last call is returned. For example, if the buffer holds
        // "ab\ncd\n" and read is 3, this returns "cd\n" and read becomes 6.
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Lets the server run until it prints text; all it printed. */
    private String waitFor(String text) throws Exception {
        StringBuilder seen = new StringBuilder();
        // At most 150 rounds of console.run(100). The loop stops as soon as the text has been
        // seen, even if it arrived across two rounds.
        for (int i = 0; i < 150 && seen.indexOf(text) < 0; i++) {
            console.run(100);
            seen.append(output());
        }
        // On failure, the message shows everything printed while waiting, so the text that came
        // instead is visible.
        assertTrue("waited for '" + text + "', saw: " + seen, seen.indexOf(text) >= 0);
        return seen.toString();
    }

    private String linked(String... lines) throws Exception {
        run("/ic login " + KEY);
        // The login's own output is consumed inside the first run, so the caller gets only the
        // output of its own lines.
        return run(lines);
    }

    @Test
    public void enablesWithUsageAndTabCompletion() throws Exception {
        // The first read of the buffer holds what the console printed while it was being created.
        assertTrue(output().contains("BrinoLia 1.0.0 enabled"));
        assertTrue(run("/ic").contains("/ic generate [size] <prompt>"));
        assertTrue(run("/ic dance").contains("--- BrinoLia Commands ---"));
        assertEquals("paste preview\n", run("tab /ic p"));
        assertEquals("small medium large epic -s\n", run("tab /ic g "));
        // Login takes a key, and completion offers nothing for it, so only an empty line comes
        // back.
        assertEquals("\n", run("tab /ic login "));
    }

    @Test
    public void loginLinksAndOutlivesARestart() throws Exception {
        // Before any login, a generate is refused without reaching the service.
        assertTrue(run("/ic generate castle").contains("Link your account first"));
        assertTrue(run("/ic login").contains("Usage: /ic login <api_key>"));
        assertTrue(run("/ic login " + NEW_KEY).contains("Account linked successfully!"));
        run("quit");
        // Same data folder, new console: the history request below only works if the link survived
        // the restart.
        start("poll-interval: 1\n");
        run("/ic history");
        waitFor("You have no generations yet.");
    }

    @Test
    public void generatePastesAndUndoPutsBack() throws Exception {
        // A size word with no prompt after it is treated as incomplete and gets the usage text.
        assertTrue(linked("/ic generate small").contains("Usage: /ic generate"));
        String out = run("/ic generate -s 20 tower", "/ic generate again");
        // The service counts a size-20, one-storey build as 20 * 20 floor blocks plus 3 * 4 * 19
        // wall blocks, which is 400 + 228 = 628. That is the count expected below.
        assertTrue(out.contains("(size: 20x20)"));
        // The second command comes before the first build has finished, so it is refused.
        assertTrue(out.contains("You already have a generation in progress!"));
        waitFor("Build placed! (628 blocks)");
        assertTrue(run("world").contains("World: 628 blocks"));
        // Undo takes the world from 628 blocks back to 0.
        assertTrue(run("/ic undo", "world").contains("Last placement undone.\nWorld: 0 blocks"));
        assertTrue(run("/ic undo").contains("Nothing to undo."));

        run("tp 100 64 0", "/ic g");
        waitFor("Build placed! (628 blocks)");
        assertTrue(run("world").contains("World: 628 blocks"));
        // The player is now in the nether, yet undo still empties the world where the build was
        // placed.
        assertTrue(run("tp 0 64 0 nether", "/ic undo", "world").contains("World: 0 blocks"));
    }

    @Test
    public void previewTurnsMovesSwapsAndConfirmsWhatItShowed() throws Exception {
        linked("/ic preview -s 20 hut");
        waitFor("Preview ready (628 blocks");
        // A preview changes only what Alex sees: the world stays empty while 628 positions look
        // different to that player.
        assertTrue(run("world").contains("World: 0 blocks; shown differently to Alex at 628"));
        assertTrue(run("inv").contains("0: BrinoLia Wand x 1\n  1: BrinoLia Palette x 1"));

        assertTrue(run("/ic rotate").contains("Preview rotated to 90°."));
        assertTrue(run("tp 5 70 5", "/ic mv").contains("Preview moved to your position."));

        String source = run("right 1");
        // Right-clicking slot 1 (the palette) lists the build's blocks to choose one to replace.
        assertTrue(source.contains("Select block to replace\n  0: Cobblestone x 64"));
        assertTrue(run("click 0").contains("Choose replacement\n  0: White Wool x 1"));
        assertTrue(run("click 0").contains("Swapped Cobblestone → White Wool"));
        run("right 1");
        // These clicks are expected to print nothing at all.
        assertTrue(run("click 49", "click 54").isEmpty());
        // Shift-clicking slot 0 undoes the swap chosen just before.
        assertTrue(run("shift 0").contains("Reverted: Cobblestone"));
        // After the revert, the selection list opens again a little later, so the test waits for
        // it instead of reading at once.
        assertTrue(waitFor("Select block").contains("0: Cobblestone x 64"));
        run("click 0", "click 1");

        String placed = run("/ic confirm", "world", "inv");
        assertTrue(placed.contains("Preview placed! (628 blocks)"));
        // Confirming places the build for real: 628 world blocks and no difference left in Alex's
        // view. The Inventory line that follows shows the preview's wand and palette were taken
        // away.
        assertTrue(placed.contains("World: 628 blocks; shown differently to Alex at 0\nInventory:\n"));
        assertTrue(placed.endsWith("Inventory:\n"));
        assertTrue(run("/ic undo", "world").contains("World: 0 blocks; shown differently to Alex at 0"));
        // Confirm ends the preview, so a second confirm finds none.
        assertTrue(run("/ic confirm").contains("You have no active preview."));
    }

    @Test
    public void showcaseBuildsPreviewAndCancelRestoresTheView() throws Exception {
        // The build is created straight through ApiClient, so the console has no generation of its
        // own for this player.
        String id = new ApiClient(apiUrl).generate(KEY, "lighthouse", "1.8.9", 20).get("generation_id").getAsString();
        // The service reports a build completed only 500 ms after creating it, so the paste below
        // finds it finished.
        Thread.sleep(600);
        linked("/ic paste " + id);
        waitFor("Preview ready (628 blocks");
        assertTrue(run("/ic cancel", "world", "inv").endsWith(
            "Preview cancelled.\nWorld: 0 blocks; shown differently to Alex at 0\nInventory:\n"));
        assertTrue(run("/ic cancel").contains("You have no active preview."));

        run("/ic preview " + id);
        waitFor("Preview ready (628 blocks");
        // An id the service never issued makes the service answer 404. Its error text reaches the
        // player after "Download failed: ".
        run("/ic preview 00000000-0000-0000-0000-000000000000");
        waitFor("Download failed: Unknown build 00000000-0000-0000-0000-000000000000");
    }

    @Test
    public void editPastesTheChangedBuildAndHistoryListsBoth() throws Exception {
        assertTrue(linked("/ic edit").contains("Usage: /ic edit <changes to make>"));
        // Edit needs an earlier generation in this console to work from.
        assertTrue(run("/ic edit taller").contains("No previous generation to edit."));
        run("/ic generate -s 20 barn");
        waitFor("Build placed! (628 blocks)");
        assertTrue(run("/ic edit add a storey").contains("Editing your last build..."));
        // The edit adds a storey: 400 + 2 * 3 * 4 * 19 = 856 blocks.
        waitFor("Build placed! (856 blocks)");
        run("/ic history");
        // History lists newest first, so the edit is #1 and the barn it came from is #2.
        assertTrue(waitFor("#2").contains("#1 completed - add a storey (856 blocks)\n#2 completed - barn (628 blocks)"));
    }

    @Test
    public void wandMovesAndTurnsThePreviewAndStaysInTheInventory() throws Exception {
        linked("/ic generate -s 20 hut");
        waitFor("Build placed! (628 blocks)");
        run("/ic preview -s 20 hut");
        waitFor("Preview ready");
        // The preview sits exactly on the placed build, so Alex's view shows no difference.
        assertTrue(run("world").contains("World: 628 blocks; shown differently to Alex at 0"));
        assertTrue(run("right 0 40 63 40", "world").contains(
            "Preview moved onto that block.\nWorld: 628 blocks; shown differently to Alex at 628"));
        // Each left click with the wand turns the preview one more quarter.
        assertTrue(run("left 0").contains("Preview rotated to 90°."));
        assertTrue(run("left 0").contains("Preview rotated to 180°."));
        // The wand and the palette cannot be dropped while the preview lasts.
        assertEquals("Kept in the inventory\nKept in the inventory\n", run("drop 0", "drop 1"));
        assertTrue(run("/ic confirm", "inv").endsWith("Inventory:\n"));
    }

    @Test
    public void previewTimesOutAndLeavingDropsIt() throws Exception {
        run("quit");
        // A new console with preview-timeout set, so the preview expires during waitFor.
        start("poll-interval: 1\npreview-timeout: 1\n");
        linked("/ic preview -s 20 hut");
        waitFor("Preview ready");
        String out = waitFor("timed out");
        assertTrue(out.contains("[BrinoLia] Your preview timed out and was removed."));
        // Once it times out, Alex's view matches the world again and the preview items are gone.
        assertTrue(run("world", "inv").endsWith("shown differently to Alex at 0\nInventory:\n"));

        run("/ic preview -s 20 hut");
        waitFor("Preview ready");
        // Quitting with a preview open also takes the preview items out of the inventory.
        assertTrue(run("quit", "inv").endsWith("Inventory:\n"));
    }

    @Test
    public void serviceErrorsGiveTheirReasonAndFreeThePlayer() throws Exception {
        run("/ic login wrong-key", "/ic generate castle");
        // The service rejects the unknown key with 401. Its error text, not just the status,
        // reaches the player.
        waitFor("Something went wrong: Invalid API key");
        run("/ic history");
        waitFor("Could not fetch history: Invalid API key");

        // an answer without generation_id
        service.createContext("/bare", ex -> {
            // The body "{}" is 2 bytes long, so the declared length must be 2.
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        });
        run("quit");
        // With /bare in the api-url, every request the plug-in makes lands on the context above
        // and gets back an empty object.
        start(apiUrl + "/bare", "poll-interval: 1\n");
        linked("/ic generate castle");
        waitFor("Something went wrong: Unknown error");
        // A generation that failed must not keep the player marked as busy.
        assertFalse(run("/ic generate castle").contains("already have a generation in progress"));
    }
}
