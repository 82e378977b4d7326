// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file's settings, read by dotted path, falling back on the defaults the plug-in ships. */
public class FileConfiguration {
    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    public FileConfiguration(File file, InputStream defaults) {
        try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
            this.values = load(in);
            this.defaults = load(defaults);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<?, ?> load(InputStream in) {
        if (in == null) return Collections.emptyMap();
        Object yaml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return yaml instanceof Map ? (Map<?, ?>) yaml : Collections.emptyMap();
    }

    private static Object find(Map<?, ?> section, String path) {
        Object value = section;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) return null;
            // Keys stay as SnakeYAML parsed them, so a key written as a number, such as 10, is
            // never found by its text here. Bukkit turns every key into a string.
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    public Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }
}
