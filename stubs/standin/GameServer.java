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
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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
        final Map<String, String> headers = new LinkedHashMap<>();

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

        /** Adds a response header, e.g. X-PARTIAL-CONTENT on a page that more messages follow. */
        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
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
        // Accounts and users
        route("GET", "/profile", this::getProfile);
        route("PATCH", "/profile", this::patchProfile);
        route("GET", "/profile/link_code", this::getLinkCode);
        route("POST", "/profile/link", this::linkProfile);
        route("GET", "/players/{id}", this::getPlayer);
        route("POST", "/players/search", this::searchPlayers);
        route("GET", "/avatars/{id}", this::getAvatar);
        // In-app purchases
        route("GET", "/in_app_purchases", this::listOffers);
        route("POST", "/in_app_purchases/begin", this::beginOrder);
        route("POST", "/in_app_purchases/validate", this::validatePurchase);
        route("PUT", "/in_app_purchases/consume", this::consumePurchase);
        route("GET", "/purchase_logs/pending", this::pendingOrders);
        route("GET", "/purchase_logs/{id}", this::getOrder);
        route("PUT", "/purchase_logs/{id}/confirm", this::confirmOrder);
        // Cloud saves and remote content
        route("GET", "/saves", this::listSaves);
        route("POST", "/saves", this::uploadSave);
        route("GET", "/saves/{filename}", this::downloadSave);
        route("DELETE", "/saves/{filename}", this::deleteSave);
        route("GET", "/remote_content", this::listContent);
        route("GET", "/remote_content/{title}", this::contentInfo);
        route("GET", "/remote_content/{title}/file", this::contentFile);
        // Chats
        route("GET", "/chats/{id}", this::getChat);
        route("GET", "/chats/{id}/messages", this::getChatMessages);
        route("POST", "/chats/{id}/messages", this::postChatMessage);
        // Achievements, leaderboards, competitions and gifts
        route("GET", "/achievements", this::queryAchievements);
        route("DELETE", "/achievements", this::resetAchievements);
        route("POST", "/achievements/{id}/reveal", call -> changeAchievement(call, false));
        route("POST", "/achievements/{id}/unlock", call -> changeAchievement(call, true));
        route("GET", "/leaderboards", this::queryLeaderboards);
        route("POST", "/leaderboards/scores", this::postScore);
        route("GET", "/leaderboards/{id}/rank", this::queryRank);
        route("GET", "/leaderboards/{id}/scores", this::queryScores);
        route("GET", "/competitions", this::queryCompetitions);
        route("GET", "/competitions/{id}", this::queryCompetition);
        route("GET", "/competitions/{id}/info", this::queryCompetitionInfo);
        route("GET", "/gifts", this::queryGifts);
        route("POST", "/gifts", this::sendGift);
        route("PATCH", "/gifts/{id}", this::consumeGift);
        route("POST", "/gifts/recipients", this::queryRecipients);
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
    // --- Achievements, leaderboards, competitions and gifts ---
    // The server holds no catalogue of its own: tests define achievements, leaderboards and
    // competitions with the add* methods below. What players do (reveals, unlocks, scores, gifts)
    // is kept as they send it, and ranks are computed from the posted scores.
    // ---------------------------------------------------------------------------------------------

    /** A gift is not eligible again from the same sender to the same recipient for this long. */
    static final long GIFT_COOLDOWN_SEC = 24 * 3600;
    /** Each period of a competition lasts this long, counted from the server's start. */
    static final long PERIOD_SEC = 24 * 3600;

    private static final class SentGift {
        final UUID sender;
        final UUID recipient;
        final long sentAt = System.currentTimeMillis();
        final JSONObject json;
        boolean consumed;

        SentGift(UUID sender, UUID recipient, JSONObject json) {
            this.sender = sender;
            this.recipient = recipient;
            this.json = json;
        }
    }

    private final long startedAt = System.currentTimeMillis();
    /** Definitions as the tests gave them, keyed by "friendly_id". */
    private final Map<String, JSONObject> achievementDefs = new LinkedHashMap<>();
    private final Map<String, JSONObject> leaderboardDefs = new LinkedHashMap<>();
    private final Map<String, JSONObject> competitionDefs = new LinkedHashMap<>();
    /** Per player and achievement, the fields the player's reveals and unlocks set. */
    private final Map<UUID, Map<String, JSONObject>> achievementStates = new HashMap<>();
    /** Per "leaderboard/period", each player's best score: {"points", "updated_at"}. */
    private final Map<String, Map<UUID, JSONObject>> scores = new HashMap<>();
    private final List<SentGift> gifts = new ArrayList<>();

    /**
     * For tests: an achievement every player has, {"friendly_id", "name", "description", "max"?}.
     * It is hidden and locked until the player reveals or unlocks it.
     */
    public synchronized void addAchievement(JSONObject definition) {
        achievementDefs.put(definition.optString("friendly_id"), definition);
    }

    /**
     * For tests: a leaderboard, {"friendly_id", "name", "interval", "sort_type"?,
     * "current_period"?}. A sort_type of 1 (or none) ranks the fewest points first.
     */
    public synchronized void addLeaderboard(JSONObject definition) {
        leaderboardDefs.put(definition.optString("friendly_id"), definition);
    }

    /**
     * For tests: a competition, {"friendly_id", "name", "current_period"?}. Its scores are those of
     * the leaderboard of the same id, which the test adds too; it has one stage for all players.
     */
    public synchronized void addCompetition(JSONObject definition) {
        competitionDefs.put(definition.optString("friendly_id"), definition);
    }

    /** GET /achievements: every achievement, with the caller's state. */
    private Reply queryAchievements(Call call) throws JSONException {
        Session session = requireSession(call);
        JSONArray list = new JSONArray();
        for (JSONObject definition : achievementDefs.values()) {
            list.put(achievementJson(session.playerId, definition));
        }
        return Reply.ok(list);
    }

    /** DELETE /achievements: forgets the caller's reveals and unlocks. */
    private Reply resetAchievements(Call call) {
        achievementStates.remove(requireSession(call).playerId);
        return Reply.ok(new JSONObject());
    }

    /**
     * POST /achievements/{id}/reveal and /unlock: the reply is the achievement as
     * AchievementState.fromJson reads it. An unlock also reveals it and fills its progress.
     */
    private Reply changeAchievement(Call call, boolean unlock) throws JSONException {
        Session session = requireSession(call);
        JSONObject definition = achievementDefs.get(call.param("id"));
        if (definition == null) {
            throw new ApiError(404, "No achievement " + call.param("id"), "not_found");
        }
        JSONObject state = achievementStates.computeIfAbsent(session.playerId, k -> new HashMap<>())
                .computeIfAbsent(call.param("id"), k -> new JSONObject());
        state.put("visible", true);
        if (unlock) {
            state.put("unlocked", true).put("progress", definition.optInt("max", 1));
        }
        return Reply.ok(achievementJson(session.playerId, definition));
    }

    /** The definition with the fields the player's actions set; none are added before any. */
    private JSONObject achievementJson(UUID playerId, JSONObject definition) throws JSONException {
        JSONObject json = new JSONObject(definition.toString());
        JSONObject state = achievementStates.getOrDefault(playerId, new HashMap<>())
                .get(definition.optString("friendly_id"));
        if (state != null) {
            for (Iterator<String> keys = state.keys(); keys.hasNext();) {
                String key = keys.next();
                json.put(key, state.get(key));
            }
        }
        return json;
    }

    /** GET /leaderboards: the leaderboards defined. */
    private Reply queryLeaderboards(Call call) {
        requireSession(call);
        return Reply.ok(new JSONArray(leaderboardDefs.values()));
    }

    /**
     * POST /leaderboards/scores: {"points", "leaderboard_ids", "period"?, "updated_at"?}. Without a
     * period the score goes to each leaderboard's current one. A player keeps the best score.
     */
    private Reply postScore(Call call) throws JSONException {
        Session session = requireSession(call);
        JSONObject body = call.body();
        JSONArray ids = body.optJSONArray("leaderboard_ids");
        if (ids == null || !body.has("points")) {
            throw new ApiError(400, "Missing \"points\" or \"leaderboard_ids\"", "bad_score");
        }
        for (int i = 0; i < ids.length(); i++) {
            if (!leaderboardDefs.containsKey(ids.getString(i))) {
                throw new ApiError(404, "No leaderboard " + ids.getString(i), "not_found");
            }
        }
        double points = body.getDouble("points");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject definition = leaderboardDefs.get(ids.getString(i));
            int period = body.optInt("period", definition.optInt("current_period"));
            Map<UUID, JSONObject> board = scores.computeIfAbsent(ids.getString(i) + "/" + period, k -> new HashMap<>());
            JSONObject old = board.get(session.playerId);
            boolean ascending = definition.optInt("sort_type", 1) == 1;
            if (old == null || (ascending ? points < old.getDouble("points") : points > old.getDouble("points"))) {
                board.put(session.playerId, new JSONObject().put("points", points)
                        .put("updated_at", body.optString("updated_at", now())));
            }
        }
        return Reply.ok(new JSONObject());
    }

    /**
     * The scores of a leaderboard in the "period" asked (else its current one), best first, each
     * with its "rank" from 1 and its "player". "competition_stage" is not read: there is one stage.
     */
    private List<JSONObject> ranking(String id, Call call) throws JSONException {
        JSONObject definition = leaderboardDefs.get(id);
        if (definition == null) {
            throw new ApiError(404, "No leaderboard " + id, "not_found");
        }
        String period = call.query.getOrDefault("period", String.valueOf(definition.optInt("current_period")));
        List<Map.Entry<UUID, JSONObject>> entries =
                new ArrayList<>(scores.getOrDefault(id + "/" + period, new HashMap<>()).entrySet());
        entries.sort(Comparator.comparingDouble(e -> e.getValue().optDouble("points")));
        if (definition.optInt("sort_type", 1) != 1) {
            Collections.reverse(entries);
        }
        List<JSONObject> ranking = new ArrayList<>();
        for (Map.Entry<UUID, JSONObject> e : entries) {
            ranking.add(new JSONObject(e.getValue().toString()).put("rank", ranking.size() + 1)
                    .put("player", profileJson(players.get(e.getKey()))));
        }
        return ranking;
    }

    private static long rankOf(List<JSONObject> ranking, UUID playerId) throws JSONException {
        for (JSONObject entry : ranking) {
            if (entry.getJSONObject("player").getString("player_id").equals(playerId.toString())) {
                return entry.getLong("rank");
            }
        }
        return -1;
    }

    /** GET /leaderboards/{id}/rank: the caller's entry, or {} without a score. */
    private Reply queryRank(Call call) throws JSONException {
        Session session = requireSession(call);
        List<JSONObject> ranking = ranking(call.param("id"), call);
        long rank = rankOf(ranking, session.playerId);
        return Reply.ok(rank > 0 ? ranking.get((int) rank - 1) : new JSONObject());
    }

    /**
     * GET /leaderboards/{id}/scores: the entries ranked "from" to "to" (both included), and those
     * within "include_player_window" ranks of the caller.
     */
    private Reply queryScores(Call call) throws JSONException {
        Session session = requireSession(call);
        List<JSONObject> ranking = ranking(call.param("id"), call);
        long from = Long.parseLong(call.query.getOrDefault("from", "1"));
        long to = Long.parseLong(call.query.getOrDefault("to", String.valueOf(ranking.size())));
        long window = Long.parseLong(call.query.getOrDefault("include_player_window", "-1"));
        long own = rankOf(ranking, session.playerId);
        JSONArray list = new JSONArray();
        for (JSONObject entry : ranking) {
            long rank = entry.getLong("rank");
            if ((rank >= from && rank <= to) || (own > 0 && Math.abs(rank - own) <= window)) {
                list.put(entry);
            }
        }
        return Reply.ok(list);
    }

    /** The competition in a period, with the end of the period and its one stage. */
    private JSONObject competitionJson(JSONObject definition, int period) throws JSONException {
        String ends = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startedAt + (period + 1) * PERIOD_SEC * 1000),
                ZoneOffset.UTC).format(TIME);
        long endsInSec = Math.max(0, (startedAt + (period + 1) * PERIOD_SEC * 1000 - System.currentTimeMillis()) / 1000);
        Map<UUID, JSONObject> board = scores.getOrDefault(definition.optString("friendly_id") + "/" + period, new HashMap<>());
        JSONObject stage = new JSONObject().put("number", 1).put("nb_players", board.size())
                .put("ends_at", ends).put("ends_at_sec", endsInSec);
        return new JSONObject(definition.toString()).put("current_period", period)
                .put("current_period_ends_on", ends).put("current_period_ends_on_sec", endsInSec)
                .put("current_stage_ends_at", ends).put("current_stage_ends_at_sec", endsInSec)
                .put("stages", new JSONArray().put(stage));
    }

    private JSONObject competitionDefinition(Call call) {
        JSONObject definition = competitionDefs.get(call.param("id"));
        if (definition == null) {
            throw new ApiError(404, "No competition " + call.param("id"), "not_found");
        }
        return definition;
    }

    /** GET /competitions: the competitions the caller has a score in, in their current period. */
    private Reply queryCompetitions(Call call) throws JSONException {
        Session session = requireSession(call);
        JSONArray list = new JSONArray();
        for (JSONObject definition : competitionDefs.values()) {
            int period = definition.optInt("current_period");
            if (scores.getOrDefault(definition.optString("friendly_id") + "/" + period, new HashMap<>())
                    .containsKey(session.playerId)) {
                list.put(competitionJson(definition, period));
            }
        }
        return Reply.ok(list);
    }

    /** GET /competitions/{id}?period=: the competition in the period asked, else its current one. */
    private Reply queryCompetition(Call call) throws JSONException {
        requireSession(call);
        JSONObject definition = competitionDefinition(call);
        String period = call.query.getOrDefault("period", String.valueOf(definition.optInt("current_period")));
        return Reply.ok(competitionJson(definition, Integer.parseInt(period)));
    }

    /** GET /competitions/{id}/info: the competition in its current period, without stages. */
    private Reply queryCompetitionInfo(Call call) throws JSONException {
        requireSession(call);
        JSONObject definition = competitionDefinition(call);
        JSONObject json = competitionJson(definition, definition.optInt("current_period"));
        json.remove("stages");
        return Reply.ok(json);
    }

    /** Seconds until the sender may send the bundle to the recipient again; 0 when it may now. */
    private long giftCooldown(UUID sender, String recipient, String bundleId) {
        long cooldown = 0;
        for (SentGift gift : gifts) {
            if (gift.sender.equals(sender) && gift.recipient.toString().equals(recipient)
                    && gift.json.optString("bundle_id").equals(bundleId)) {
                long left = (gift.sentAt + GIFT_COOLDOWN_SEC * 1000 - System.currentTimeMillis() + 999) / 1000;
                cooldown = Math.max(cooldown, left);
            }
        }
        return cooldown;
    }

    /** GET /gifts: the caller's gifts not yet consumed. */
    private Reply queryGifts(Call call) {
        Session session = requireSession(call);
        JSONArray list = new JSONArray();
        for (SentGift gift : gifts) {
            if (gift.recipient.equals(session.playerId) && !gift.consumed) {
                list.put(gift.json);
            }
        }
        return Reply.ok(list);
    }

    /**
     * POST /gifts: {"bundle_id", "player_id", "payload"?} from the caller to a known player, once
     * per cooldown for the same bundle and recipient.
     */
    private Reply sendGift(Call call) throws JSONException {
        Session session = requireSession(call);
        JSONObject body = call.body();
        UUID recipient = parseUuid(body.optString("player_id"));
        if (recipient == null || !players.containsKey(recipient)) {
            throw new ApiError(404, "No player " + body.optString("player_id"), "not_found");
        }
        String bundleId = body.optString("bundle_id");
        if (bundleId.isEmpty()) {
            throw new ApiError(400, "Missing \"bundle_id\"", "bad_gift");
        }
        if (giftCooldown(session.playerId, recipient.toString(), bundleId) > 0) {
            throw new ApiError(409, "The recipient is not eligible for this gift yet", "gift_cooldown");
        }
        JSONObject json = new JSONObject().put("id", UUID.randomUUID().toString()).put("bundle_id", bundleId)
                .put("created_at", now()).put("sender", profileJson(players.get(session.playerId)));
        json.putOpt("payload", body.opt("payload"));
        gifts.add(new SentGift(session.playerId, recipient, json));
        return Reply.ok(json);
    }

    /** PATCH /gifts/{id}: consumes one of the caller's gifts. */
    private Reply consumeGift(Call call) {
        Session session = requireSession(call);
        for (SentGift gift : gifts) {
            if (gift.json.optString("id").equals(call.param("id")) && gift.recipient.equals(session.playerId)
                    && !gift.consumed) {
                gift.consumed = true;
                return Reply.ok(new JSONObject());
            }
        }
        throw new ApiError(404, "No gift " + call.param("id"), "not_found");
    }

    /** POST /gifts/recipients: {"bundle_id", "player_ids"}: whether the caller may send each one the bundle. */
    private Reply queryRecipients(Call call) throws JSONException {
        Session session = requireSession(call);
        JSONObject body = call.body();
        JSONArray ids = body.optJSONArray("player_ids");
        if (ids == null) {
            throw new ApiError(400, "Missing \"player_ids\"", "bad_recipients");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            long cooldown = giftCooldown(session.playerId, ids.getString(i), body.optString("bundle_id"));
            JSONObject status = new JSONObject().put("player_id", ids.getString(i)).put("is_eligible", cooldown == 0);
            if (cooldown > 0) {
                status.put("cooldown_sec", cooldown).put("cooldown_at", ZonedDateTime.ofInstant(
                        Instant.now().plusSeconds(cooldown), ZoneOffset.UTC).format(TIME));
            }
            list.put(status);
        }
        return Reply.ok(list);
    }

    // ---------------------------------------------------------------------------------------------
    // --- Chats ---
    // ---------------------------------------------------------------------------------------------

    /** A chat room: what a test set, the players that reached it and the messages posted to it. */
    private static final class ChatRoom {
        final String id;
        String subject;
        boolean isPrivate;
        final String createdAt = now();
        String updatedAt = createdAt;
        final List<UUID> players = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();

        ChatRoom(String id) {
            this.id = id;
        }
    }

    private final Map<String, ChatRoom> chats = new LinkedHashMap<>();
    private int chatPageSize = 100;

    /** Creates the chat, or changes its subject and privacy if it exists. For tests. */
    public synchronized void chat(String id, String subject, boolean isPrivate) {
        ChatRoom chat = chats.computeIfAbsent(id, ChatRoom::new);
        chat.subject = subject;
        chat.isPrivate = isPrivate;
        chat.updatedAt = now();
    }

    /** The most messages one GET /chats/{id}/messages page holds. For tests. */
    public synchronized void chatPageSize(int size) {
        chatPageSize = size;
    }

    /** The chat of the path, with the calling player counted as online there; unknown is a 404. */
    private ChatRoom chatOf(Call call) {
        Session session = requireSession(call);
        ChatRoom chat = chats.get(call.param("id"));
        if (chat == null) {
            throw new ApiError(404, "Chat not found", "chat_not_found");
        }
        if (!chat.players.contains(session.playerId)) {
            chat.players.add(session.playerId);
        }
        return chat;
    }

    private static int indexOfMessage(ChatRoom chat, String id) {
        for (int i = 0; i < chat.messages.size(); i++) {
            if (chat.messages.get(i).optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** GET /chats/{id}: ChatInfoImpl reads friendly_id, subject, is_private, the dates and nb_players_online. */
    private Reply getChat(Call call) throws JSONException {
        ChatRoom chat = chatOf(call);
        return Reply.ok(new JSONObject()
                .put("friendly_id", chat.id)
                .put("subject", chat.subject)
                .put("is_private", chat.isPrivate)
                .put("created_at", chat.createdAt)
                .put("updated_at", chat.updatedAt)
                .put("nb_players_online", chat.players.size()));
    }

    /**
     * GET /chats/{id}/messages?forward&since&before&limit: the messages strictly between "since"
     * and "before" (ids of posted messages), at most "limit" (or a page) and one page. Forward gives the
     * oldest first after "since", otherwise the newest first before "before". X-PARTIAL-CONTENT
     * is set when more messages are left in that direction.
     */
    private Reply getChatMessages(Call call) {
        ChatRoom chat = chatOf(call);
        int from = call.query.containsKey("since") ? indexOfMessage(chat, call.query.get("since")) + 1 : 0;
        int till = call.query.containsKey("before") ? indexOfMessage(chat, call.query.get("before")) : -1;
        if (till < 0) {
            till = chat.messages.size();
        }
        int limit;
        try {
            limit = Math.min(Integer.parseInt(call.query.getOrDefault("limit", String.valueOf(chatPageSize))), chatPageSize);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "\"limit\" is not a number", "bad_limit");
        }
        boolean forward = "true".equals(call.query.get("forward"));
        JSONArray page = new JSONArray();
        for (int i = 0; i < limit && from + i < till; i++) {
            page.put(chat.messages.get(forward ? from + i : till - 1 - i));
        }
        Reply reply = Reply.ok(page);
        if (page.length() < till - from) {
            reply.header("X-PARTIAL-CONTENT", "true");
        }
        return reply;
    }

    /**
     * POST /chats/{id}/messages: ChatImpl sends {"message_id", "message", "expires_in"?} and reads
     * nothing back but the status. An id the chat already has is a 409 "collision", on which the
     * SDK sends the message again under a new id.
     */
    private Reply postChatMessage(Call call) throws JSONException {
        ChatRoom chat = chatOf(call);
        JSONObject body = call.body();
        UUID id = parseUuid(body.optString("message_id", null));
        if (id == null) {
            throw new ApiError(400, "message_id is not a UUID", "bad_message_id");
        }
        if (body.optString("message").isEmpty()) {
            throw new ApiError(400, "Chat message is empty", "empty_message");
        }
        if (indexOfMessage(chat, id.toString()) >= 0) {
            throw new ApiError(409, "Message id is taken", "collision");
        }
        chat.updatedAt = now();
        JSONObject message = new JSONObject()
                .put("id", id.toString())
                .put("message", body.getString("message"))
                .put("created_at", chat.updatedAt);
        if (body.has("expires_in")) {
            message.put("expires_in", body.getInt("expires_in"));
        }
        chat.messages.add(message);
        return Reply.ok(new JSONObject().put("id", id.toString()));
    }

    // ---------------------------------------------------------------------------------------------
    // --- Accounts and users ---
    // ---------------------------------------------------------------------------------------------

    /** External identities linked through POST /profile/link: "provider:value" to its player. */
    private final Map<String, UUID> identities = new LinkedHashMap<>();
    /** Link codes handed out by GET /profile/link_code. */
    private final Map<String, LinkCode> linkCodes = new HashMap<>();
    private final Map<UUID, String> metadata = new HashMap<>();
    private final Map<UUID, byte[]> avatars = new HashMap<>();

    private static final class LinkCode {
        final UUID playerId;
        final ZonedDateTime expiringAt;

        LinkCode(UUID playerId, ZonedDateTime expiringAt) {
            this.playerId = playerId;
            this.expiringAt = expiringAt;
        }
    }

    /** Gives the player an avatar, served at GET /avatars/{id} and named in its profile. */
    public synchronized void setAvatar(UUID playerId, byte[] image) {
        Player player = players.get(playerId);
        avatars.put(playerId, image);
        player.avatarUrl = url() + API + "/avatars/" + playerId;
        player.avatarUpdatedAt = now();
    }

    /** The player a registered device belongs to, or null for an unknown device. */
    public synchronized UUID deviceOwner(UUID deviceId) {
        Device device = devices.get(deviceId);
        return device != null ? device.playerId : null;
    }

    /** Forgets every registered device, so the next token request with stored credentials is a 400. */
    public synchronized void forgetDevices() {
        devices.clear();
    }

    /** The profile and the metadata stored for it, as GET and PATCH /profile reply. */
    private JSONObject profileWithMetadata(Player player) throws JSONException {
        JSONObject json = profileJson(player);
        if (metadata.containsKey(player.id)) {
            json.put("metadata", metadata.get(player.id));
        }
        return json;
    }

    /** GET /profile: the token's player; AccountImpl.update reads username and providers. */
    private Reply getProfile(Call call) throws JSONException {
        return Reply.ok(profileWithMetadata(players.get(requireSession(call).playerId)));
    }

    /** PATCH /profile: updateAccountMetadata sends {"metadata": string}. */
    private Reply patchProfile(Call call) throws JSONException {
        Player player = players.get(requireSession(call).playerId);
        if (!call.body().has("metadata")) {
            throw new ApiError(400, "Missing \"metadata\"", "bad_metadata");
        }
        metadata.put(player.id, call.body().optString("metadata"));
        return Reply.ok(profileWithMetadata(player));
    }

    /** GET /profile/link_code: a code that names the token's player for ten minutes. */
    private Reply getLinkCode(Call call) throws JSONException {
        Session session = requireSession(call);
        String code = newSecret().substring(0, 8);
        ZonedDateTime expiringAt = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(10);
        linkCodes.put(code, new LinkCode(session.playerId, expiringAt));
        return Reply.ok(new JSONObject().put("code", code).put("expiring_at", expiringAt.format(TIME)));
    }

    /**
     * POST /profile/link: the token's player links the credentials that Credentials put in the
     * body: "device_secret" (with X-DEVICE-ID), "link_code", "facebook_token", "google_token",
     * "google_play_games_token", "huawei_token", "kongregate_data" with "kongregate_token", or
     * OAuth pairs with a "provider". Credentials nobody has yet join the player. Credentials of
     * another player are moved to this one only with "strategy": "relink", and that other player
     * comes back as "linked_profile" with a token of its own. A link code names its player and has
     * nothing to move.
     */
    private Reply linkProfile(Call call) throws JSONException {
        Session session = requireSession(call);
        Player current = players.get(session.playerId);
        JSONObject body = call.body();
        boolean relink = "relink".equals(body.optString("strategy"));
        UUID ownerId;
        if (body.has("link_code")) {
            LinkCode code = linkCodes.get(body.optString("link_code"));
            if (code == null || code.expiringAt.isBefore(ZonedDateTime.now(ZoneOffset.UTC))) {
                throw new ApiError(400, "Unknown or expired link code", "bad_link_code");
            }
            ownerId = code.playerId;
        } else if (body.has("device_secret")) {
            Device device = devices.get(parseUuid(call.header(DEVICE_HEADER)));
            if (device == null || !device.secret.equals(body.optString("device_secret"))) {
                throw new ApiError(400, "Invalid device credentials", "bad_credentials");
            }
            ownerId = device.playerId;
            if (relink) {
                device.playerId = current.id;
            }
        } else {
            String key = identityKey(body);
            ownerId = identities.get(key);
            if (ownerId == null || relink) {
                identities.put(key, current.id);
            }
        }
        refreshProviders(current);
        JSONObject reply = new JSONObject().put("current_profile", profileJson(current));
        Player owner = ownerId != null ? players.get(ownerId) : null;
        if (owner != null && owner != current) {
            refreshProviders(owner);
            String token = newSecret();
            sessions.put(token, new Session(owner.id, session.deviceId));
            reply.put("linked_profile", profileJson(owner).put("auth_token", token));
        }
        return Reply.ok(reply);
    }

    /** "provider:value" for the link credentials in the body; unknown credentials are a 400. */
    private static String identityKey(JSONObject body) throws JSONException {
        String[][] single = {{"facebook_token", "facebook"}, {"google_token", "google"},
                {"google_play_games_token", "google_play_games"}, {"huawei_token", "huawei"},
                {"kongregate_data", "kongregate"}};
        for (String[] field : single) {
            if (body.has(field[0])) {
                return field[1] + ":" + body.getString(field[0]);
            }
        }
        if (body.has("provider")) {
            List<String> pairs = new ArrayList<>();
            JSONArray names = body.names();
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                if (!name.equals("provider") && !name.equals("strategy")) {
                    pairs.add(name + "=" + body.getString(name));
                }
            }
            pairs.sort(null);
            return body.getString("provider") + ":" + String.join("|", pairs);
        }
        throw new ApiError(400, "Unsupported link credentials", "bad_credentials");
    }

    /** Rebuilds the provider names from the player's devices and linked identities. */
    private void refreshProviders(Player player) {
        player.providers.clear();
        for (Device device : devices.values()) {
            if (device.playerId.equals(player.id) && !player.providers.contains("device")) {
                player.providers.add("device");
            }
        }
        for (Map.Entry<String, UUID> identity : identities.entrySet()) {
            String provider = identity.getKey().substring(0, identity.getKey().indexOf(':'));
            if (identity.getValue().equals(player.id) && !player.providers.contains(provider)) {
                player.providers.add(provider);
            }
        }
    }

    /** GET /players/{id}: UserImpl reads player_id, avatar_url and avatar_updated_at. */
    private Reply getPlayer(Call call) throws JSONException {
        requireSession(call);
        UUID id = parseUuid(call.param("id"));
        Player player = id != null ? players.get(id) : null;
        if (player == null) {
            throw new ApiError(404, "Unknown player " + call.param("id"), "player_not_found");
        }
        return Reply.ok(profileJson(player));
    }

    /** POST /players/search: queryUsers sends {"ids": [...]}; unknown ids are left out. */
    private Reply searchPlayers(Call call) throws JSONException {
        requireSession(call);
        JSONArray ids = call.body().optJSONArray("ids");
        if (ids == null) {
            throw new ApiError(400, "Missing \"ids\" array", "bad_ids");
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            UUID id = parseUuid(ids.optString(i));
            if (id != null && players.containsKey(id)) {
                found.put(profileJson(players.get(id)));
            }
        }
        return Reply.ok(found);
    }

    /** GET /avatars/{id}: the image given to setAvatar; AvatarDownloader sends no token. */
    private Reply getAvatar(Call call) {
        byte[] image = avatars.get(parseUuid(call.param("id")));
        if (image == null) {
            throw new ApiError(404, "No avatar for " + call.param("id"), "avatar_not_found");
        }
        return Reply.bytes(200, "image/png", image);
    }

    // ---------------------------------------------------------------------------------------------
    // --- In-app purchases ---
    // ---------------------------------------------------------------------------------------------

    /** The catalog: offers in the fields ProductInfo and ProductImpl read, each with its platform. */
    private final List<JSONObject> offers = new ArrayList<>();
    /** Store purchases validated, by purchase token, with "consumed" once consumed. */
    private final Map<String, JSONObject> storePurchases = new LinkedHashMap<>();
    /** Web orders (purchase logs) begun, by id. */
    private final Map<String, JSONObject> purchaseLogs = new LinkedHashMap<>();
    /** The query of each catalog request, in order. */
    private final List<Map<String, String>> catalogQueries = new ArrayList<>();

    /** The query parameters of each GET /in_app_purchases received, in order. */
    public synchronized List<Map<String, String>> catalogQueries() {
        return new ArrayList<>(catalogQueries);
    }

    /**
     * Puts an offer in the catalog of a platform ("android", "huawei", "webview", "robokassa",
     * ...), as the game's admin would: identifier is the game's product id and platformId the
     * store's sku; price is in currency units.
     */
    public synchronized void addOffer(String platform, String identifier, String platformId, boolean consumable,
            double price, String currency) {
        try {
            offers.add(new JSONObject().put("platform", platform).put("identifier", identifier)
                    .put("platform_id", platformId).put("consumable", consumable)
                    .put("title", "Title of " + identifier).put("description", "About " + identifier)
                    .put("price", price).put("currency", currency)
                    .put("local_price", String.format(Locale.US, "%.2f %s", price, currency))
                    .put("content", new JSONObject().put("coins", 100)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The payment provider's report that a web order was paid, which the stand-in cannot receive
     * from a real provider: tests alone call it. A paid order is listed as pending until it is
     * confirmed.
     */
    public synchronized void payOrder(String id) throws JSONException {
        purchaseLogs.get(id).put("status", "paid").put("transaction_id", "tx-" + id);
    }

    private JSONObject findOffer(String platform, String identifier) {
        for (JSONObject offer : offers) {
            if (offer.optString("platform").equals(platform) && offer.optString("identifier").equals(identifier)) {
                return offer;
            }
        }
        return null;
    }

    /** GET /in_app_purchases?platform=&currency=&locale=: the offers of that platform, as an array. */
    private Reply listOffers(Call call) {
        catalogQueries.add(call.query);
        JSONArray list = new JSONArray();
        for (JSONObject offer : offers) {
            if (offer.optString("platform").equals(call.query.get("platform"))) {
                list.put(offer);
            }
        }
        return Reply.ok(list);
    }

    /**
     * POST /in_app_purchases/begin: InAppBillingHelperWeb sends {"identifier", "platform",
     * "redirect_url", "user_name", "locale", "custom_data"?} and reads "status" and "payment_data"
     * ("external_id", "token", "sandbox", "payment_url", "public_id", and "receipt" as Base64 of a
     * JSON object). The order is logged for the caller's device.
     */
    private Reply beginOrder(Call call) throws JSONException {
        Session session = requireSession(call);
        JSONObject body = call.body();
        JSONObject offer = findOffer(body.optString("platform"), body.optString("identifier"));
        if (offer == null) {
            throw new ApiError(404, "No offer " + body.optString("identifier") + " on " + body.optString("platform"), "offer_unknown");
        }
        String id = UUID.randomUUID().toString();
        purchaseLogs.put(id, new JSONObject().put("id", id).put("identifier", offer.getString("identifier"))
                .put("platform", offer.getString("platform")).put("device_id", session.deviceId.toString())
                .put("product_currency", offer.getString("currency")).put("product_price", offer.getString("local_price"))
                .put("product_value", Math.round(offer.getDouble("price") * 100)).put("status", "created")
                .put("redirect_url", body.optString("redirect_url")).put("custom_data", body.opt("custom_data")));
        JSONObject receipt = new JSONObject().put("items", new JSONArray().put(new JSONObject()
                .put("label", offer.getString("title")).put("price", offer.getDouble("price")).put("quantity", 1)));
        JSONObject payment = new JSONObject().put("external_id", id).put("token", newSecret()).put("sandbox", true)
                .put("payment_url", "http://" + call.header("Host") + "/pay/" + id)
                .put("public_id", "stand-in-public-id")
                .put("receipt", java.util.Base64.getEncoder().encodeToString(receipt.toString().getBytes(StandardCharsets.UTF_8)));
        return Reply.ok(new JSONObject().put("status", true).put("payment_data", payment));
    }

    /**
     * POST /in_app_purchases/validate: BackendHelper.checkPurchaseValid sends "identifier",
     * "platform", "purchase_token", "purchase_data" (the store's purchase JSON), "data_signature"
     * and the price fields, and reads "status" and "message". A purchase whose data does not name
     * the offer's sku and the token, or that has no signature, is a 406.
     */
    private Reply validatePurchase(Call call) throws JSONException {
        requireSession(call);
        JSONObject body = call.body();
        JSONObject offer = findOffer(body.optString("platform"), body.optString("identifier"));
        String token = body.optString("purchase_token");
        JSONObject data;
        try {
            data = new JSONObject(body.optString("purchase_data"));
        } catch (JSONException e) {
            throw new ApiError(406, "purchase_data is not JSON", "purchase_invalid");
        }
        if (offer == null || !offer.getString("platform_id").equals(data.optString("productId"))
                || token.isEmpty() || !token.equals(data.optString("purchaseToken"))
                || body.optString("data_signature").isEmpty()) {
            throw new ApiError(406, "Purchase does not match the offer", "purchase_invalid");
        }
        JSONObject purchase = storePurchases.get(token);
        if (purchase != null && purchase.optBoolean("consumed")) {
            throw new ApiError(406, "Purchase already consumed", "purchase_consumed");
        }
        storePurchases.put(token, new JSONObject().put("identifier", offer.getString("identifier"))
                .put("platform", offer.getString("platform")).put("consumed", false));
        return Reply.ok(new JSONObject().put("status", true));
    }

    /**
     * PUT /in_app_purchases/consume: BackendHelper.sendPurchaseConsumed sends "purchase_token" with
     * the product and price fields and reads "status"; an unknown token is a 404, and one consumed
     * before is a 400.
     */
    private Reply consumePurchase(Call call) throws JSONException {
        requireSession(call);
        JSONObject purchase = storePurchases.get(call.body().optString("purchase_token"));
        if (purchase == null) {
            throw new ApiError(404, "Purchase not validated", "purchase_unknown");
        }
        if (purchase.getBoolean("consumed")) {
            throw new ApiError(400, "Purchase already consumed", "purchase_consumed");
        }
        purchase.put("consumed", true);
        return Reply.ok(new JSONObject().put("status", true));
    }

    /** GET /purchase_logs/{id}: the order as logged. */
    private Reply getOrder(Call call) {
        requireSession(call);
        JSONObject log = purchaseLogs.get(call.param("id"));
        if (log == null) {
            throw new ApiError(404, "No purchase log " + call.param("id"), "log_unknown");
        }
        return Reply.ok(log);
    }

    /**
     * GET /purchase_logs/pending?device_id=: BackendHelper.getUnconfirmedWebOrders reads
     * {"purchase_logs": [...]}, the paid orders of that device not yet confirmed.
     */
    private Reply pendingOrders(Call call) throws JSONException {
        requireSession(call);
        JSONArray list = new JSONArray();
        for (JSONObject log : purchaseLogs.values()) {
            if (log.getString("device_id").equals(call.query.get("device_id")) && log.getString("status").equals("paid")) {
                list.put(log);
            }
        }
        return Reply.ok(new JSONObject().put("purchase_logs", list));
    }

    /** PUT /purchase_logs/{id}/confirm: the order was delivered to the game. */
    private Reply confirmOrder(Call call) throws JSONException {
        requireSession(call);
        JSONObject log = purchaseLogs.get(call.param("id"));
        if (log == null) {
            throw new ApiError(404, "No purchase log " + call.param("id"), "log_unknown");
        }
        return Reply.ok(log.put("status", "confirmed"));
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
        reply.headers.forEach(exchange.getResponseHeaders()::set);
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
