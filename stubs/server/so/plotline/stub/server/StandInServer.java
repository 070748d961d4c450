// Stand-in for the SDK's backend, which cannot be had here: a small local replacement used by the
// tests and by manual runs. Not part of the SDK.
package so.plotline.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's backend in one process: answers the endpoints of Network/ApiService from the data file
 * dashboard.json and from what it has been sent, keeps everything it receives, serves media files
 * and uploads. Start it in-process with {@link #start(int)} or from the command line with
 * {@code java ... so.plotline.stub.server.StandInServer <port> [seconds]}.
 * The directory holding dashboard.json and media/ is the system property "standin.dir", else the
 * first of stubs/server, ., ../stubs/server that has a dashboard.json.
 */
public final class StandInServer {

    /** One received request, as seen by the server. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Header names are matched case-insensitively. */
        public final Map<String, String> headers;
        /** The parsed JSON body of a POST, null otherwise or when malformed. */
        public final JsonObject body;
        public final String rawBody;
        public int status;
        public String response;

        Request(String method, String path, Map<String, String> headers, JsonObject body, String rawBody) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.rawBody = rawBody;
        }

        public String header(String name) {
            return headers.get(name);
        }

        public String userId() {
            return headers.get("userId");
        }

        @Override
        public String toString() {
            return method + " " + path + " " + rawBody;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Path dir;
    private Dashboard dashboard;

    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, Set<String>> registeredEvents = new LinkedHashMap<>();
    private final Set<String> registeredAttributes = new LinkedHashSet<>();
    private final Map<String, Dashboard.User> users = new HashMap<>();
    private final Map<String, JsonObject> sentConfigs = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> actions = new ArrayList<>();
    private final List<JsonObject> pages = new ArrayList<>();
    private final List<JsonObject> pushCalls = new ArrayList<>();
    private int uploadCount;

    private StandInServer(int port, Path dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text = new String(Files.readAllBytes(dir.resolve("dashboard.json")), StandardCharsets.UTF_8);
        dashboard = new Dashboard(parse(text.replace("{port}", String.valueOf(port()))).getAsJsonObject());
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port, findDir());
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL for the SDK's endpoint, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- what was received (copies, safe to read from a test thread) ----

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) if (r.path.equals(path)) out.add(r);
        return out;
    }

    public synchronized byte[] upload(String key) {
        return uploads.get(key);
    }

    /** Tracked events, each {eventName, properties, timestamp?, userId}. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    /** The attributes received for this user through "$identify" events. */
    public synchronized JsonObject attributes(String userId) {
        return user(userId).attributes.deepCopy();
    }

    public synchronized Set<String> registeredAttributes() {
        return new LinkedHashSet<>(registeredAttributes);
    }

    /** Flow, widget, story and decision actions (/sdk/flow/save-action bodies). */
    public synchronized List<JsonObject> actions() {
        return new ArrayList<>(actions);
    }

    /** Registered pages (/sdk/page/register bodies). */
    public synchronized List<JsonObject> pages() {
        return new ArrayList<>(pages);
    }

    /** Push calls, each body plus "path". */
    public synchronized List<JsonObject> pushCalls() {
        return new ArrayList<>(pushCalls);
    }

    /** The live data file contents; a test may change it, later answers follow the change. */
    public JsonObject dashboard() {
        return dashboard.data;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) headers.put(h.getKey(), h.getValue().get(0));
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8);
            JsonObject body = null;
            if (method.equals("POST")) {
                try {
                    JsonElement parsed = parse(text);
                    if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
                } catch (Exception ignored) {
                    // left null: answered with 400 below
                }
            }
            Request req = new Request(method, path, headers, body, method.equals("PUT") ? "<" + raw.length + " bytes>" : text);
            requests.add(req);
            String[] summary = {""};
            byte[] out;
            String type = "application/json; charset=utf-8";
            if (method.equals("POST") && body == null) {
                req.status = 400;
                out = json(error("malformed JSON body"));
                summary[0] = "malformed body: " + cut(text);
            } else if (method.equals("GET") && path.startsWith("/media/")) {
                Path file = dir.resolve("media").resolve(path.substring(7));
                if (path.contains("..") || !Files.isRegularFile(file)) {
                    req.status = 404;
                    out = json(error("no such media"));
                } else {
                    req.status = 200;
                    out = Files.readAllBytes(file);
                    if (path.endsWith(".json")) {
                        out = new String(out, StandardCharsets.UTF_8).replace("{port}", String.valueOf(port())).getBytes(StandardCharsets.UTF_8);
                    } else {
                        type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
                    }
                }
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                synchronized (this) {
                    uploads.put(path.substring(8), raw);
                }
                req.status = 200;
                out = json(data(new JsonObject()));
                summary[0] = "key=" + path.substring(8) + " " + raw.length + " bytes";
            } else if (method.equals("POST")) {
                JsonObject reply;
                synchronized (this) {
                    reply = post(path, headers, body, summary);
                }
                req.status = reply == null ? 404 : 200;
                out = json(reply == null ? error("unknown endpoint") : reply);
            } else {
                req.status = 404;
                out = json(error("unknown endpoint"));
            }
            req.response = type.startsWith("application/json") ? new String(out, StandardCharsets.UTF_8) : "<" + out.length + " bytes>";
            System.out.println(method + " " + path + " user=" + headers.get("userId") + " -> " + req.status
                    + (summary[0].isEmpty() ? (body == null ? "" : " " + cut(text)) : " " + summary[0]));
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(req.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    /** Answers one POST; null = unknown path. Runs under the server lock. */
    private JsonObject post(String path, Map<String, String> headers, JsonObject body, String[] summary) {
        String userId = headers.get("userId");
        switch (path) {
            case "/sdk/init": {
                if (body.has("userId") && body.get("userId").isJsonPrimitive()) userId = body.get("userId").getAsString();
                Dashboard.User user = user(userId);
                Set<String> eventNames = new LinkedHashSet<>(registeredEvents.keySet());
                JsonObject config = dashboard.config(userId, user, eventNames, registeredAttributes);
                String version = hash(GSON.toJson(config));
                config.addProperty("configVersion", version);
                sentConfigs.put(version, config);
                JsonElement known = body.get("configVersion");
                JsonObject old = known != null && known.isJsonPrimitive() ? sentConfigs.get(known.getAsString()) : null;
                if (old != null) {
                    JsonArray patch = JsonDiff.diff(old, config);
                    JsonObject d = new JsonObject();
                    d.addProperty("patchString", GSON.toJson(patch));
                    summary[0] = "patch " + known.getAsString() + " -> " + version + " (" + patch.size() + " ops)";
                    return data(d);
                }
                summary[0] = "full config " + version + " (" + config.getAsJsonArray("flows").size() + " flows, "
                        + config.getAsJsonArray("widgets").size() + " widgets, " + config.getAsJsonArray("featureFlags").size() + " flags)";
                return data(config);
            }
            case "/sdk/event/register": {
                String name = str(body, "eventName");
                Set<String> props = registeredEvents.computeIfAbsent(name, k -> new LinkedHashSet<>());
                for (JsonElement p : arr(body, "properties")) props.add(p.getAsString());
                summary[0] = "event " + name + " " + props;
                return data(new JsonObject());
            }
            case "/sdk/attribute/register": {
                for (JsonElement a : arr(body, "attributes")) registeredAttributes.add(a.getAsString());
                summary[0] = "attributes " + arr(body, "attributes");
                return data(new JsonObject());
            }
            case "/sdk/event/track": {
                Set<String> changed = new LinkedHashSet<>();
                List<String> names = new ArrayList<>();
                for (JsonElement e : arr(body, "events")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject event = e.getAsJsonObject().deepCopy();
                    event.addProperty("userId", userId);
                    events.add(event);
                    String name = str(event, "eventName");
                    JsonObject props = event.has("properties") && event.get("properties").isJsonObject()
                            ? event.getAsJsonObject("properties") : new JsonObject();
                    names.add(name + (props.size() > 0 ? props.toString() : ""));
                    if ("$identify".equals(name)) {
                        JsonObject attrs = user(userId).attributes;
                        for (Map.Entry<String, JsonElement> p : props.entrySet()) {
                            if (!p.getValue().equals(attrs.get(p.getKey()))) changed.add(p.getKey());
                            attrs.add(p.getKey(), p.getValue().deepCopy());
                        }
                    }
                }
                summary[0] = "events " + cut(names.toString());
                JsonObject d = new JsonObject();
                JsonArray updated = dashboard.widgetsUsing(changed);
                if (updated.size() > 0) {
                    d.add("updatedWidgets", updated);
                    summary[0] += " -> updatedWidgets " + updated.size();
                }
                return data(d);
            }
            case "/sdk/campaign/trigger": {
                JsonObject d = dashboard.trigger(body, user(userId));
                summary[0] = "event " + str(body, "eventName") + " eligible " + ids(arr(body, "campaigns")) + " -> "
                        + str(d, "campaignType") + (d.has("newFlowsNotShown") ? " control " + d.get("newFlowsNotShown") : "")
                        + (d.has("newJourneysNotEntered") ? " control " + d.get("newJourneysNotEntered") : "");
                return data(d);
            }
            case "/sdk/save-response":
                summary[0] = "study " + str(body, "studyId") + " step " + str(body, "stepId") + " answers "
                        + arr(body, "answers") + " completed " + body.get("completed");
                return data(new JsonObject());
            case "/sdk/flow/save-action":
                summary[0] = str(body, "source") + " " + (body.has("storyId") ? str(body, "storyId") + "/" + str(body, "slideId") : str(body, "id"))
                        + " " + str(body, "action") + (str(body, "text").isEmpty() ? "" : " \"" + str(body, "text") + "\"");
                return keep(actions, body, userId);
            case "/sdk/feature-flag/save-action":
                summary[0] = "flags " + ids(arr(body, "flags"));
                return data(new JsonObject());
            case "/sdk/page/get-upload-url": {
                String key = "page-" + (++uploadCount) + "-" + hash(str(body, "page") + System.nanoTime()).substring(0, 6) + ".png";
                JsonObject reply = new JsonObject();
                reply.addProperty("key", key);
                reply.addProperty("url", url() + "upload/" + key);
                summary[0] = "page " + str(body, "page") + " token " + headers.get("test-user-token") + " -> " + key;
                return reply;
            }
            case "/sdk/page/register":
                summary[0] = "page " + str(body, "page") + " key " + str(body, "key") + " " + arr(body, "elements").size() + " elements";
                return keep(pages, body, userId);
            case "/sdk/page/remove-page-capture-user": {
                JsonObject settings = dashboard.data.getAsJsonObject("settings");
                String who = body.has("userId") ? str(body, "userId") : userId;
                if (settings != null && settings.get("pageCaptureUsers") instanceof JsonObject) {
                    settings.getAsJsonObject("pageCaptureUsers").remove(who);
                }
                summary[0] = "removed " + who;
                return data(new JsonObject());
            }
            case "/sdk/push/save-permission":
            case "/sdk/push/token/register":
            case "/sdk/push/save-action": {
                JsonObject call = body.deepCopy();
                call.addProperty("path", path);
                summary[0] = cut(body.toString());
                return keep(pushCalls, call, userId);
            }
            default:
                return null;
        }
    }

    private JsonObject keep(List<JsonObject> list, JsonObject body, String userId) {
        JsonObject copy = body.deepCopy();
        copy.addProperty("userId", userId);
        list.add(copy);
        return data(new JsonObject());
    }

    private Dashboard.User user(String userId) {
        return users.computeIfAbsent(String.valueOf(userId), k -> new Dashboard.User());
    }

    // ---- helpers ----

    /** Strict JSON parse of a whole text; throws on anything that is not one JSON value. */
    static JsonElement parse(String text) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(false);
        JsonElement e = GSON.getAdapter(JsonElement.class).read(reader);
        if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("trailing text");
        return e;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<String> ids(JsonArray list) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : list) out.add(e.isJsonObject() ? str(e.getAsJsonObject(), e.getAsJsonObject().has("id") ? "id" : "key") : e.toString());
        return out;
    }

    private static JsonObject data(JsonObject d) {
        JsonObject o = new JsonObject();
        o.add("data", d);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static byte[] json(JsonObject o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static String cut(String s) {
        return s.length() > 160 ? s.substring(0, 157) + "..." : s;
    }

    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path findDir() throws IOException {
        String prop = System.getProperty("standin.dir");
        if (prop != null) return Paths.get(prop);
        for (String c : new String[]{"stubs/server", ".", "../stubs/server"}) {
            if (Files.isRegularFile(Paths.get(c, "dashboard.json"))) return Paths.get(c);
        }
        throw new IOException("dashboard.json not found (set -Dstandin.dir=<dir>)");
    }

    /** args: port (0 = free port, default 8080), seconds to run (default 600). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 600;
        StandInServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server on " + server.url() + " (data " + server.dir.toAbsolutePath().normalize()
                + "), stops after " + seconds + " s or on Ctrl-C");
        Thread.sleep(seconds * 1000);
        System.out.println("Stand-in server stopping");
        System.exit(0);
    }
}
