// Stand-in for the BrinoLia build service: a small HTTP server on 127.0.0.1 that answers the plug-in's API
// client for the keys it is started with. A build is computed from its request: a floored, walled room
// of the asked size, its walls chosen by the prompt; an edit raises it by a storey.
package buildservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class BuildService {
    /** wall blocks, as {id, data}, one picked by the prompt */
    private static final int[][] WALLS = {{5, 0}, {98, 0}, {45, 0}, {24, 0}, {35, 14}, {155, 0}};
    private static final int STOREY = 3;
    private static final long PROCESSING_MILLIS = 500;

    private static class Build {
        final String id = UUID.randomUUID().toString();
        final long created = System.currentTimeMillis();
        String key, prompt;
        int size, storeys;
        int[] wall;

        boolean completed() {
            return System.currentTimeMillis() - created >= PROCESSING_MILLIS;
        }

        int blockCount() {
            return size * size + storeys * STOREY * 4 * (size - 1);
        }
    }

    private final Collection<String> keys;
    private final List<Build> builds = new CopyOnWriteArrayList<>();

    private BuildService(Collection<String> keys) {
        this.keys = keys;
    }

    /** Serves on 127.0.0.1:port (0 for a free one) for these API keys. */
    public static HttpServer start(int port, Collection<String> keys) throws IOException {
        BuildService service = new BuildService(new ArrayList<>(keys));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** java buildservice.BuildService &lt;port&gt; &lt;api key&gt;... */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("BrinoLia build service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String key = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (!keys.contains(key)) {
                error(ex, 401, "Invalid API key");
                return;
            }
            JsonObject body = "POST".equals(ex.getRequestMethod())
                ? new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                : null;
            String path = ex.getRequestURI().getPath();
            if (path.equals("/generate")) {
                String prompt = body.get("prompt").getAsString();
                int[] wall = WALLS[Math.floorMod(prompt.hashCode(), WALLS.length)];
                reply(ex, 200, status(create(key, prompt, body.get("size").getAsInt(), 1, wall)));
                return;
            }
            if (path.equals("/history")) {
                JsonArray list = new JsonArray();
                for (int i = builds.size() - 1; i >= 0; i--) {
                    if (builds.get(i).key.equals(key)) list.add(status(builds.get(i)));
                }
                JsonObject history = new JsonObject();
                history.add("generations", list);
                reply(ex, 200, history);
                return;
            }
            // /generations/{id}, /generations/{id}/schematic, /generations/{id}/edit, /showcase/{id}/schematic
            String[] p = path.split("/");
            boolean showcase = p.length > 1 && p[1].equals("showcase");
            Build build = p.length > 2 ? find(p[2], showcase ? null : key) : null;
            if (build == null) {
                error(ex, 404, p.length > 2 ? "Unknown build " + p[2] : "Unknown request " + path);
                return;
            }
            String action = p[1] + (p.length > 3 ? "/" + p[3] : "");
            switch (action) {
                case "generations":
                    reply(ex, 200, status(build));
                    break;
                case "generations/edit":
                    reply(ex, 200, status(create(key, body.get("prompt").getAsString(), build.size, build.storeys + 1, build.wall)));
                    break;
                case "generations/schematic":
                case "showcase/schematic":
                    if (!build.completed()) {
                        error(ex, 409, "Build " + build.id + " is still being generated");
                        return;
                    }
                    byte[] schematic = schematic(build);
                    ex.sendResponseHeaders(200, schematic.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(schematic);
                    }
                    break;
                default:
                    error(ex, 404, "Unknown request " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 400, "Bad request: " + e);
        }
    }

    private Build create(String key, String prompt, int size, int storeys, int[] wall) {
        if (size < 2 || size > 256) throw new IllegalArgumentException("size must be 2 to 256");
        Build b = new Build();
        b.key = key;
        b.prompt = prompt;
        b.size = size;
        b.storeys = storeys;
        b.wall = wall;
        builds.add(b);
        return b;
    }

    private Build find(String id, String key) {
        for (Build b : builds) {
            if (b.id.equals(id) && (key == null || b.key.equals(key))) return b;
        }
        return null;
    }

    private static JsonObject status(Build b) {
        JsonObject o = new JsonObject();
        o.addProperty("generation_id", b.id);
        o.addProperty("status", b.completed() ? "completed" : "processing");
        o.addProperty("prompt", b.prompt);
        o.addProperty("block_count", b.blockCount());
        return o;
    }

    /** The build as an MCEdit .schematic: gzipped NBT. */
    private static byte[] schematic(Build b) throws IOException {
        int w = b.size, l = b.size, h = 1 + b.storeys * STOREY;
        byte[] ids = new byte[w * h * l];
        byte[] data = new byte[ids.length];
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    int i = (y * l + z) * w + x;
                    if (y == 0) {
                        ids[i] = 4; // cobblestone floor
                    } else if (x == 0 || z == 0 || x == w - 1 || z == l - 1) {
                        ids[i] = (byte) b.wall[0];
                        data[i] = (byte) b.wall[1];
                    }
                }
            }
        }
        return schematic(w, h, l, ids, data);
    }

    /** Blocks and data, indexed (y * l + z) * w + x, as an MCEdit .schematic. */
    public static byte[] schematic(int w, int h, int l, byte[] ids, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("Schematic");
            String[] dims = {"Width", "Height", "Length"};
            int[] sizes = {w, h, l};
            for (int i = 0; i < 3; i++) {
                out.writeByte(2);
                out.writeUTF(dims[i]);
                out.writeShort(sizes[i]);
            }
            out.writeByte(8);
            out.writeUTF("Materials");
            out.writeUTF("Alpha");
            out.writeByte(7);
            out.writeUTF("Blocks");
            out.writeInt(ids.length);
            out.write(ids);
            out.writeByte(7);
            out.writeUTF("Data");
            out.writeInt(data.length);
            out.write(data);
            out.writeByte(9); // an empty list of entities
            out.writeUTF("Entities");
            out.writeByte(10);
            out.writeInt(0);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        reply(ex, code, json);
    }

    private static void reply(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
