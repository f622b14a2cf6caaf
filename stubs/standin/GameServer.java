// Stand-in for the game's backend server, used by tests and the example. The real server is not
// rebuilt here: this is a plain in-memory HTTP server that answers the requests the SDK makes,
// computing each reply from what it was sent. Everything is lost when it stops.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory stand-in for the game's backend server.
 *
 * <p>Every request arrives under {@value #API}. The SDK's base URL is {@link #url()}. Each route
 * is one line in {@link #routes()}: a method, a path pattern whose "{name}" segments are captured,
 * and a handler. Handlers run one at a time under the server's lock, so they may read and change
 * the state below freely.
 *
 * <p>Errors are replied as a status of 300 or more with the body
 * {"error":{"message":...,"code":status,"reason":...}}. The SDK reads "code" as the status, so it
 * always equals the HTTP status here: 4xx is a permanent failure for the SDK, 400 on the token
 * request makes it register the device anew, and 401 makes it drop its token and retry once.
 */
public final class GameServer {

    public static final String API = "/api/v3";

    static final String APP_HEADER = "X-APP-TOKEN";
    static final String AUTH_HEADER = "X-AUTH-TOKEN";
    static final String DEVICE_HEADER = "X-DEVICE-ID";

    // ---------------------------------------------------------------------------------------------
    // Requests, replies, errors and routes
    // ---------------------------------------------------------------------------------------------

    /** One incoming request, with its body already inflated when it came gzip'd. */
    public static final class Call {
        public final String method;
        public final String path;
        /** Values of the "{name}" segments of the matched pattern. */
        public final Map<String, String> params;
        /** Query parameters, decoded. A repeated name keeps its last value. */
        public final Map<String, String> query;
        public final byte[] rawBody;
        private final Headers headers;
        private JSONObject json;

        Call(String method, String path, Map<String, String> query, Headers headers, byte[] rawBody) {
            this.method = method;
            this.path = path;
            this.params = new HashMap<>();
            this.query = query;
            this.headers = headers;
            this.rawBody = rawBody;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The body as a JSON object; an empty body gives an empty object, anything else a 400. */
        public JSONObject body() {
            if (json == null) {
                String text = bodyText().trim();
                try {
                    json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    throw new ApiError(400, "Body is not a JSON object", "bad_json");
                }
            }
            return json;
        }

        public String bodyText() {
            return new String(rawBody, StandardCharsets.UTF_8);
        }
    }

    /** A reply: JSON (object or array) or raw bytes with a content type. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply ok(Object json) {
            return json(200, json);
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8",
                    String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(int status, String contentType, byte[] body) {
            return new Reply(status, contentType, body);
        }
    }

    /** Thrown by handlers; becomes the error body the SDK parses. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String reason;

        public ApiError(int status, String message, String reason) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    @FunctionalInterface
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final String[] segments;
        final Handler handler;
        final int placeholders;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.segments = split(pattern);
            this.handler = handler;
            int n = 0;
            for (String s : segments) {
                if (isPlaceholder(s)) {
                    n++;
                }
            }
            this.placeholders = n;
        }

        /** Fills params and returns true when the path fits this pattern. */
        boolean matches(String path, Map<String, String> params) {
            String[] parts = split(path);
            if (parts.length != segments.length) {
                return false;
            }
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (isPlaceholder(segments[i])) {
                    found.put(segments[i].substring(1, segments[i].length() - 1), decode(parts[i]));
                } else if (!segments[i].equals(parts[i])) {
                    return false;
                }
            }
            params.putAll(found);
            return true;
        }

        private static boolean isPlaceholder(String segment) {
            return segment.startsWith("{") && segment.endsWith("}");
        }

        private static String[] split(String path) {
            String p = path.startsWith("/") ? path.substring(1) : path;
            return p.isEmpty() ? new String[0] : p.split("/");
        }
    }

    private final List<Route> routeTable = new ArrayList<>();

    /** Adds a route; the path is given relative to {@value #API}, e.g. "/players/{id}". */
    private void route(String method, String path, Handler handler) {
        routeTable.add(new Route(method, API + path, handler));
    }

    /**
     * The route table. Paths follow ClientConfig ("%s/api/%s/<resource>[/%s]"). When two
     * patterns fit a path, the one with fewer "{name}" segments wins, so "/players/search" can sit
     * beside "/players/{id}".
     */
    private void routes() {
        route("GET", "/ping", this::ping);
        route("POST", "/profile/register", this::registerDevice);
        route("POST", "/profile", this::issueToken);
        route("PUT", "/device", this::putDevice);
        route("POST", "/statistics", this::postStatistics);
        // Cloud saves and remote content
        route("GET", "/saves", this::listSaves);
        route("POST", "/saves", this::uploadSave);
        route("GET", "/saves/{filename}", this::downloadSave);
        route("DELETE", "/saves/{filename}", this::deleteSave);
        route("GET", "/remote_content", this::listContent);
        route("GET", "/remote_content/{title}", this::contentInfo);
        route("GET", "/remote_content/{title}/file", this::contentFile);
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    private static final class Player {
        final UUID id;
        String username;
        String avatarUrl = "";
        String avatarUpdatedAt;
        final List<String> providers = new ArrayList<>();

        Player(UUID id) {
            this.id = id;
            this.username = "player-" + id.toString().substring(0, 8);
        }
    }

    private static final class Device {
        final UUID id;
        final String secret;
        UUID playerId;
        JSONObject spec;

        Device(UUID id, String secret, UUID playerId) {
            this.id = id;
            this.secret = secret;
            this.playerId = playerId;
        }
    }

    /** What an auth token stands for. */
    private static final class Session {
        final UUID playerId;
        final UUID deviceId;

        Session(UUID playerId, UUID deviceId) {
            this.playerId = playerId;
            this.deviceId = deviceId;
        }
    }

    private static final class Received {
        final String method;
        final String path;
        final JSONObject body;

        Received(String method, String path, JSONObject body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean verbose;

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    private GameServer() {
        routes();
    }

    /** Starts on 127.0.0.1 at the given port; 0 takes any free port. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer();
        server.http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-game-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    /** The main URL to give SdkMain.authenticate(apiKey, url), e.g. "http://127.0.0.1:8080". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GameServer server = start(port);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.url());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------------------------------------
    // Inspection, for tests
    // ---------------------------------------------------------------------------------------------

    /**
     * Bodies received for this method and path (e.g. "POST", "/api/v3/statistics"), in order,
     * including requests that were answered with an error. A request without a body gives an
     * empty object, and a body that is not a JSON object gives {"raw": text}.
     */
    public synchronized List<JSONObject> received(String method, String path) {
        List<JSONObject> result = new ArrayList<>();
        String wanted = normalize(path);
        for (Received r : received) {
            if (r.method.equalsIgnoreCase(method) && r.path.equals(wanted)) {
                result.add(r.body);
            }
        }
        return result;
    }

    public synchronized int count(String method, String path) {
        return received(method, path).size();
    }

    /** Every event received through POST /statistics, in order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Ids of the devices registered, in order. */
    public synchronized List<UUID> deviceIds() {
        return new ArrayList<>(devices.keySet());
    }

    /** Forgets every auth token issued, so the next authenticated request gets a 401. */
    public synchronized void expireTokens() {
        sessions.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // --- Cloud saves and remote content ---
    // ---------------------------------------------------------------------------------------------

    /** A stored file: a player's save, or an item of the remote content. */
    private static final class StoredFile {
        final UUID id = UUID.randomUUID();
        final String name;
        final String type;
        final byte[] data;
        final String updatedAt = now();

        StoredFile(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /** Saves by player, then by file name, as uploaded. */
    private final Map<UUID, Map<String, StoredFile>> saves = new HashMap<>();
    /** Remote content by title, as a test put it there. */
    private final Map<String, StoredFile> content = new LinkedHashMap<>();

    /**
     * Puts (or replaces) an item of the remote content, for tests; type is the server's name
     * ("Image", "File" or "JSON").
     */
    public synchronized void putContent(String title, String type, byte[] data) {
        content.put(title, new StoredFile(title, type, data));
    }

    private Map<String, StoredFile> savesOf(Call call) {
        return saves.computeIfAbsent(requireSession(call).playerId, id -> new LinkedHashMap<>());
    }

    /** What ServerItem.fromJson reads: id, filename, updated_at, md5, size. */
    private static JSONObject saveJson(StoredFile save) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(save.data)) {
            md5.append(String.format("%02x", b));
        }
        return new JSONObject()
                .put("id", save.id.toString())
                .put("filename", save.name)
                .put("updated_at", save.updatedAt)
                .put("md5", md5.toString())
                .put("size", save.data.length);
    }

    /** GET /saves: the calling player's saves. */
    private Reply listSaves(Call call) throws Exception {
        JSONArray array = new JSONArray();
        for (StoredFile save : savesOf(call).values()) {
            array.put(saveJson(save));
        }
        return Reply.ok(array);
    }

    /**
     * POST /saves: HttpHelper.uploadFile sends multipart/form-data with one part "content" whose
     * filename is the save's identifier. The reply is the stored save's record.
     */
    private Reply uploadSave(Call call) throws Exception {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, "Not multipart/form-data", "bad_upload");
        }
        String delimiter = "--" + type.substring(at + "boundary=".length()).trim();
        // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
        String body = new String(call.rawBody, StandardCharsets.ISO_8859_1);
        int start = body.indexOf(delimiter);
        int headersEnd = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
        int end = headersEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headersEnd);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"")
                .matcher(headersEnd < 0 ? "" : body.substring(start, headersEnd));
        if (end < 0 || !name.find() || name.group(1).isEmpty()) {
            throw new ApiError(400, "No file part with a filename", "bad_upload");
        }
        StoredFile save = new StoredFile(name.group(1), null,
                body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        savesOf(call).put(save.name, save);
        return Reply.ok(saveJson(save));
    }

    /** GET /saves/{filename}: the bytes last uploaded under that name. */
    private Reply downloadSave(Call call) {
        StoredFile save = savesOf(call).get(call.param("filename"));
        if (save == null) {
            throw new ApiError(404, "No save " + call.param("filename"), "save_not_found");
        }
        return Reply.bytes(200, "application/octet-stream", save.data);
    }

    /** DELETE /saves/{filename} */
    private Reply deleteSave(Call call) {
        if (savesOf(call).remove(call.param("filename")) == null) {
            throw new ApiError(404, "No save " + call.param("filename"), "save_not_found");
        }
        return Reply.ok(new JSONObject());
    }

    /**
     * What ContentImpl.fromJson reads: title, type, updated_at, size, attachment.url. The url is
     * relative to the main URL, as the SDK allows.
     */
    private static JSONObject contentJson(StoredFile item) throws JSONException {
        return new JSONObject()
                .put("title", item.name)
                .put("type", item.type)
                .put("updated_at", item.updatedAt)
                .put("size", item.data.length)
                .put("attachment", new JSONObject().put("url", API + "/remote_content/" + item.name + "/file"));
    }

    /** GET /remote_content */
    private Reply listContent(Call call) throws JSONException {
        requireSession(call);
        JSONArray array = new JSONArray();
        for (StoredFile item : content.values()) {
            array.put(contentJson(item));
        }
        return Reply.ok(array);
    }

    /** GET /remote_content/{title}: one item's record. */
    private Reply contentInfo(Call call) throws JSONException {
        requireSession(call);
        return Reply.ok(contentJson(contentItem(call)));
    }

    /** GET /remote_content/{title}/file: ContentImpl downloads it without a token. */
    private Reply contentFile(Call call) {
        return Reply.bytes(200, "application/octet-stream", contentItem(call).data);
    }

    private StoredFile contentItem(Call call) {
        StoredFile item = content.get(call.param("title"));
        if (item == null) {
            throw new ApiError(404, "No content " + call.param("title"), "content_not_found");
        }
        return item;
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = normalize(exchange.getRequestURI().getRawPath());
        try {
            byte[] body = readBody(exchange);
            Call call = new Call(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), body);
            synchronized (this) {
                received.add(new Received(method, path, bodyForLog(call)));
                reply = dispatch(call);
            }
        } catch (ApiError e) {
            reply = error(e);
        } catch (Exception e) {
            reply = error(new ApiError(500, String.valueOf(e), "internal"));
        }
        if (verbose) {
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Call call) throws Exception {
        try {
            String appToken = call.header(APP_HEADER);
            if (appToken == null || appToken.trim().isEmpty()) {
                throw new ApiError(401, "Missing " + APP_HEADER + " header", "app_token_missing");
            }
            Route best = null;
            boolean pathKnown = false;
            for (Route r : routeTable) {
                if (r.matches(call.path, new HashMap<>())) {
                    pathKnown = true;
                    if (r.method.equals(call.method) && (best == null || r.placeholders < best.placeholders)) {
                        best = r;
                    }
                }
            }
            if (best == null) {
                throw pathKnown
                        ? new ApiError(405, call.method + " not allowed on " + call.path, "method_not_allowed")
                        : new ApiError(404, "No route for " + call.method + " " + call.path, "not_found");
            }
            best.matches(call.path, call.params);
            return best.handler.handle(call);
        } catch (ApiError e) {
            return error(e);
        }
    }

    private static Reply error(ApiError e) {
        JSONObject inner = new JSONObject();
        JSONObject outer = new JSONObject();
        try {
            inner.put("message", e.getMessage());
            inner.put("code", e.status);
            inner.put("reason", e.reason);
            outer.put("error", inner);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return Reply.json(e.status, outer);
    }

    /** Bodies come gzip'd with Content-Encoding: gzip (from 256 bytes, or always for stats). */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding == null || !encoding.toLowerCase(Locale.ROOT).contains("gzip") || raw.length == 0) {
            return raw;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ApiError(400, "Body is not valid gzip", "bad_encoding");
        }
    }

    private static JSONObject bodyForLog(Call call) {
        try {
            return call.body();
        } catch (ApiError e) {
            JSONObject raw = new JSONObject();
            try {
                raw.put("raw", call.bodyText());
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            return raw;
        }
    }

    /** Collapses repeated slashes and drops a trailing one, so "//api/v3/ping/" is "/api/v3/ping". */
    private static String normalize(String path) {
        String p = path == null ? "/" : path.replaceAll("/{2,}", "/");
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(decode(name), decode(value));
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers for handlers
    // ---------------------------------------------------------------------------------------------

    /** The session of the call's X-AUTH-TOKEN; a missing or unknown token is a 401. */
    private Session requireSession(Call call) {
        String token = call.header(AUTH_HEADER);
        if (token == null || token.isEmpty()) {
            throw new ApiError(401, "Missing " + AUTH_HEADER + " header", "auth_token_missing");
        }
        Session session = sessions.get(token);
        if (session == null || !players.containsKey(session.playerId)) {
            throw new ApiError(401, "Unknown auth token", "auth_token_invalid");
        }
        return session;
    }

    /** The calling device: the token's device if a known token came, else X-DEVICE-ID. */
    private Device callingDevice(Call call) {
        String token = call.header(AUTH_HEADER);
        Session session = token != null ? sessions.get(token) : null;
        UUID id = session != null ? session.deviceId : parseUuid(call.header(DEVICE_HEADER));
        Device device = id != null ? devices.get(id) : null;
        if (device == null) {
            // The SDK treats a 403 whose message has "Invalid device id" as stale device
            // credentials on authenticated calls.
            throw new ApiError(403, "Invalid device id", "device_unknown");
        }
        return device;
    }

    private static UUID parseUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Dates in the SDK's own output form. DateHelper reads fractions with SimpleDateFormat's
     * "SSS", so exactly three digits are written (Instant.toString may give six, which it would
     * read as thousands of milliseconds).
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    /** The profile fields AccountImpl and UserImpl read: player_id, username, providers, avatar. */
    private static JSONObject profileJson(Player p) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("player_id", p.id.toString());
        json.put("username", p.username);
        JSONArray providers = new JSONArray();
        for (String name : p.providers) {
            providers.put(new JSONObject().put("provider", name));
        }
        json.put("providers", providers);
        json.put("avatar_url", p.avatarUrl);
        if (p.avatarUpdatedAt != null) {
            json.put("avatar_updated_at", p.avatarUpdatedAt);
        }
        return json;
    }

    // ---------------------------------------------------------------------------------------------
    // Handlers
    // ---------------------------------------------------------------------------------------------

    /** GET /ping: PingResponse reads "db_ok" and "time". */
    private Reply ping(Call call) throws JSONException {
        return Reply.ok(new JSONObject().put("db_ok", true).put("time", now()));
    }

    /**
     * POST /profile/register: DeviceCredentials.obtainCredentials sends {"player_id"?, "device"?}
     * and reads "device_id" (a UUID) and "device_secret". A known player_id gets the device; an
     * unknown one becomes a new player with that id; none gives a new player.
     */
    private Reply registerDevice(Call call) throws JSONException {
        JSONObject body = call.body();
        UUID playerId;
        if (body.isNull("player_id")) {
            playerId = UUID.randomUUID();
        } else {
            playerId = parseUuid(body.optString("player_id"));
            if (playerId == null) {
                throw new ApiError(400, "player_id is not a UUID", "bad_player_id");
            }
        }
        Player player = players.computeIfAbsent(playerId, Player::new);
        if (!player.providers.contains("device")) {
            player.providers.add("device");
        }
        Device device = new Device(UUID.randomUUID(), newSecret(), player.id);
        device.spec = body.optJSONObject("device");
        devices.put(device.id, device);
        return Reply.ok(new JSONObject()
                .put("device_id", device.id.toString())
                .put("device_secret", device.secret));
    }

    /**
     * POST /profile: the token request. DeviceCredentials sends {"device_secret"} and the device
     * id only as the X-DEVICE-ID header. An unknown device or a wrong secret is a 400, on which the
     * SDK drops its device credentials, registers anew and asks again. The reply is what
     * AccountImpl.updateId/update and UserImpl read, plus "auth_token".
     */
    private Reply issueToken(Call call) throws JSONException {
        JSONObject body = call.body();
        if (!body.has("device_secret")) {
            throw new ApiError(400, "Unsupported credentials: only device_secret is known", "bad_credentials");
        }
        UUID deviceId = parseUuid(call.header(DEVICE_HEADER));
        Device device = deviceId != null ? devices.get(deviceId) : null;
        if (device == null || !device.secret.equals(body.optString("device_secret"))) {
            throw new ApiError(400, "Invalid device credentials", "bad_credentials");
        }
        Player player = players.computeIfAbsent(device.playerId, Player::new);
        String token = newSecret();
        sessions.put(token, new Session(player.id, device.id));
        return Reply.ok(profileJson(player).put("auth_token", token));
    }

    /**
     * PUT /device: SdkCore sends {"device": spec} without a token, so the device comes from
     * X-DEVICE-ID (or from a token if one is sent).
     */
    private Reply putDevice(Call call) throws JSONException {
        Device device = callingDevice(call);
        JSONObject spec = call.body().optJSONObject("device");
        if (spec == null) {
            throw new ApiError(400, "Missing \"device\" object", "bad_device");
        }
        device.spec = spec;
        JSONObject reply = new JSONObject().put("device_id", device.id.toString());
        if (spec.has("specs_hash")) {
            reply.put("specs_hash", spec.get("specs_hash"));
        }
        return Reply.ok(reply);
    }

    /**
     * POST /statistics: EventsUploader sends {"data": "<JSON array text>"} (a string holding the
     * array, always gzip'd) without a token, and reads nothing back but the status. A 4xx other
     * than 401/403 makes it drop the pack, so malformed packs get a 400.
     */
    private Reply postStatistics(Call call) throws JSONException {
        Object data = call.body().opt("data");
        JSONArray array;
        if (data instanceof JSONArray) {
            array = (JSONArray) data;
        } else if (data instanceof String) {
            try {
                array = new JSONArray((String) data);
            } catch (JSONException e) {
                throw new ApiError(400, "\"data\" is not a JSON array", "bad_events");
            }
        } else {
            throw new ApiError(400, "Missing \"data\"", "bad_events");
        }
        String deviceId = call.header(DEVICE_HEADER);
        int accepted = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.optJSONObject(i);
            if (event != null) {
                events.add(event);
                accepted++;
            }
        }
        JSONObject reply = new JSONObject().put("received", accepted);
        if (deviceId != null) {
            reply.put("device_id", deviceId);
        }
        return Reply.ok(reply);
    }
}
