/*
 * Tests seed state through the synchronized Java calls: users, one-shot login tokens, token pairs
 * and subscriptions. Then the app talks to the server over HTTPS. Each request goes through
 * handle, which parses the JSON body and dispatches on method plus path under the instance lock.
 * It writes back a JSON object with a success flag: a thrown Reply sets the status and error text,
 * and other runtime failures give 500. Access tokens are JWT-shaped strings with alg none, valid
 * only through their in-memory entry, expiry and revocation flag. The recommended server is the
 * one with the lowest share of its connection limit in use.
 */
package com.example.myvpn.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the project's account/VPN-control server, which cannot be had here.
 * Serves HTTPS on 127.0.0.1:443 with the self-signed key store stubs/tls/server.p12; the test JVM resolves
 * api.example and vpn-service.example to 127.0.0.1 through stubs/tls/hosts and trusts stubs/tls/truststore.p12.
 * Users, tokens, subscriptions, servers and connections live in memory; every answer is computed from them.
 */
public final class BackendStandIn {
    private static final String KEY_STORE = "stubs/tls/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new Gson();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    /** Serialized as it is: the "user" object of the answers. */
    private static final class User {
        final String email, firstName, telegramUsername;
        User(String email, String firstName, String telegramUsername) {
            this.email = email; this.firstName = firstName; this.telegramUsername = telegramUsername;
        }
    }

    private static final class Access {
        final String userId; final long exp; boolean revoked;
        Access(String userId, long exp) { this.userId = userId; this.exp = exp; }
    }

    private static final class Subscription {
        final String planType; final LocalDate endDate;
        Subscription(String planType, LocalDate endDate) { this.planType = planType; this.endDate = endDate; }
    }

    /** Serialized as it is (null fields left out), plus the live load figures. */
    private static final class Server {
        final String id, name, country, location, address, uuid, network, security, path, host, sni, publicKey, shortId, requiredPlan;
        final int port, maxConnections;
        Server(String id, String name, String country, String location, String address, int port, String uuid, String network,
               String security, String path, String host, String sni, String publicKey, String shortId, String requiredPlan, int max) {
            this.id = id; this.name = name; this.country = country; this.location = location; this.address = address; this.port = port;
            this.uuid = uuid; this.network = network; this.security = security; this.path = path; this.host = host; this.sni = sni;
            this.publicKey = publicKey; this.shortId = shortId; this.requiredPlan = requiredPlan; this.maxConnections = max;
        }
    }

    /** Thrown by handlers to answer with an error status. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Reply(int status, String error) { super(error, null, false, false); this.status = status; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> loginTokens = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private final List<Server> servers = new ArrayList<>();
    private final Map<String, String> connections = new HashMap<>();
    private final Map<String, Integer> heartbeats = new HashMap<>();
    private int nextUser = 1;
    private HttpsServer server;
    private ExecutorService executor;

    private BackendStandIn() {
        servers.add(new Server("de-1", "Германия", "DE", "Frankfurt", "de1.example", 443, "2f6c1a7e-4b8d-4e0a-9c3b-5d1e8f7a6b21",
                "ws", "tls", "/ws", "de1.example", "de1.example", null, null, "monthly", 100));
        servers.add(new Server("nl-trial", "Trial Нидерланды", "NL", "Amsterdam", "nl1.example", 443, "9a3e5c2d-7f1b-4c6e-8d0a-1b2c3d4e5f60",
                "tcp", "reality", null, null, null, "Zm9vYmFyYmF6cXV4cHVibGlja2V5c3RhbmRpbjEyMw", "abcd", "trial", 50));
    }

    /** Binds 127.0.0.1:443 and serves until {@link #stop()}. */
    public static BackendStandIn start() {
        try {
            return new BackendStandIn().serve();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start on 127.0.0.1:443", e);
        }
    }

    private BackendStandIn serve() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- Java calls for tests ----

    public synchronized String addUser(String email, String firstName, String telegramUsername) {
        String id = "user-" + nextUser++;
        users.put(id, new User(email, firstName, telegramUsername));
        return id;
    }

    public synchronized String issueLoginToken(String userId) {
        requireUser(userId);
        String token = hex(32);
        loginTokens.put(token, userId);
        return token;
    }

    public String[] issueTokens(String userId) { return issueTokens(userId, 3600); }

    public synchronized String[] issueTokens(String userId, long ttlSeconds) {
        requireUser(userId);
        String refresh = hex(24);
        refreshTokens.put(refresh, userId);
        return new String[] {newAccessToken(userId, ttlSeconds), refresh};
    }

    public synchronized void giveSubscription(String userId, String planType, int days) {
        requireUser(userId);
        subscriptions.put(userId, new Subscription(planType, LocalDate.now().plusDays(days)));
    }

    public synchronized void expireAccessToken(String accessToken) {
        Access a = accessTokens.get(accessToken);
        if (a != null) a.revoked = true;
    }

    public synchronized String connectedServer(String userId) { return connections.get(userId); }

