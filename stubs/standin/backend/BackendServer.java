/*
 * Stand-in for the app's backend (the REST API at WebService.API_HOST and the websocket of
 * NearbyChatService), which can't be had here. A small working replacement written from the app's
 * calls: it keeps users (by social token), sessions, pings, buzzes, chats, game requests, blocks,
 * push tokens, transactions and uploads in memory and answers from them; what nobody posts (masks,
 * logos, games, configuration, a new user's defaults) comes from data.json beside this file, read
 * by path from the project root. It binds to 127.0.0.1 only.
 *
 * Point the app at it with -Dflightchat.api_host=http://127.0.0.1:<httpPort> and
 * -Dflightchat.ws_url=ws://127.0.0.1:<wsPort>/ws/ping2buzz?subscribe-user (main prints both).
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in the in-memory maps below and is guarded by the instance's own monitor: api
 * runs inside synchronized (this), file takes it for the media lookup, and the socket open and
 * close handlers take BackendServer.this, so handlers on pool threads and the websocket thread
 * never change it at the same time.
 */
public class BackendServer {

    /**
     * Both paths are relative, so the server must run with the project root as working directory;
     * otherwise reading data.json fails and the constructor throws an IOException before any port
     * is bound.
     */
    public static final String DATA_FILE = "stubs/standin/backend/data.json";
    public static final String STATIC_DIR = "stubs/standin/backend/static";
    /**
     * Radius in kilometres for ping lists, online counts and announcements; it is compared with
     * km's great-circle distance using <=, so a point exactly 10 km away still counts.
     */
    static final double NEAR_KM = 10;
    /**
     * Page size of GET /api/buzz/: page 2 covers indexes 20 to 39 of the newest-first list.
     */
    static final int BUZZ_PAGE = 20;
    /**
     * The only keys a JSON PATCH of a profile copies; any other key in the body is skipped, and
     * avatars arrive only through a multipart PATCH.
     */
    static final String[] EDITABLE = {"first_name", "last_name", "about", "relationship_status", "dob",
            "gender", "target_gender", "min_age", "max_age", "credits"};

    /**
     * token is the API token the app sends as "Authorization: Token ..."; json is the served
     * profile, copied from new_user at first login; located stays false until the user posts a
     * ping or lists pings or online users, and both announce and the online count skip unlocated
     * users.
     */
    static class User {
        int id;
        String token;
        JsonObject json;
        boolean located;
        double lat, lng;
        /**
         * The words of the user's latest ping, copied into new buzzes and shown on messages; empty
         * until the first ping.
         */
        String lastClue = "";
        Set<String> pushTokens = new HashSet<>();
    }

    static class Ping {
        int id;
        User creator;
        String clue1, clue2, clue3;
        double lat, lng;
        /**
         * An id looked up in data.json's masks; 0 when the post names none.
         */
        int mask;
    }

    static class Buzz {
        int id;
        User creator, to;
        /**
         * status is pending until the buzzed user buzzes back or replies, which makes it accepted;
         * reset sets it back to pending, and cancel appears only in the reply to a delete.
         * creatorPing and toPing keep both users' clue words as they were at creation.
         */
        String status = "pending", date, creatorPing, toPing;
        boolean reveal;
    }

    static class Msg {
        int id;
        User from, to;
        /**
         * tempId is set only on messages that came through datasync, so a repeated sync can tell a
         * message it already stored.
         */
        String text, image, date, tempId;
        GameRequest game;
    }

    static class GameRequest {
        int id;
        JsonObject game;
        String answer;
        boolean skipped, liked;
        /**
         * msg points back at the carrying message, which decides who may update the request and
         * whom to notify.
         */
        Msg msg;
    }

    /**
     * One multipart field, an upload kept for serving under /media/, or a static file read from
     * disk.
     */
    static class Part {
        String filename, contentType;
        byte[] data;

        String text() {
            // Decodes with the charset parameter of the part's Content-Type, e.g. "text/plain;
            // charset=UTF-8" decodes as UTF-8, and falls back to ISO-8859-1 when the header is
            // missing or names none; an unknown charset name throws, which handle turns into a
            // 400.
            Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(contentType == null ? "" : contentType);
            return new String(data, m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1);
        }
    }

