/*
 * Starts the plug-in and holds the state its other classes share. onEnable writes the default
 * config and loads players.properties, then builds the preview manager and API client before
 * registering the /ic command and the two listeners, so these objects exist before any command or
 * event reaches them. Each player's API key and last job id sit in one in-memory Properties map,
 * and every setter rewrites the whole file from that map.
 */
package io.brinolia.plugin;

import io.brinolia.plugin.commands.BrinoLiaCommand;
import io.brinolia.plugin.preview.PaletteEditorListener;
import io.brinolia.plugin.preview.PreviewManager;
import io.brinolia.plugin.preview.PreviewWandListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * BrinoLia's start: loads the config, the players' linked accounts and last builds, and wires up
 * the /ic command, the preview manager and the listeners.
 */
public class BrinoLiaPlugin extends JavaPlugin {
    /** "<uuid>.api-key" and "<uuid>.last-job" for each player, kept in the data folder. */
    private final Properties players = new Properties();
    private File playersFile;
    private File schematicsDir;
    private PreviewManager previewManager;
    private ApiClient apiClient;

    @Override
    public void onEnable() {
        // Runs before the first getConfig, so a fresh install gets a config.yml on disk that can
        // be edited.
        saveDefaultConfig();
        schematicsDir = new File(getDataFolder(), "schematics");
        schematicsDir.mkdirs();

        playersFile = new File(getDataFolder(), "players.properties");
        // With no file yet the map stays empty, and the first savePlayer creates the file.
        if (playersFile.exists()) {
            try (InputStream in = new FileInputStream(playersFile)) {
                players.load(in);
            } catch (IOException e) {
                getLogger().warning("Could not read " + playersFile + ": " + e.getMessage());
            }
        }

        previewManager = new PreviewManager(this);
        // If api-url is in neither config.yml nor the defaults, getString gives null and the
        // ApiClient constructor throws on replaceAll.
        apiClient = new ApiClient(getConfig().getString("api-url"));

        BrinoLiaCommand command = new BrinoLiaCommand(this);
        // getCommand gives null when "ic" is not declared in plugin.yml, and this line then
        // throws.
        getCommand("ic").setExecutor(command);
        getCommand("ic").setTabCompleter(command);

        Bukkit.getPluginManager().registerEvents(new PaletteEditorListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PreviewWandListener(this), this);
    }

    /** The text under messages.&lt;key&gt; in config.yml, with &amp; colour codes turned into §. */
    public String getMessage(String key) {
        // The key itself is the fallback text. For example, "&aDone" becomes "§aDone", while "&z"
        // stays as written because z is outside the colour and format letters.
        return getConfig().getString("messages." + key, key).replaceAll("&([0-9a-fk-or])", "\u00a7$1");
    }

    public String getApiKey(UUID player) {
        // Null for a player who never linked a key.
        return players.getProperty(player + ".api-key");
    }

    public void setApiKey(UUID player, String apiKey) {
        savePlayer(player + ".api-key", apiKey);
    }

    public String getLastJobId(UUID player) {
        return players.getProperty(player + ".last-job");
    }

    public void setLastJobId(UUID player, String jobId) {
        savePlayer(player + ".last-job", jobId);
    }

    /**
     * Synchronized so that two saves can't write the file at once. A null value throws, because
     * Properties rejects nulls.
     */
    private synchronized void savePlayer(String key, String value) {
        players.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(playersFile)) {
            players.store(out, "BrinoLia linked accounts and last builds");
        } catch (IOException e) {
            getLogger().warning("Could not save " + playersFile + ": " + e.getMessage());
        }
    }

    /** Seconds between status checks while the service builds. */
    public int getPollInterval() {
        // Gives 2 when the setting is missing or is not a number.
        return getConfig().getInt("poll-interval", 2);
    }

    public File getSchematicsDir() {
        return schematicsDir;
    }

    public PreviewManager getPreviewManager() {
        return previewManager;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }
}
