/*
 * Handles the player-only /ic command. It parses a subcommand and its arguments, then either acts
 * at once on main-thread state (confirm, cancel, rotate, move, undo, login) or starts a background
 * task that calls the plugin's API client. Generate, edit, paste and preview all follow one path:
 * they submit or look up a job, poll its status off the main thread, and download the schematic
 * file. They then return to the main thread to paste the file or show it as a preview, and delete
 * the file after a successful load. busyPlayers limits each player to one request on that path,
 * and each paste records its SchematicPaster and location so undo can revert it.
 */
package io.brinolia.plugin.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.brinolia.plugin.BrinoLiaPlugin;
import io.brinolia.plugin.SchematicPaster;
import io.brinolia.plugin.preview.PreviewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves both command execution and tab completion for the same command.
 */
public class BrinoLiaCommand implements CommandExecutor, TabCompleter {
    private final BrinoLiaPlugin plugin;
    /**
     * Players with a request in flight. An id is added on the main thread when a request starts
     * and removed in a main-thread task once that request ends, whether it succeeded or failed;
     * handlers refuse a second request until then.
     */
    private final Set<UUID> busyPlayers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds the most recent paste per player for /ic undo. A newer paste replaces the older entry,
     * so only one step of undo is kept.
     */
    private final Map<UUID, SchematicPaster> undoData = new HashMap<>();
    /**
     * Written together with undoData each time, so a player with a stored paster also has a
     * location here; handleUndo takes its world.
     */
    private final Map<UUID, Location> undoLocations = new HashMap<>();

    /**
     * Names offered by tab completion; aliases accepted in onCommand, such as "g" or "mv", are not
     * listed.
     */
    private static final String[] SUBCOMMANDS = {
        "generate", "paste", "edit", "undo", "history", "login", "preview", "confirm", "cancel", "rotate", "move"
    };