    final JsonObject data;
    final HttpServer http;
    /**
     * A cached pool runs HTTP handlers on parallel threads, so they rely on the monitor, not on a
     * single thread, to keep state consistent.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    final Sockets sockets;
    final SecureRandom random = new SecureRandom();
    /**
     * One counter hands out ids for users, pings, buzzes, messages, game requests, transactions
     * and upload names alike, so ids of different kinds never collide and none repeats while the
     * process runs.
     */
    int seq;
    /**
     * bySocial maps "fb_token:<value>" or "gp_token:<value>" to a user, byToken maps the API
     * token, and bySession maps each sessionid cookie used by the websocket; a user gains a new
     * session at every login, so several may point to one user.
     */
    final Map<String, User> bySocial = new HashMap<>(), byToken = new HashMap<>(), bySession = new HashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    /**
     * Insertion-ordered, so listings walk pings and buzzes oldest to newest, or backwards for
     * newest first.
     */
    final Map<Integer, Ping> pings = new LinkedHashMap<>();
    final Map<Integer, Buzz> buzzes = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<Integer, GameRequest> gameRequests = new HashMap<>();
    /**
     * Entries are "blockerId:blockedId"; blocked checks both orders, so a block cuts both ways.
     */
    final Set<String> blocks = new HashSet<>();
    final List<JsonObject> transactions = new ArrayList<>();
    /**
     * Keyed by the name after /media/ that store produced.
     */
    final Map<String, Part> media = new HashMap<>();

    /** Starts both servers on 127.0.0.1 (a port of 0 takes a free one) and returns once both listen. */
    public static BackendServer start(int httpPort, int wsPort) throws IOException, InterruptedException {
        return new BackendServer(httpPort, wsPort);
    }

    /**
     * The websocket server is awaited before HTTP starts, so it is already listening when the
     * first API request arrives.
     */
    BackendServer(int httpPort, int wsPort) throws IOException, InterruptedException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        sockets = new Sockets(new InetSocketAddress("127.0.0.1", wsPort));
        // Lets a quick restart bind the same port while the old socket lingers in TIME_WAIT.
        sockets.setReuseAddr(true);
        sockets.start();
        // onStart counts the latch down once the socket listens; ten seconds without that ends
        // start with an IOException.
        if (!sockets.started.await(10, TimeUnit.SECONDS))
            throw new IOException("websocket server did not start");
        // A backlog of 0 lets the system pick its default queue length.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        // Every path reaches handle, which routes by method and path itself.
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public String apiHost() {
        // Reads the bound address, so a requested port of 0 reports the port actually taken.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + sockets.getPort() + "/ws/ping2buzz?subscribe-user";
    }

    public void stop() {
        // HTTP stops first so no new request reaches the state; shutdownNow interrupts handlers
        // still running, the websocket then gets a second to close its connections, and an
        // interrupt during that wait is set again on the thread rather than thrown.
        http.stop(0);
        pool.shutdownNow();
        try {
            sockets.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        // Ports default to 8000 for HTTP and 8001 for the websocket when no arguments are given.
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                args.length > 1 ? Integer.parseInt(args[1]) : 8001);
        System.out.println("Backend stand-in running. Start the app with:");
        System.out.println("  -Dflightchat.api_host=" + server.apiHost());
        System.out.println("  -Dflightchat.ws_url=" + server.wsUrl());
    }

    // ---------------------------------------------------------------- websocket

    class Sockets extends WebSocketServer {
        /**
         * Released by onStart; the constructor waits on it.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Each accepted connection and its user, guarded by BackendServer.this like all other
         * state; read by sendTo, the online count and announce.
         */
        final Map<WebSocket, User> open = new HashMap<>();

        Sockets(InetSocketAddress address) {
            super(address);
        }

        /** The app identifies itself only by the Cookie header: the whole Set-Cookie value of its login. */
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The session id is the first "sessionid=..." in the Cookie header; a whole Set-Cookie
            // value such as "sessionid=ab12; Path=/; HttpOnly" still yields ab12, since the match
            // stops at ';' or whitespace.
            Matcher m = Pattern.compile("sessionid=([^;\\s]+)").matcher(handshake.hasFieldValue("Cookie") ? handshake.getFieldValue("Cookie") : "");
            synchronized (BackendServer.this) {
                User user = m.find() ? bySession.get(m.group(1)) : null;
                if (user == null) {
                    // 1008 is the WebSocket policy-violation close code; a connection with a
                    // missing or unknown cookie never enters open, so it receives no frames.
                    conn.close(1008, "unknown session");
                    return;
                }
                open.put(conn, user);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (BackendServer.this) {
                open.remove(conn);
            }
        }

        /**
         * Frames from the app are ignored; the socket only carries pushes from server to app.
         */
        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        /**
         * Sends to each open connection of the user, since one user may be connected more than
         * once; a user with none gets nothing and nothing is queued for later. Callers hold the
         * monitor that guards open.
         */
        void sendTo(User user, JsonObject frame) {
            for (Map.Entry<WebSocket, User> e : open.entrySet())
                if (e.getValue() == user && e.getKey().isOpen())
                    e.getKey().send(frame.toString());
        }
    }

    // ---------------------------------------------------------------- http

    static class Reply extends Exception {
        /**
         * Thrown by routes to end a request with this status and a JSON body {"detail": message};
         * handle catches it.
         */
        final int status;

