package io.brinolia.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

/**
 * Client of the BrinoLia build service at the config's api-url. Every request carries the player's
 * API key; an answer that isn't a success throws with the service's error text.
 */
public class ApiClient {
    private final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /** Starts a generation; the answer holds its generation_id. */
    public JsonObject generate(String apiKey, String prompt, String version, int size) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("prompt", prompt);
        body.addProperty("version", version);
        body.addProperty("size", size);
        return json(request(apiKey, "POST", "/generate", body));
    }

    /** A generation's status ("completed", "failed" or still running), with its error if it failed. */
    public JsonObject getStatus(String apiKey, String id) throws IOException {
        return json(request(apiKey, "GET", "/generations/" + encode(id), null));
    }

    public File downloadSchematic(String apiKey, String id, File dir) throws IOException {
        return download(request(apiKey, "GET", "/generations/" + encode(id) + "/schematic", null), new File(dir, id + ".schematic"));
    }

    /** Any completed build, by its id. */
    public File downloadShowcaseSchematic(String apiKey, String id, File dir) throws IOException {
        return download(request(apiKey, "GET", "/showcase/" + encode(id) + "/schematic", null), new File(dir, "showcase-" + id + ".schematic"));
    }

    /** Starts a new generation that changes generation id as the prompt says. */
    public JsonObject edit(String apiKey, String id, String prompt) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("prompt", prompt);
        return json(request(apiKey, "POST", "/generations/" + encode(id) + "/edit", body));
    }

    /** The key's generations, newest first. */
    public JsonObject getHistory(String apiKey) throws IOException {
        return json(request(apiKey, "GET", "/history", null));
    }

    private HttpURLConnection request(String apiKey, String method, String path, JsonObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Authorization", "Bearer " + apiKey);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        if (code / 100 != 2) {
            String reason = "HTTP " + code;
            InputStream err = conn.getErrorStream();
            if (err != null) {
                try (Scanner s = new Scanner(err, "UTF-8").useDelimiter("\\A")) {
                    reason = new JsonParser().parse(s.next()).getAsJsonObject().get("error").getAsString();
                } catch (RuntimeException notAnError) {
                    // no error text from the service: the HTTP status says it
                }
            }
            throw new IOException(reason);
        }
        return conn;
    }

    private static JsonObject json(HttpURLConnection conn) throws IOException {
        try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private static File download(HttpURLConnection conn, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static String encode(String id) throws IOException {
        return URLEncoder.encode(id, "UTF-8");
    }
}
