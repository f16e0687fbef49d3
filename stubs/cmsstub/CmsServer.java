// Stand-in for the CMS: serves the content of a folder (see stubs/cms-content) over the CMS's HTTP API.
package cmsstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Endpoints (paths as in assets/app.json):
 * POST /auth {instance, key} gives {"data":{"token"}}; HEAD /download gives X-Last-Modified and POST
 * /download the content (content.json); POST /localisation/<ISO 639-2> the strings
 * (localisation/<code>.json); POST /beacons the beacon configuration (beacons.json) - these three
 * need "authorization: Bearer <token>". GET /noticeboard (noticeboard.json), HEAD/GET /magnus
 * (magnus.json), GET /files/<name>, GET /surveys/<id> (surveys/<id>.json) and GET /<name>
 * (web/<name>.html) need none. "{{cms}}" in text files becomes the server's base URL.
 */
public class CmsServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String BASE_URL_PLACEHOLDER = "{{cms}}";

    private final File mContentDir;
    private final int mPort;
    private final String mInstance;
    private final String mKey;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private volatile Date mLastModified;
    private volatile boolean mDown;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /**
     * Reads the instance, key and content date from contentDir/cms.json; port 0 picks a free port.
     */
    public CmsServer(File contentDir, int port) throws IOException {
        mContentDir = contentDir;
        mPort = port;
        JsonObject settings = new JsonParser().parse(readText(new File(contentDir, "cms.json"))).getAsJsonObject();
        mInstance = settings.get("instance").getAsString();
        mKey = settings.get("key").getAsString();
        mLastModified = Date.from(java.time.Instant.parse(settings.get("lastModified").getAsString()));
    }

    public CmsServer(File contentDir) throws IOException {
        this(contentDir, Integer.getInteger("cms.port", DEFAULT_PORT));
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(mPort), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public void setLastModified(Date lastModified) {
        mLastModified = lastModified;
    }

    /**
     * Makes the content newer: now, or a second after the current date if that is later (the
     * header has whole seconds).
     */
    public void touch() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        mLastModified = new Date(Math.max(now, mLastModified.getTime() + 1000));
    }

    /**
     * While down, every request is answered with 500.
     */
    public void setDown(boolean down) {
        mDown = down;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());

            if (mDown) {
                sendJson(exchange, 500, error("Server unavailable"));
            } else if (path.equals("/auth")) {
                if (!method.equals("POST")) {
                    sendJson(exchange, 405, error("Method not allowed"));
                } else {
                    authorize(exchange, body);
                }
            } else if (path.equals("/download")) {
                if (!method.equals("HEAD") && !method.equals("POST")) {
                    sendJson(exchange, 405, error("Method not allowed"));
                } else if (isAuthorized(exchange)) {
                    if (method.equals("HEAD")) {
                        sendLastModified(exchange);
                    } else {
                        sendData(exchange, new File(mContentDir, "content.json"));
                    }
                }
            } else if (path.startsWith("/localisation/")) {
                if (!method.equals("POST")) {
                    sendJson(exchange, 405, error("Method not allowed"));
                } else if (isAuthorized(exchange)) {
                    sendData(exchange, contentFile("localisation", path.substring("/localisation/".length()), ".json"));
                }
            } else if (path.equals("/beacons")) {
                if (!method.equals("POST")) {
                    sendJson(exchange, 405, error("Method not allowed"));
                } else if (isAuthorized(exchange)) {
                    sendData(exchange, new File(mContentDir, "beacons.json"));
                }
            } else if (!method.equals("GET") && !(method.equals("HEAD") && path.equals("/magnus"))) {
                sendJson(exchange, 405, error("Method not allowed"));
            } else if (path.equals("/noticeboard")) {
                sendData(exchange, new File(mContentDir, "noticeboard.json"));
            } else if (path.equals("/magnus")) {
                if (method.equals("HEAD")) {
                    sendLastModified(exchange);
                } else {
                    sendFile(exchange, new File(mContentDir, "magnus.json"));
                }
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, contentFile("files", path.substring("/files/".length()), ""));
            } else if (path.startsWith("/surveys/")) {
                sendFile(exchange, contentFile("surveys", path.substring("/surveys/".length()), ".json"));
            } else {
                sendFile(exchange, contentFile("web", path.substring(1), ".html"));
            }
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, byte[] body) throws IOException {
        String instance = null;
        String key = null;
        try {
            JsonObject params = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            instance = stringOrNull(params.get("instance"));
            key = stringOrNull(params.get("key"));
        } catch (JsonParseException | IllegalStateException e) {
            sendJson(exchange, 400, error("Expected a JSON object with instance and key"));
            return;
        }

        if (!mInstance.equals(instance) || !mKey.equals(key)) {
            sendJson(exchange, 401, error("Unknown instance or key"));
            return;
        }

        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        JsonObject response = new JsonObject();
        response.add("data", data);
        sendJson(exchange, 200, response.toString());
    }

    private boolean isAuthorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && mTokens.contains(header.substring("Bearer ".length()))) {
            return true;
        }
        sendJson(exchange, 401, error("Missing or unknown token"));
        return false;
    }

    private void sendLastModified(HttpExchange exchange) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(mLastModified);
        exchange.getResponseHeaders().set("X-Last-Modified", date);
        exchange.getResponseHeaders().set("Last-Modified", date);
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * Sends the JSON of the file inside {"data": ...}, as the CMS wraps its answers.
     */
    private void sendData(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            sendJson(exchange, 404, error("Not found"));
            return;
        }
        JsonElement data = new JsonParser().parse(withBaseUrl(exchange, readText(file)));
        JsonObject response = new JsonObject();
        response.add("data", data);
        sendJson(exchange, 200, response.toString());
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            sendJson(exchange, 404, error("Not found"));
            return;
        }
        String name = file.getName();
        String type = contentType(name);
        byte[] bytes = type.startsWith("image/") || type.startsWith("audio/")
                ? Files.readAllBytes(file.toPath())
                : withBaseUrl(exchange, readText(file)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        send(exchange, 200, bytes);
    }

    private void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The file folder/name+extension, or null when the name would leave the folder.
     */
    private File contentFile(String folder, String name, String extension) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        return new File(new File(mContentDir, folder), name + extension);
    }

    private String withBaseUrl(HttpExchange exchange, String text) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String baseUrl = host != null ? "http://" + host : getBaseUrl();
        return text.replace(BASE_URL_PLACEHOLDER, baseUrl);
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "json": return "application/json; charset=utf-8";
            case "kml": return "application/vnd.google-earth.kml+xml; charset=utf-8";
            case "xml": return "application/atom+xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static String error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json.toString();
    }

    private static String stringOrNull(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Runs the server by hand: [content dir (default stubs/cms-content)] [port (default cms.port or 8765)].
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/cms-content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("cms.port", DEFAULT_PORT);
        CmsServer server = new CmsServer(dir, port);
        server.start();
        System.out.println("CMS stand-in serving " + dir.getAbsolutePath() + " at " + server.getBaseUrl());
    }
}