    public synchronized int heartbeats(String userId) { return heartbeats.getOrDefault(userId, 0); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        try {
            JsonObject body = readBody(ex);
            synchronized (this) { out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), ex, body); }
        } catch (Reply r) {
            status = r.status;
            out = fail(r.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = fail(String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JsonObject route(String call, HttpExchange ex, JsonObject body) {
        switch (call) {
            case "POST /api/auth/telegram/verify": {
                String userId = loginTokens.remove(str(body, "token"));
                if (userId == null) throw new Reply(401, "Invalid or expired token");
                String[] pair = issueTokens(userId);
                JsonObject o = userAnswer(userId);
                o.addProperty("accessToken", pair[0]);
                o.addProperty("refreshToken", pair[1]);
                return o;
            }
            case "POST /api/auth/refresh": {
                String userId = refreshTokens.get(str(body, "refreshToken"));
                if (userId == null || !users.containsKey(userId)) throw new Reply(401, "Invalid refresh token");
                String t = newAccessToken(userId, 3600);
                JsonObject o = ok();
                o.addProperty("accessToken", t);
                o.addProperty("access_token", t);
                return o;
            }
            case "GET /api/user/profile":
                return userAnswer(auth(ex));
            case "GET /api/subscription/status": {
                JsonObject o = ok();
                JsonObject sub = subscriptionJson(auth(ex));
                if (sub != null) o.add("subscription", sub);
                return o;
            }
            case "GET /api/servers": {
                String userId = auth(ex);
                JsonObject o = ok();
                JsonArray list = new JsonArray();
                Server best = bestServer();
                for (Server s : servers) list.add(serverJson(s, s == best));
                o.add("servers", list);
                Subscription sub = activeSubscription(userId);
                o.addProperty("userPlan", sub == null ? "none" : sub.planType);
                return o;
            }
            case "GET /api/smart/best-server": {
                auth(ex);
                Server best = bestServer();
                if (best == null) return fail("Нет доступных серверов");
                JsonObject o = ok();
                o.add("server", serverJson(best, true));
                return o;
            }
            case "POST /api/smart/connect": {
                String userId = auth(ex);
                if (activeSubscription(userId) == null) throw new Reply(403, "Subscription required");
                String serverId = str(body, "serverId");
                if (servers.stream().noneMatch(s -> s.id.equals(serverId))) throw new Reply(404, "Server not found");
                connections.put(userId, serverId);
                return ok();
            }
            case "POST /api/smart/heartbeat": {
                String userId = auth(ex);
                heartbeats.merge(userId, 1, Integer::sum);
                return connections.containsKey(userId) ? ok() : fail("No active connection");
            }
            case "POST /api/smart/disconnect":
                connections.remove(auth(ex));
                return ok();
            default:
                throw new Reply(404, "Not found");
        }
    }

    /** The user id of a valid Bearer access token, else a 401. */
    private String auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Access a = h != null && h.startsWith("Bearer ") ? accessTokens.get(h.substring(7).trim()) : null;
        if (a == null || a.revoked || a.exp <= now() || !users.containsKey(a.userId)) throw new Reply(401, "Unauthorized");
        return a.userId;
    }

    private JsonObject userAnswer(String userId) {
        JsonObject o = ok();
        o.add("user", GSON.toJsonTree(users.get(userId)));
        JsonObject sub = subscriptionJson(userId);
        if (sub != null) o.add("subscription", sub);
        return o;
    }

    private JsonObject subscriptionJson(String userId) {
        Subscription s = subscriptions.get(userId);
        if (s == null) return null;
        long days = ChronoUnit.DAYS.between(LocalDate.now(), s.endDate);
        JsonObject o = new JsonObject();
        o.addProperty("status", days >= 0 ? "active" : "expired");
        o.addProperty("planType", s.planType);
        o.addProperty("endDate", s.endDate.toString());
        o.addProperty("daysRemaining", Math.max(0, days));
        o.addProperty("autoRenew", true);
        return o;
    }

    private Subscription activeSubscription(String userId) {
        Subscription s = subscriptions.get(userId);
        return s != null && !s.endDate.isBefore(LocalDate.now()) ? s : null;
    }

    private int active(Server s) {
        return (int) connections.values().stream().filter(s.id::equals).count();
    }

    private double load(Server s) { return active(s) * 100.0 / s.maxConnections; }

    private Server bestServer() {
        Server best = null;
        for (Server s : servers) if (best == null || load(s) < load(best)) best = s;
        return best;
    }

    private JsonObject serverJson(Server s, boolean recommended) {
        JsonObject o = GSON.toJsonTree(s).getAsJsonObject();
        o.addProperty("loadPercentage", load(s));
        o.addProperty("isRecommended", recommended);
        o.addProperty("activeConnections", active(s));
        o.addProperty("maxConnections", s.maxConnections);
        return o;
    }

    // ---- helpers ----

    private String newAccessToken(String userId, long ttlSeconds) {
        long exp = now() + ttlSeconds;
        String token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + b64("{\"sub\":" + GSON.toJson(userId) + ",\"exp\":" + exp + "}") + "." + B64.encodeToString(bytes(24));
        accessTokens.put(token, new Access(userId, exp));
        return token;
    }

    private void requireUser(String userId) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("Unknown user " + userId);
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text;
        try (InputStream in = ex.getRequestBody()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Reply(400, "Bad request");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject ok() { return result(true, null); }

    private static JsonObject fail(String error) { return result(false, error); }

    private static JsonObject result(boolean success, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (error != null) o.addProperty("error", error);
        return o;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String b64(String s) { return B64.encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes(n)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