        Reply(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    /**
     * File downloads skip api and its lock; every API call runs wholly inside the instance
     * monitor, so API requests are served one at a time. Any RuntimeException, such as a missing
     * JSON field or an unparsable number, becomes a 400 whose detail is the exception text.
     */
    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            // Only GET serves files; any other method on /media/ or /static/ goes to api and ends
            // 404.
            if (ex.getRequestMethod().equals("GET") && (path.startsWith("/media/") || path.startsWith("/static/"))) {
                Part file = file(path);
                body = file.data;
                type = file.contentType;
            } else {
                JsonElement out;
                synchronized (this) {
                    out = api(ex, ex.getRequestMethod(), path);
                }
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply r) {
            status = r.status;
            JsonObject o = new JsonObject();
            o.addProperty("detail", r.getMessage());
            body = o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            JsonObject o = new JsonObject();
            o.addProperty("detail", String.valueOf(e));
            body = o.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A zero-length body gives length 0, which HttpExchange treats as a chunked body of any
        // length rather than an empty one.
        ex.sendResponseHeaders(status, body.length);
        // Closing the stream completes the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    Part file(String path) throws Reply, IOException {
        // Drops the first path segment: "/static/a.png" gives "a.png" and "/media/chat_5_6.jpg"
        // gives "chat_5_6.jpg".
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (path.startsWith("/static/")) {
            File f = new File(STATIC_DIR, name);
            // A name with a further '/' or one that is not a regular file gives 404, so only files
            // lying directly in STATIC_DIR are served, always labelled image/png whatever they
            // hold.
            if (name.contains("/") || !f.isFile())
                throw new Reply(404, "Not found.");
            Part p = new Part();
            p.contentType = "image/png";
            p.data = Files.readAllBytes(f.toPath());
            return p;
        }
        Part p;
        synchronized (this) {
            p = media.get(name);
        }
        if (p == null)
            throw new Reply(404, "Not found.");
        return p;
    }

    /**
     * Numeric path segments followed by '/' are collected into ids and replaced by '#' to form the
     * route: "PATCH /api/pings/12/" gives ids [12] and route "PATCH /api/pings/#/"; a trailing
     * number without '/' stays and matches no route. A multipart body fills parts and leaves in
     * empty; any other non-empty body must be a JSON object, or parsing throws and handle answers
     * 400.
     */
    JsonElement api(HttpExchange ex, String method, String path) throws Reply, IOException {
        List<Integer> ids = new ArrayList<>();
        Matcher m = Pattern.compile("/(\\d+)(?=/)").matcher(path);
        while (m.find())
            ids.add(Integer.parseInt(m.group(1)));
        String route = method + " " + path.replaceAll("/\\d+(?=/)", "/#");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Part> parts = contentType.startsWith("multipart/") ? multipart(contentType, raw) : null;
        JsonObject in = parts == null && raw.length > 0 ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");

        // Login is the only route without a token; every other route, known or not, checks the
        // token first, so a bad token gives 401 before any 404.
        if (route.equals("POST /api/users/me/"))
            return login(ex, in);
        User me = auth(ex);
        switch (route) {
            case "GET /api/users/#/":
                return userJson(user(ids.get(0)), me);
            case "PATCH /api/users/#/": {
                // ids.get(0) is an Integer compared with an int, so it unboxes and compares by
                // value.
                if (ids.get(0) != me.id)
                    throw new Reply(403, "You may change only your own profile.");
                // A multipart PATCH sets only avatar1 to avatar4, storing each file and saving its
                // full URL; a JSON PATCH copies the EDITABLE keys as given, including JSON null,
                // which s later reads as empty.
                if (parts != null) {
                    for (int i = 1; i <= 4; i++)
                        if (parts.containsKey("avatar" + i))
                            me.json.addProperty("avatar" + i, host + store(parts.get("avatar" + i), "avatar_" + me.id + "_" + i));
                } else {
                    for (String key : EDITABLE)
                        if (in.has(key))
                            me.json.add(key, in.get(key));
                }
                return userJson(me, me);
            }
            case "POST /api/users/me/tokens/":
                if (!in.has("token") || in.get("token").isJsonNull())
                    throw new Reply(400, "token is required.");
                // pushTokens is a set, so posting the same token twice keeps one copy; the posted
                // body is returned as is.
                me.pushTokens.add(in.get("token").getAsString());
                return in;
            case "DELETE /api/users/me/tokens/":
                // With a token, removes only that one; without one, removes all of the caller's
                // push tokens.
                if (in.has("token"))
                    me.pushTokens.remove(in.get("token").getAsString());
                else
                    me.pushTokens.clear();
                return new JsonObject();

            // clue1, latitude and longitude are required, and a missing one throws and gives 400;
            // clue3 comes later by PATCH. The poster's location moves to the ping, lastClue
            // becomes its words, and nearby connected users get a NEW_PING frame.
            case "POST /api/pings/": {
                Ping p = new Ping();
                p.id = ++seq;
                p.creator = me;
                p.clue1 = in.get("clue1").getAsString();
                p.clue2 = in.has("clue2") ? in.get("clue2").getAsString() : "";
                p.lat = in.get("latitude").getAsDouble();
                p.lng = in.get("longitude").getAsDouble();
                p.mask = in.has("mask") ? in.get("mask").getAsInt() : 0;
                pings.put(p.id, p);
                locate(me, p.lat, p.lng);
                me.lastClue = words(p);
                announce(p, host);
                return pingJson(p, host);
            }
            // Completing a ping announces it again, so nearby users get a second NEW_PING with the
            // same id and clue3 filled.
            case "PATCH /api/pings/#/": {
                Ping p = pings.get(ids.get(0));
                if (p == null)
                    throw new Reply(404, "Not found.");
                if (p.creator != me)
                    throw new Reply(403, "Not your ping.");
                p.clue3 = in.get("clue3").getAsString();
                me.lastClue = words(p);
                announce(p, host);
                return pingJson(p, host);
            }
            // Walks pings newest first and keeps those by others, not blocked either way, within
            // NEAR_KM of the query point; a missing latitude or longitude makes parseDouble throw
            // and the request a 400. The query point also becomes the caller's location for later
            // announcements and counts.
            case "GET /api/pings/": {
                double lat = Double.parseDouble(query.get("latitude")), lng = Double.parseDouble(query.get("longitude"));
                locate(me, lat, lng);
                JsonArray out = new JsonArray();
                List<Ping> list = new ArrayList<>(pings.values());
                for (int i = list.size() - 1; i >= 0; i--) {
                    Ping p = list.get(i);
                    if (p.creator != me && !blocked(me, p.creator) && km(lat, lng, p.lat, p.lng) <= NEAR_KM)
                        out.add(pingJson(p, host));
                }
                return out;
            }
            // Counts distinct users with an open websocket, other than the caller, whose last
            // location is within NEAR_KM; a user connected twice counts once because they go into
            // a set.
            case "GET /api/stats/onlineusers/": {
                double lat = Double.parseDouble(query.get("latitude")), lng = Double.parseDouble(query.get("longitude"));
                locate(me, lat, lng);
                Set<User> near = new HashSet<>();
                for (User u : sockets.open.values())
                    if (u != me && u.located && km(lat, lng, u.lat, u.lng) <= NEAR_KM)
                        near.add(u);
                JsonObject out = new JsonObject();
                out.addProperty("count", near.size());
                return out;
            }

            // Gathers the caller's buzzes, sent or received, newest first by inserting each at the
            // front. Pages start at 1: with 45 buzzes page 1 gives indexes 0 to 19 and next
            // ?page=2, page 3 gives 40 to 44 and next null, and page 4 gives an empty list. Page 0
            // or less starts at a negative index, which throws and gives 400.
            case "GET /api/buzz/": {
                List<Buzz> mine = new ArrayList<>();
                for (Buzz b : buzzes.values())
                    if (b.creator == me || b.to == me)
                        mine.add(0, b);
                int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
                JsonArray results = new JsonArray();
                for (int i = (page - 1) * BUZZ_PAGE; i < Math.min(mine.size(), page * BUZZ_PAGE); i++)
                    results.add(buzzJson(mine.get(i), host));
                JsonObject out = new JsonObject();
                out.addProperty("count", mine.size());
                out.add("next", page * BUZZ_PAGE < mine.size() ? new JsonPrimitive(host + "/api/buzz/?page=" + (page + 1)) : JsonNull.INSTANCE);
                out.add("results", results);
                return out;
            }
            // At most one buzz exists per pair, in either direction. With none, a pending one is
            // made from the caller to the ping's creator, keeping both clue texts; if the creator
            // had already buzzed the caller, buzzing back accepts it; if the caller had already
            // buzzed, the existing buzz is returned unchanged.
            case "POST /api/buzz/": {
                Ping p = pings.get(in.get("ping_id").getAsInt());
                if (p == null)
                    throw new Reply(404, "No such ping.");
                if (p.creator == me)
                    throw new Reply(400, "You can't buzz your own ping.");
                if (blocked(me, p.creator))
                    throw new Reply(403, "Blocked.");
                Buzz b = buzzBetween(me, p.creator);
                if (b == null) {
                    b = new Buzz();
                    b.id = ++seq;
                    b.creator = me;
                    b.to = p.creator;
                    b.date = now();
                    b.creatorPing = me.lastClue;
                    b.toPing = words(p);
                    buzzes.put(b.id, b);
                } else if (b.to == me) {
                    b.status = "accepted";
                }
                return buzzJson(b, host);
            }
            case "POST /api/buzz/#/reveal/": {
                // Either party may reveal; myBuzz answers 404 for a buzz that is missing or not
                // the caller's.
                Buzz b = myBuzz(ids.get(0), me);
                b.reveal = true;
                return buzzJson(b, host);
            }
            case "DELETE /api/buzz/#/reset/": {
                Buzz b = myBuzz(ids.get(0), me);
                b.reveal = false;
                b.status = "pending";
                return buzzJson(b, host);
            }
            // The buzz leaves the map before the reply is built, so cancel appears only in this
            // answer and later listings no longer show it.
            case "DELETE /api/buzz/#/": {
                Buzz b = myBuzz(ids.get(0), me);
                buzzes.remove(b.id);
                b.status = "cancel";
                return buzzJson(b, host);
            }

            // Messages between the two users, newest first; start is always 0 and all messages
            // come in one reply. The other user must exist, else 404.
            case "GET /api/chat/#/": {
                User other = user(ids.get(0));
                JsonArray results = new JsonArray();
                for (int i = messages.size() - 1; i >= 0; i--)
                    if (between(messages.get(i), me, other))
                        results.add(msgJson(messages.get(i), host));
                JsonObject out = new JsonObject();
                out.addProperty("start", 0);
                out.add("results", results);
                return out;
            }
            // Only a multipart body with a message field is accepted. An image is stored and its
            // URL saved, and game_id attaches a new game request carrying a copy of that game. The
            // stored message goes to the other user's sockets as the bare message object.
            case "POST /api/chat/#/": {
                User other = user(ids.get(0));
                if (blocked(me, other))
                    throw new Reply(403, "Blocked.");
                if (parts == null || !parts.containsKey("message"))
                    throw new Reply(400, "message is required.");
                Msg msg = message(me, other, parts.get("message").text(), now());
                if (parts.containsKey("image"))
                    msg.image = host + store(parts.get("image"), "chat_" + msg.id);
                if (parts.containsKey("game_id")) {
                    GameRequest g = new GameRequest();
                    g.id = ++seq;
                    g.game = game(Integer.parseInt(parts.get("game_id").text().trim()), host);
                    g.msg = msg;
                    msg.game = g;
                    gameRequests.put(g.id, g);
                }
                JsonObject out = msgJson(msg, host);
                sockets.sendTo(other, chatFrame(out));
                return out;
            }
            // Clears the whole conversation for both users and removes the pair's buzz, so a later
            // buzz starts afresh as pending.
            case "DELETE /api/chat/#/": {
                User other = user(ids.get(0));
                messages.removeIf(x -> between(x, me, other));
                Buzz b = buzzBetween(me, other);
                if (b != null)
                    buzzes.remove(b.id);
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                return out;
            }
            // Either side of the carrying message may update it, and the other side is sent the
            // whole message again, now with the updated request. parts is read without a null
            // check, so a JSON body throws and gives 400.
            case "PATCH /api/gamerequests/#/": {
                GameRequest g = gameRequests.get(ids.get(0));
                if (g == null || (g.msg.from != me && g.msg.to != me))
                    throw new Reply(404, "Not found.");
                if (parts.containsKey("is_skipped"))
                    g.skipped = Boolean.parseBoolean(parts.get("is_skipped").text().trim());
                if (parts.containsKey("is_liked"))
                    g.liked = Boolean.parseBoolean(parts.get("is_liked").text().trim());
                if (parts.containsKey("answer"))
                    g.answer = host + store(parts.get("answer"), "answer_" + g.id);
                sockets.sendTo(g.msg.from == me ? g.msg.to : g.msg.from, chatFrame(msgJson(g.msg, host)));
                return gameRequestJson(g, host);
            }

            case "POST /api/blockusers/": {
                // blocked_user is read with getAsString, so both "7" and 7 work; a second block of
                // the same user keeps one entry. Existing buzzes and messages stay, but buzzJson
                // then shows status block, and pings, buzzes and chats between the two are
                // refused.
                User other = user(Integer.parseInt(in.get("blocked_user").getAsString()));
                blocks.add(me.id + ":" + other.id);
                JsonObject out = new JsonObject();
                out.addProperty("blocked_user", String.valueOf(other.id));
                return out;
            }
            case "POST /api/transactions/": {
                JsonObject t = new JsonObject();
                t.addProperty("id", ++seq);
                t.addProperty("user", String.valueOf(me.id));
                // Copied as sent; when missing, Gson stores JSON null under the key.
                t.add("transaction_type", in.get("transaction_type"));
                t.addProperty("creation_date", now());
                transactions.add(t);
                return t;
            }
            case "GET /api/transactions/": { // the user's own transactions (tests read what the app posted)
                JsonArray results = new JsonArray();
                // s reads "user" as a string, matching the caller's id written the same way above.
                for (JsonObject t : transactions)
                    if (s(t, "user").equals(String.valueOf(me.id)))
                        results.add(t);
                JsonObject out = new JsonObject();
                out.add("results", results);
                return out;
            }
            // Replays data made offline. Each listed user without a buzz with the caller gets one
            // already accepted and revealed. Each message is stored unless one with the same
            // temp_id from the same sender exists, so sending a batch twice adds nothing; the
            // sender may be any known user, and unknown from or to ids are skipped. Both arrays
            // are required: a missing one throws and gives 400.
            case "POST /api/datasync/": {
                for (JsonElement e : in.getAsJsonArray("users")) {
                    User other = users.get(Integer.parseInt(e.getAsString()));
                    if (other != null && other != me && buzzBetween(me, other) == null) {
                        Buzz b = new Buzz();
                        b.id = ++seq;
                        b.creator = me;
                        b.to = other;
                        b.date = now();
                        b.creatorPing = me.lastClue;
                        b.toPing = other.lastClue;
                        b.status = "accepted";
                        b.reveal = true;
                        buzzes.put(b.id, b);
                    }
                }
                for (JsonElement e : in.getAsJsonArray("messages")) {
                    JsonObject o = e.getAsJsonObject();
                    User from = users.get(Integer.parseInt(o.get("from").getAsString()));
                    User to = users.get(Integer.parseInt(o.get("to").getAsString()));
                    String tempId = o.get("temp_id").getAsString();
                    boolean seen = false;
                    for (Msg x : messages)
                        seen |= tempId.equals(x.tempId) && x.from == from;
                    if (from != null && to != null && !seen)
                        message(from, to, o.get("message").getAsString(), o.get("date").getAsString()).tempId = tempId;
                }
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                return out;
            }

            // Filters by language only when the query names one; background paths starting with
            // '/' are made absolute with the request host.
            case "GET /api/game/": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("games"))
                    if (!query.containsKey("language") || query.get("language").equals(e.getAsJsonObject().get("language").getAsString()))
                        out.add(absolute(e.getAsJsonObject(), "background", host));
                return out;
            }
            case "GET /api/masks/": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("masks"))
                    out.add(absolute(e.getAsJsonObject(), "mask", host));
                return out;
            }
            case "GET /api/logos/": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("logos"))
                    out.add(absolute(e.getAsJsonObject(), "logo", host));
                return out;
            }
            default:
                break;
        }
        // Reached only when no fixed route matched: GET /api/configuration/NAME/ answers {"name":
        // NAME, "value": ...} for any key of data.json's configuration made of upper-case letters
        // and underscores; anything else ends 404.
        m = Pattern.compile("GET /api/configuration/([A-Z_]+)/").matcher(route);
        if (m.matches() && data.getAsJsonObject("configuration").has(m.group(1))) {
            JsonObject out = new JsonObject();
            out.addProperty("name", m.group(1));
            out.add("value", data.getAsJsonObject("configuration").get(m.group(1)));
            return out;
        }
        throw new Reply(404, "Not found.");
    }

    // ---------------------------------------------------------------- users and sessions

    /** Logs in by social token; the first sight of a token makes the user, the same token gives the same user. */
    JsonElement login(HttpExchange ex, JsonObject in) throws Reply {
        // fb_token wins when both are given. The key kind is part of the lookup, so one string
        // sent once as fb_token and once as gp_token makes two users; an empty value gives 400.
        String key = in.has("fb_token") ? "fb_token" : in.has("gp_token") ? "gp_token" : null;
        if (key == null || in.get(key).getAsString().isEmpty())
            throw new Reply(400, "fb_token or gp_token is required.");
        String social = key + ":" + in.get(key).getAsString();
        User u = bySocial.get(social);
        if (u == null) {
            u = new User();
            u.id = ++seq;
            // 20 random bytes, so 40 hex characters; it stays the user's API token across logins.
            u.token = hex(20);
            // Copied so users never share the new_user object from data.json.
            u.json = data.getAsJsonObject("new_user").deepCopy();
            u.json.addProperty("id", String.valueOf(u.id));
            u.json.addProperty("uri", "/api/users/" + u.id + "/");
            bySocial.put(social, u);
            byToken.put(u.token, u);
            users.put(u.id, u);
        }
        // Every login, for a new or returning user, mints a fresh session for the websocket
        // cookie; earlier sessions keep working.
        String session = hex(16);
        bySession.put(session, u);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
        return userJson(u, u);
    }

    User auth(HttpExchange ex) throws Reply {
        // Expects "Authorization: Token <token>"; a missing header becomes the string "null"
        // through String.valueOf and fails the prefix test, giving 401.
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        User u = header.startsWith("Token ") ? byToken.get(header.substring(6).trim()) : null;
        if (u == null)
            throw new Reply(401, "Authentication credentials were not provided.");
        return u;
    }

    User user(int id) throws Reply {
        User u = users.get(id);
        if (u == null)
            throw new Reply(404, "No such user.");
        return u;
    }

    /** The token goes only to its owner. star follows the app's own profile completeness rule (ProfileFragment.updateStar). */
    JsonObject userJson(User u, User viewer) {
        JsonObject o = u.json.deepCopy();
        if (u == viewer)
            o.addProperty("token", u.token);
        int star = 0;
        if (!s(o, "first_name").isEmpty() && !s(o, "dob").isEmpty() && !s(o, "relationship_status").isEmpty())
            star++;
        if (!s(o, "about").isEmpty() && !s(o, "avatar1").isEmpty())
            star++;
        if (!s(o, "avatar1").isEmpty() && !s(o, "avatar2").isEmpty() && !s(o, "avatar3").isEmpty() && !s(o, "avatar4").isEmpty())
            star++;
        o.addProperty("star", star);
        return o;
    }

    static String s(JsonObject o, String key) {
        // Missing keys and JSON null read as ""; a number reads as its text, e.g. 7 gives "7".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    void locate(User u, double lat, double lng) {
        u.located = true;
        u.lat = lat;
        u.lng = lng;
    }

    boolean blocked(User a, User b) {
        // Order of the two users does not matter, since both pairings are checked.
        return blocks.contains(a.id + ":" + b.id) || blocks.contains(b.id + ":" + a.id);
    }

    // ---------------------------------------------------------------- pings, buzzes, messages

    JsonObject pingJson(Ping p, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("clue1", p.clue1);
        o.addProperty("clue2", p.clue2);
        o.addProperty("clue3", p.clue3);
        o.add("creator", userJson(p.creator, null));
        o.addProperty("latitude", p.lat);
        o.addProperty("longitude", p.lng);
        o.addProperty("mask", p.mask);
        JsonElement mask = JsonNull.INSTANCE;
        for (JsonElement e : data.getAsJsonArray("masks"))
            if (e.getAsJsonObject().get("id").getAsInt() == p.mask)
                mask = absolute(e.getAsJsonObject(), "mask", host);
        o.add("mask_obj", mask);
        return o;
    }

    /** Sends a new or completed ping to the other connected users near it. */
    void announce(Ping p, String host) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "NEW_PING");
        frame.add("ping", pingJson(p, host));
        for (User u : new HashSet<>(sockets.open.values()))
            if (u != p.creator && u.located && !blocked(u, p.creator) && km(u.lat, u.lng, p.lat, p.lng) <= NEAR_KM)
                sockets.sendTo(u, frame);
    }

    /**
     * Joins the clues with single spaces and drops an empty clue3: "red", "hat", null give "red
     * hat", and with clue2 empty the trim removes the trailing space, giving "red".
     */
    static String words(Ping p) {
        String rs = p.clue1 + " " + p.clue2;
        if (p.clue3 != null && p.clue3.length() > 0)
            rs += " " + p.clue3;
        return rs.trim();
    }

    /**
     * Returns the first buzz between the two in either direction, or null; both routes that create
     * buzzes check here first, so at most one per pair exists.
     */
    Buzz buzzBetween(User a, User b) {
        for (Buzz x : buzzes.values())
            if ((x.creator == a && x.to == b) || (x.creator == b && x.to == a))
                return x;
        return null;
    }

    Buzz myBuzz(int id, User me) throws Reply {
        Buzz b = buzzes.get(id);
        if (b == null || (b.creator != me && b.to != me))
            throw new Reply(404, "Not found.");
        return b;
    }

    /**
     * message is the latest message between the pair, found by scanning all messages in order. A
     * block shows as status block without changing the stored status.
     */
    JsonObject buzzJson(Buzz b, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.add("creator", userJson(b.creator, null));
        o.add("to", userJson(b.to, null));
        Msg last = null;
        for (Msg x : messages)
            if (between(x, b.creator, b.to))
                last = x;
        o.add("message", last == null ? JsonNull.INSTANCE : msgJson(last, host));
        o.addProperty("creation_date", b.date);
        o.addProperty("status", blocked(b.creator, b.to) ? "block" : b.status);
        o.addProperty("creator_ping", b.creatorPing);
        o.addProperty("to_ping", b.toPing);
        o.addProperty("is_reveal", b.reveal);
        return o;
    }

    static boolean between(Msg x, User a, User b) {
        return (x.from == a && x.to == b) || (x.from == b && x.to == a);
    }

    /** A reply from the buzzed user accepts the buzz. */
    Msg message(User from, User to, String text, String date) {
        Msg msg = new Msg();
        msg.id = ++seq;
        msg.from = from;
        msg.to = to;
        msg.text = text;
        msg.date = date;
        messages.add(msg);
        Buzz b = buzzBetween(from, to);
        if (b != null && b.to == from && "pending".equals(b.status))
            b.status = "accepted";
        return msg;
    }

    /**
     * toContact is the recipient's id as a string. clues is the sender's lastClue at the time of
     * rendering, not of sending, so a later ping changes it on every older message; is_reveal
     * likewise follows the pair's current buzz and is false when none exists.
     */
    JsonObject msgJson(Msg msg, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", msg.id);
        o.add("creator", userJson(msg.from, null));
        o.add("to", userJson(msg.to, null));
        o.addProperty("toContact", String.valueOf(msg.to.id));
        o.addProperty("message", msg.text);
        o.addProperty("image", msg.image);
        o.addProperty("creation_date", msg.date);
        o.add("game_request", msg.game == null ? JsonNull.INSTANCE : gameRequestJson(msg.game, host));
        o.addProperty("clues", msg.from.lastClue);
        Buzz b = buzzBetween(msg.from, msg.to);
        o.addProperty("is_reveal", b != null && b.reveal);
        return o;
    }

    /** A chat frame is the bare message: the app reads the whole frame as a ChatMessage, whose int "type" can't take "message". */
    static JsonObject chatFrame(JsonObject msg) {
        // The copy keeps the frame apart from the object returned in the HTTP reply.
        return msg.deepCopy();
    }

    JsonObject gameRequestJson(GameRequest g, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.add("game", g.game);
        // Already a full URL, built by the PATCH route from its host; null until an answer is
        // uploaded.
        o.addProperty("answer", g.answer);
        o.addProperty("is_skipped", g.skipped);
        o.addProperty("is_liked", g.liked);
        o.addProperty("uri", "/api/gamerequests/" + g.id + "/");
        return o;
    }

    /**
     * The copy carries a background URL with the host of the request that created the game
     * request, since it is stored as is.
     */
    JsonObject game(int id, String host) throws Reply {
        for (JsonElement e : data.getAsJsonArray("games"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return absolute(e.getAsJsonObject(), "background", host);
        throw new Reply(404, "No such game.");
    }

    // ---------------------------------------------------------------- helpers

    /** Keeps an upload and returns the path it is served at; the name keeps the upload's extension (the app tells photos by ".png"). */
    String store(Part p, String name) {
        // Upload "photo.png" with name "chat_12" and seq at 12 is stored as "chat_12_13.png" and
        // served at /media/chat_12_13.png; a filename without a dot gets ".jpg", and "a.tar.gz"
        // keeps ".gz" since the extension starts at the last dot. A part without a Content-Type is
        // later served as application/octet-stream.
        String ext = p.filename != null && p.filename.lastIndexOf('.') >= 0 ? p.filename.substring(p.filename.lastIndexOf('.')) : ".jpg";
        name = name + "_" + (++seq) + ext;
        if (p.contentType == null)
            p.contentType = "application/octet-stream";
        media.put(name, p);
        return "/media/" + name;
    }

    /**
     * Only values starting with '/' are prefixed, so full URLs in data.json pass unchanged, and
     * "/static/a.png" becomes host + "/static/a.png"; the original object is not modified.
     */
    static JsonObject absolute(JsonObject o, String key, String host) {
        JsonObject copy = o.deepCopy();
        if (s(o, key).startsWith("/"))
            copy.addProperty(key, host + s(o, key));
        return copy;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km: two points 0.1° of latitude
     * apart on one meridian are about 11.1 km apart, just outside NEAR_KM.
     */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    static String now() { // in the zone the app reads backend dates in (DateTimeUtils: "IST")
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Java resolves the three-letter id IST to India Standard Time, UTC+5:30.
        f.setTimeZone(TimeZone.getTimeZone("IST"));
        return f.format(new Date());
    }

    /**
     * "%02x" formats each byte as its unsigned value in two lower-case hex digits, so -1 gives
     * "ff" and 16 bytes give 32 characters.
     */
    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Splits on '&' and each pair's first '='; pairs without a name or '=' are dropped, a repeated
     * name keeps its last value, and only values are URL-decoded, so "+" in a value becomes a
     * space. A null query gives an empty map.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    out.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return out;
    }

    /**
     * Walks the body delimiter to delimiter, reading each part's headers up to the blank line and
     * its data up to the next delimiter. The closing "--boundary--" has no delimiter after it, so
     * the loop ends there. Quotes around the boundary are stripped, a part without a name is
     * dropped and a repeated name keeps the last; without a boundary the map is empty.
     */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        Map<String, Part> parts = new HashMap<>();
        if (!b.find())
            return parts;
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            // The 2 skips the CRLF that ends the delimiter line.
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            // Requiring ';' or a space before name keeps filename="..." from matching as the field
            // name.
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\r\n]+)").matcher(head);
            Part p = new Part();
            p.filename = filename.find() ? filename.group(1) : null;
            p.contentType = type.find() ? type.group(1).trim() : null;
            // next - 2 drops the CRLF before the next delimiter, which is framing, not data.
            p.data = Arrays.copyOfRange(body, headEnd + blank.length, next - 2);
            if (name.find())
                parts.put(name.group(1), p);
            pos = next;
        }
        return parts;
    }

    /**
     * Plain byte search for the first index at or after from where the whole needle occurs, or -1;
     * a needle longer than what remains never matches.
     */
    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