    public BrinoLiaCommand(BrinoLiaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so the server never falls back to its own usage text; bad input
     * gets sendUsage or a handler message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Refused for non-players because the handlers rely on a player's UUID, location and chat.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // Only the subcommand is lowercased, so "GEN" and "gen" match the same case; prompt words
        // keep the case the player typed.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "generate":
            case "gen":
            case "g":
                return handleGenerate(player, args);
            case "paste":
                return handlePaste(player, args);
            case "edit":
            case "e":
                return handleEdit(player, args);
            case "undo":
            case "u":
                return handleUndo(player);
            case "history":
            case "h":
                return handleHistory(player);
            case "login":
            case "link":
                return handleLogin(player, args);
            case "preview":
            case "p":
                return handlePreview(player, args);
            case "confirm":
                return handleConfirm(player);
            case "cancel":
                return handleCancel(player);
            case "rotate":
            case "rot":
                return handleRotate(player);
            case "move":
            case "mv":
                return handleMove(player);
            default:
                sendUsage(player);
                return true;
        }
    }

    /**
     * Rejoins args from index from with single spaces. For example, ["g","red","barn"] from 1
     * gives "red barn"; a from at or past the end gives "".
     */
    private String joinArgs(String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (i > from) sb.append(" ");
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Returns {size, promptStart}: size is the build edge length and promptStart is the index
     * where prompt words begin. The defaults of 50 and 1 mean a prompt with no size word starts at
     * args[1].
     */
    private int[] parseSizeAndPrompt(String[] args) {
        int size = 50;
        int promptStart = 1;

        if (args.length >= 2) {
            String first = args[1].toLowerCase();
            // "-s <n>" takes a free number clamped to 20..200. For example, "-s 500" gives 200 and
            // "-s 5" gives 20, and in both cases the prompt starts at args[3].
            if (first.equals("-s") && args.length >= 3) {
                try {
                    size = Integer.parseInt(args[2]);
                    size = Math.max(20, Math.min(200, size));
                    promptStart = 3;
                    return new int[]{size, promptStart};
                } catch (NumberFormatException ignored) {}
            }
            // Reached when there is no "-s", or when its value is not a number. Named sizes and
            // their short forms use up one word. Anything else, including "-s" itself, matches no
            // case, so size stays 50 and the prompt starts at args[1]. For example, "/ic g -s abc
            // tower" sends the prompt "-s abc tower".
            switch (first) {
                case "small": case "s": case "sm":
                    size = 30; promptStart = 2; break;
                case "medium": case "m": case "med":
                    size = 50; promptStart = 2; break;
                case "large": case "l": case "lg":
                    size = 80; promptStart = 2; break;
                case "epic": case "xl": case "huge":
                    size = 120; promptStart = 2; break;
            }
        }

        return new int[]{size, promptStart};
    }

    /**
     * Any argument containing a hyphen and longer than 20 characters counts as a build id. A
     * 36-character hyphenated id matches, but "red-barn" does not.
     */
    private boolean looksLikeId(String str) {
        return str.contains("-") && str.length() > 20;
    }

    // ─── GENERATE ─────────────────────────────────────

    private boolean handleGenerate(Player player, String[] args) {
        if (args.length < 2) {
            // /ic g with no args = paste last (same as /ic paste)
            return handlePaste(player, args);
        }

        // Checks run in this order: linked key, busy flag, then arguments. An unlinked player
        // therefore sees not-linked even when the prompt is also missing.
        final String apiKey = plugin.getApiKey(player.getUniqueId());
        if (apiKey == null) {
            player.sendMessage(plugin.getMessage("not-linked"));
            return true;
        }

        if (busyPlayers.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("prefix") + "§cYou already have a generation in progress!");
            return true;
        }

        int[] parsed = parseSizeAndPrompt(args);
        final int size = parsed[0];
        int promptStart = parsed[1];

        // A size word with no prompt, e.g. "/ic g large", leaves promptStart equal to args.length.
        // Usage is then shown before the player is marked busy.
        if (promptStart >= args.length) {
            player.sendMessage(plugin.getMessage("prefix") + "§cUsage: /ic generate [small|medium|large|epic] <prompt>");
            return true;
        }

        final String prompt = joinArgs(args, promptStart);

        // Marked busy before the async task starts. From here every outcome must clear the flag,
        // which pollAndPaste and sendError do on the main thread.
        busyPlayers.add(player.getUniqueId());
        player.sendMessage(plugin.getMessage("generating") + " §8(size: " + size + "x" + size + ")");

        // Cloned now, so the paste target is where the player stood when typing, not where they
        // are when the job finishes.
        final Location pasteLocation = player.getLocation().clone();

        // The API call and the polling both block, so they run on a scheduler worker thread;
        // pollAndPaste keeps that thread for the whole wait.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject result = plugin.getApiClient().generate(apiKey, prompt, "1.8.9", size);
                    // A reply without generation_id throws here and lands in the catch, which
                    // reports the problem and clears the busy flag through sendError.
                    String jobId = result.get("generation_id").getAsString();
                    pollAndPaste(player, apiKey, jobId, pasteLocation);
                } catch (Exception e) {
                    sendError(player, e.getMessage());
                }
            }
        });

        return true;
    }

    // ─── PASTE (last or by build-id) ──────────────────

    private boolean handlePaste(Player player, String[] args) {
        final String apiKey = plugin.getApiKey(player.getUniqueId());
        if (apiKey == null) {
            player.sendMessage(plugin.getMessage("not-linked"));
            return true;
        }

        // A second argument that looks like an id goes to the showcase preview flow, where /ic
        // confirm does the placing. Any other extra words are ignored and the last job is pasted.
        if (args.length >= 2 && looksLikeId(args[1])) {
            return handleShowcasePreview(player, args[1]);
        }

        // The last job id comes from the plugin and is set in this class after successful pastes
        // and previews.
        final String lastJobId = plugin.getLastJobId(player.getUniqueId());
        if (lastJobId == null) {
            player.sendMessage(plugin.getMessage("prefix") + "§cNothing to paste. Use §e/ic generate <prompt>§c first.");
            return true;
        }

        if (busyPlayers.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("prefix") + "§cYou already have a generation in progress!");
            return true;
        }

        busyPlayers.add(player.getUniqueId());
        player.sendMessage(plugin.getMessage("prefix") + "§ePasting last generation...");

        final Location pasteLocation = player.getLocation().clone();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // A single status check picks the path. Completed downloads and pastes at
                    // once, and failed reports the error. Any other status hands off to
                    // pollAndPaste on this same worker thread.
                    JsonObject status = plugin.getApiClient().getStatus(apiKey, lastJobId);
                    String statusStr = status.get("status").getAsString();

                    if ("completed".equals(statusStr)) {
                        final File schematicFile = plugin.getApiClient().downloadSchematic(
                            apiKey, lastJobId, plugin.getSchematicsDir()
                        );

                        // Block changes happen back on the main server thread; the worker thread
                        // only downloads.
                        Bukkit.getScheduler().runTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SchematicPaster paster = new SchematicPaster();
                                    paster.load(schematicFile);
                                    int placed = paster.paste(pasteLocation);

                                    // Saved only after paste returns, so a load or paste exception
                                    // leaves the previous undo entry in place.
                                    undoData.put(player.getUniqueId(), paster);
                                    undoLocations.put(player.getUniqueId(), pasteLocation);

                                    player.sendMessage(plugin.getMessage("completed")
                                        .replace("%blocks%", String.valueOf(placed)));

                                    schematicFile.delete();
                                } catch (Exception e) {
                                    player.sendMessage(plugin.getMessage("failed")
                                        .replace("%reason%", "Could not paste: " + e.getMessage()));
                                } finally {
                                    busyPlayers.remove(player.getUniqueId());
                                }
                            }
                        });
                    } else if ("failed".equals(statusStr)) {
                        // A missing or JSON-null error field gives the generic text.
                        String error = status.has("error") && !status.get("error").isJsonNull()
                            ? status.get("error").getAsString() : "Generation failed";
                        sendError(player, error);
                    } else {
                        pollAndPaste(player, apiKey, lastJobId, pasteLocation);
                    }
                } catch (Exception e) {
                    sendError(player, e.getMessage());
                }
            }
        });

        return true;
    }

    // ─── PREVIEW ──────────────────────────────────────

    private boolean handlePreview(Player player, String[] args) {
        // Needs at least one prompt word or a build id after the subcommand.
        if (args.length < 2) {
            player.sendMessage(plugin.getMessage("prefix") + "§cUsage: /ic preview [size] <prompt> §7or §c/ic preview <build-id>");
            return true;
        }

        final String apiKey = plugin.getApiKey(player.getUniqueId());
        if (apiKey == null) {
            player.sendMessage(plugin.getMessage("not-linked"));
            return true;
        }

        // Exactly one id-like argument selects the showcase path. With more words, an id-like word
        // is treated as part of the prompt.
        if (args.length == 2 && looksLikeId(args[1])) {
            return handleShowcasePreview(player, args[1]);
        }

        if (busyPlayers.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("prefix") + "§cYou already have a generation in progress!");
            return true;
        }

        int[] parsed = parseSizeAndPrompt(args);
        final int size = parsed[0];
        int promptStart = parsed[1];

        if (promptStart >= args.length) {
            player.sendMessage(plugin.getMessage("prefix") + "§cUsage: /ic preview [size] <prompt>");
            return true;
        }
        final String prompt = joinArgs(args, promptStart);

        busyPlayers.add(player.getUniqueId());
        player.sendMessage(plugin.getMessage("generating") + " §8(size: " + size + "x" + size + ")");

        final Location previewLocation = player.getLocation().clone();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // Same submission as generate, but the id goes to pollAndPreview, which shows
                    // the result instead of pasting it.
                    JsonObject result = plugin.getApiClient().generate(apiKey, prompt, "1.8.9", size);
                    String jobId = result.get("generation_id").getAsString();
                    pollAndPreview(player, apiKey, jobId, previewLocation);
                } catch (Exception e) {
                    sendError(player, e.getMessage());
                }
            }
        });

        return true;
    }

    /**
     * Downloads a stored build by id and shows it as a preview. Both callers branch here before
     * their own busy check, so the check below is the only one on this path.
     */
    private boolean handleShowcasePreview(Player player, final String genId) {
        final String apiKey = plugin.getApiKey(player.getUniqueId());
        if (apiKey == null) {
            player.sendMessage(plugin.getMessage("not-linked"));
            return true;
        }

        if (busyPlayers.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("prefix") + "§cYou already have a generation in progress!");
            return true;
        }

        busyPlayers.add(player.getUniqueId());
        player.sendMessage(plugin.getMessage("downloading"));

        final Location previewLocation = player.getLocation().clone();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the showcase download call directly, so no status polling happens on
                    // this path.
                    final File schematicFile = plugin.getApiClient().downloadShowcaseSchematic(
                        apiKey, genId, plugin.getSchematicsDir()
                    );

                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SchematicPaster paster = new SchematicPaster();
                                paster.load(schematicFile);

                                PreviewManager pm = plugin.getPreviewManager();
                                pm.showPreview(player, paster, previewLocation);

                                // Counted from the loaded block ids rather than from a paste
                                // result, because nothing is pasted here.
                                int blockCount = countNonAirBlocks(paster);
                                player.sendMessage(plugin.getMessage("preview-ready")
                                    .replace("%blocks%", String.valueOf(blockCount)));
                                player.sendMessage(plugin.getMessage("preview-hint"));

                                // Recorded after the preview is shown, so a later /ic paste or /ic
                                // edit works on this build.
                                plugin.setLastJobId(player.getUniqueId(), genId);
                                schematicFile.delete();
                            } catch (Exception e) {
                                player.sendMessage(plugin.getMessage("failed")
                                    .replace("%reason%", "Could not load: " + e.getMessage()));
                            } finally {
                                busyPlayers.remove(player.getUniqueId());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Download errors are reported on the main thread with the download-failed
                    // message, and a null exception message becomes "Unknown error". This branch
                    // clears the busy flag itself because it does not go through sendError.
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            player.sendMessage(plugin.getMessage("download-failed")
                                .replace("%reason%", e.getMessage() != null ? e.getMessage() : "Unknown error"));
                            busyPlayers.remove(player.getUniqueId());
                        }
                    });
                }
            }
        });

        return true;
    }

    // ─── CONFIRM / CANCEL / ROTATE / MOVE ─────────────

    private boolean handleConfirm(Player player) {
        PreviewManager pm = plugin.getPreviewManager();
        if (!pm.hasPreview(player)) {
            player.sendMessage(plugin.getMessage("no-preview"));
            return true;
        }
        // Read before confirmPreview is called, so the same paster can be stored for undo.
        SchematicPaster paster = pm.getPreviewPaster(player);
        int placed = pm.confirmPreview(player);
        // A negative count stores no undo entry and sends no message from here.
        if (placed >= 0) {
            undoData.put(player.getUniqueId(), paster);
            // Stores the player's current position at confirm time; handleUndo uses only its
            // world.
            undoLocations.put(player.getUniqueId(), player.getLocation().clone());
            player.sendMessage(plugin.getMessage("preview-confirmed").replace("%blocks%", String.valueOf(placed)));
        }
        return true;
    }

    private boolean handleCancel(Player player) {
        PreviewManager pm = plugin.getPreviewManager();
        if (!pm.hasPreview(player)) {
            player.sendMessage(plugin.getMessage("no-preview"));
            return true;
        }
        pm.clearPreview(player);
        player.sendMessage(plugin.getMessage("preview-cancelled"));
        return true;
    }

    private boolean handleRotate(Player player) {
        PreviewManager pm = plugin.getPreviewManager();
        if (!pm.hasPreview(player)) {
            player.sendMessage(plugin.getMessage("no-preview"));
            return true;
        }
        pm.rotatePreview(player);
        // getRotation is multiplied by 90 for display, so a value of 3 shows as 270.
        int deg = pm.getRotation(player) * 90;
        player.sendMessage(plugin.getMessage("preview-rotated").replace("%degrees%", String.valueOf(deg)));
        return true;
    }

    private boolean handleMove(Player player) {
        PreviewManager pm = plugin.getPreviewManager();
        if (!pm.hasPreview(player)) {
            player.sendMessage(plugin.getMessage("no-preview"));
            return true;
        }
        pm.movePreview(player, player.getLocation());
        player.sendMessage(plugin.getMessage("prefix") + "§aPreview moved to your position.");
        return true;
    }

    // ─── EDIT ─────────────────────────────────────────

    private boolean handleEdit(Player player, String[] args) {
        // Edit text is everything from args[1] on; unlike generate, there is no size option.
        if (args.length < 2) {
            player.sendMessage(plugin.getMessage("prefix") + "§cUsage: /ic edit <changes to make>");
            return true;
        }

        final String apiKey = plugin.getApiKey(player.getUniqueId());
        if (apiKey == null) {
            player.sendMessage(plugin.getMessage("not-linked"));
            return true;
        }

        // Edits always start from the last job id, which generate, edit and both preview paths
        // set.
        final String lastJobId = plugin.getLastJobId(player.getUniqueId());
        if (lastJobId == null) {
            player.sendMessage(plugin.getMessage("prefix") + "§cNo previous generation to edit. Use /ic generate first.");
            return true;
        }

        if (busyPlayers.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getMessage("prefix") + "§cYou already have a generation in progress!");
            return true;
        }

        final String editPrompt = joinArgs(args, 1);
        busyPlayers.add(player.getUniqueId());
        player.sendMessage(plugin.getMessage("editing"));

        final Location pasteLocation = player.getLocation().clone();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // The edit call returns a new generation id, which is polled and pasted like a
                    // fresh generation. On success, pollAndPaste makes it the new last job.
                    JsonObject result = plugin.getApiClient().edit(apiKey, lastJobId, editPrompt);
                    String newJobId = result.get("generation_id").getAsString();
                    pollAndPaste(player, apiKey, newJobId, pasteLocation);
                } catch (Exception e) {
                    sendError(player, e.getMessage());
                }
            }
        });

        return true;
    }

    // ─── UNDO ─────────────────────────────────────────

    private boolean handleUndo(Player player) {
        SchematicPaster paster = undoData.get(player.getUniqueId());
        if (paster == null) {
            player.sendMessage(plugin.getMessage("prefix") + "§cNothing to undo.");
            return true;
        }

        // Only the world of the stored location is passed to undo. On failure both map entries are
        // kept, so the player can try again.
        boolean success = paster.undo(undoLocations.get(player.getUniqueId()).getWorld());
        if (success) {
            undoData.remove(player.getUniqueId());
            undoLocations.remove(player.getUniqueId());
            player.sendMessage(plugin.getMessage("undone"));
        } else {
            player.sendMessage(plugin.getMessage("prefix") + "§cUndo failed.");
        }
        return true;
    }

    // ─── HISTORY ──────────────────────────────────────

    private boolean handleHistory(final Player player) {
        final String apiKey = plugin.getApiKey(player.getUniqueId());
        if (apiKey == null) {
            player.sendMessage(plugin.getMessage("not-linked"));
            return true;
        }

        // History does not touch busyPlayers, so it works while a generation is running.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject history = plugin.getApiClient().getHistory(apiKey);
                    // Gson returns null when the generations key is absent; that case is treated
                    // below as empty history.
                    final JsonArray generations = history.getAsJsonArray("generations");

                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            if (generations == null || generations.size() == 0) {
                                player.sendMessage(plugin.getMessage("no-history"));
                                return;
                            }

                            player.sendMessage("§6§l--- BrinoLia History ---");
                            // Shows at most the first ten entries, numbered from 1 in the order
                            // the API returned them.
                            int count = Math.min(generations.size(), 10);
                            for (int i = 0; i < count; i++) {
                                JsonObject gen = generations.get(i).getAsJsonObject();
                                String prompt = gen.get("prompt").getAsString();
                                String status = gen.get("status").getAsString();
                                // A missing or null block_count prints as 0 blocks.
                                int blocks = gen.has("block_count") && !gen.get("block_count").isJsonNull()
                                    ? gen.get("block_count").getAsInt() : 0;

                                // Any status other than completed, including one still in
                                // progress, is shown in red.
                                String statusColor = status.equals("completed") ? "§a" : "§c";
                                player.sendMessage(String.format("§7#%d %s%s §7- %s §8(%d blocks)",
                                    i + 1, statusColor, status, prompt, blocks));
                            }
                        }
                    });
                } catch (Exception e) {
                    sendError(player, "Could not fetch history: " + e.getMessage());
                }
            }
        });

        return true;
    }

    // ─── LOGIN ────────────────────────────────────────

    private boolean handleLogin(Player player, String[] args) {
        // Needs the key as the second argument.
        if (args.length < 2) {
            player.sendMessage(plugin.getMessage("prefix") + "§cUsage: /ic login <api_key>");
            player.sendMessage(plugin.getMessage("prefix") + "§7Get your API key at §bbuildkeys.example");
            return true;
        }

        // Stored as given, without checking it against the API; any words after the key are
        // ignored.
        final String apiKey = args[1];
        plugin.setApiKey(player.getUniqueId(), apiKey);
        player.sendMessage(plugin.getMessage("prefix") + "§aAccount linked successfully!");
        return true;
    }

    // ─── INTERNAL HELPERS ─────────────────────────────

    private void pollAndPaste(final Player player, final String apiKey, final String jobId, final Location pasteLocation) {
        // Runs on the calling worker thread and blocks it while the job runs. Results go back to
        // the player only through main-thread tasks: progress messages, sendError, or the paste
        // task. Callers must already have marked the player busy, because every exit from here
        // clears that flag.
        try {
            String statusStr = "processing";
            JsonObject statusResponse = null;
            int attempts = 0;
            // The limit bounds the total wait. For example, a poll interval of 2 seconds allows up
            // to 120 × 2 = 240 seconds; reaching the limit is reported as a timeout.
            int maxAttempts = 120;

            while (!"completed".equals(statusStr) && !"failed".equals(statusStr) && attempts < maxAttempts) {
                // The sleep comes before each check, so even a job that is already finished waits
                // one interval.
                Thread.sleep(plugin.getPollInterval() * 1000L);
                statusResponse = plugin.getApiClient().getStatus(apiKey, jobId);
                statusStr = statusResponse.get("status").getAsString();
                attempts++;

                // Progress is reported on every fifth check. With an interval of 3, messages
                // appear at 15s, 30s and so on, and only while the player is online.
                if (attempts % 5 == 0) {
                    final int secs = attempts * plugin.getPollInterval();
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            if (player.isOnline()) {
                                player.sendMessage(plugin.getMessage("prefix") + "§eGenerating... (" + secs + "s)");
                            }
                        }
                    });
                }
            }

            // failed is checked before the attempt limit, so a failure on the final check reports
            // the API's error rather than a timeout.
            if ("failed".equals(statusStr)) {
                String error = statusResponse != null && statusResponse.has("error") && !statusResponse.get("error").isJsonNull()
                    ? statusResponse.get("error").getAsString() : "Unknown error";
                sendError(player, error);
                return;
            }

            if (attempts >= maxAttempts) {
                sendError(player, "Generation timed out");
                return;
            }

            // The download stays on the worker thread; only loading and pasting move to the main
            // thread.
            final File schematicFile = plugin.getApiClient().downloadSchematic(apiKey, jobId, plugin.getSchematicsDir());

            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    try {
                        SchematicPaster paster = new SchematicPaster();
                        paster.load(schematicFile);
                        int placed = paster.paste(pasteLocation);

                        undoData.put(player.getUniqueId(), paster);
                        undoLocations.put(player.getUniqueId(), pasteLocation);
                        // The last job is updated only after a successful paste, so a failed edit
                        // keeps the earlier build as the base for the next edit.
                        plugin.setLastJobId(player.getUniqueId(), jobId);

                        player.sendMessage(plugin.getMessage("completed")
                            .replace("%blocks%", String.valueOf(placed)));

                        schematicFile.delete();
                    } catch (Exception e) {
                        player.sendMessage(plugin.getMessage("failed")
                            .replace("%reason%", "Could not paste: " + e.getMessage()));
                        plugin.getLogger().warning("Paste failed: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        busyPlayers.remove(player.getUniqueId());
                    }
                }
            });
        } catch (Exception e) {
            sendError(player, e.getMessage());
        }
    }

    private void pollAndPreview(final Player player, final String apiKey, final String jobId, final Location previewLocation) {
        // Uses the same polling loop and limits as pollAndPaste, but shows the finished schematic
        // through PreviewManager and makes no undo entry; handleConfirm creates one when the
        // preview is placed.
        try {
            String statusStr = "processing";
            JsonObject statusResponse = null;
            int attempts = 0;
            int maxAttempts = 120;

            while (!"completed".equals(statusStr) && !"failed".equals(statusStr) && attempts < maxAttempts) {
                Thread.sleep(plugin.getPollInterval() * 1000L);
                statusResponse = plugin.getApiClient().getStatus(apiKey, jobId);
                statusStr = statusResponse.get("status").getAsString();
                attempts++;

                if (attempts % 5 == 0) {
                    final int secs = attempts * plugin.getPollInterval();
                    Bukkit.getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            if (player.isOnline()) {
                                player.sendMessage(plugin.getMessage("prefix") + "§eGenerating... (" + secs + "s)");
                            }
                        }
                    });
                }
            }

            if ("failed".equals(statusStr)) {
                String error = statusResponse != null && statusResponse.has("error") && !statusResponse.get("error").isJsonNull()
                    ? statusResponse.get("error").getAsString() : "Unknown error";
                sendError(player, error);
                return;
            }

            if (attempts >= maxAttempts) {
                sendError(player, "Generation timed out");
                return;
            }

            final File schematicFile = plugin.getApiClient().downloadSchematic(apiKey, jobId, plugin.getSchematicsDir());

            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    try {
                        SchematicPaster paster = new SchematicPaster();
                        paster.load(schematicFile);

                        PreviewManager pm = plugin.getPreviewManager();
                        pm.showPreview(player, paster, previewLocation);

                        int blockCount = countNonAirBlocks(paster);
                        player.sendMessage(plugin.getMessage("preview-ready")
                            .replace("%blocks%", String.valueOf(blockCount)));
                        player.sendMessage(plugin.getMessage("preview-hint"));

                        // Set only after the preview appears, so /ic paste and /ic edit then
                        // target this job.
                        plugin.setLastJobId(player.getUniqueId(), jobId);
                        schematicFile.delete();
                    } catch (Exception e) {
                        player.sendMessage(plugin.getMessage("failed")
                            .replace("%reason%", "Could not preview: " + e.getMessage()));
                    } finally {
                        busyPlayers.remove(player.getUniqueId());
                    }
                }
            });
        } catch (Exception e) {
            sendError(player, e.getMessage());
        }
    }

    /**
     * Counts block ids that are not zero. The mask reads each signed byte as 0–255, so byte -1
     * becomes 255; only an id of 0 is skipped.
     */
    private int countNonAirBlocks(SchematicPaster paster) {
        byte[] ids = paster.getBlockIds();
        int count = 0;
        for (byte id : ids) {
            if ((id & 0xFF) != 0) count++;
        }
        return count;
    }

    /**
     * Callable from worker threads, because the message and the busy-flag removal run later in a
     * main-thread task. A null message is shown as "Unknown error".
     */
    private void sendError(final Player player, final String message) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                player.sendMessage(plugin.getMessage("failed").replace("%reason%", message != null ? message : "Unknown error"));
                busyPlayers.remove(player.getUniqueId());
            }
        });
    }

    /**
     * Lists canonical names only; aliases such as gen, e or mv are not shown. The sizes line
     * matches the values in parseSizeAndPrompt.
     */
    private void sendUsage(Player player) {
        player.sendMessage("§6§l--- BrinoLia Commands ---");
        player.sendMessage("§e/ic generate [size] <prompt> §7- Generate and place");
        player.sendMessage("§e/ic preview [size] <prompt> §7- Preview as hologram first");
        player.sendMessage("§e/ic preview <build-id> §7- Preview a showcase build");
        player.sendMessage("§e/ic paste <build-id> §7- Paste a showcase build");
        player.sendMessage("§e/ic confirm §7- Place the hologram preview");
        player.sendMessage("§e/ic move §7- Move preview to your position");
        player.sendMessage("§e/ic rotate §7- Rotate preview 90°");
        player.sendMessage("§e/ic cancel §7- Remove preview");
        player.sendMessage("§e/ic edit <changes> §7- Modify your last build");
        player.sendMessage("§e/ic undo §7- Undo last placement");
        player.sendMessage("§e/ic history §7- View history");
        player.sendMessage("§e/ic login <api_key> §7- Link your account");
        player.sendMessage("§7Sizes: §asmall§8(30) §emedium§8(50) §clarge§8(80) §depic§8(120) §7or §b-s <number>");
    }

    /**
     * Completes the first word by prefix against SUBCOMMANDS, e.g. "r" gives rotate and an empty
     * word gives all eleven. Only the first and second words ever get suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(partial)) completions.add(sub);
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            String partial = args[1].toLowerCase();
            // Size words are suggested only after generate, preview and their aliases. "-s" is
            // offered, but no number is suggested after it.
            if (sub.equals("generate") || sub.equals("gen") || sub.equals("g") ||
                sub.equals("preview") || sub.equals("p")) {
                String[] sizes = {"small", "medium", "large", "epic", "-s"};
                for (String s : sizes) {
                    if (s.startsWith(partial)) completions.add(s);
                }
            }
        }
        return completions;
    }
}
