/*
 * Stand-in for the chat and business service that the client talks to (not the real server): HTTPS
 * on port 443 of the address that app.garnotro.example resolves to (a hosts file handed to the JVM
 * points the service's names at this machine), state kept in memory and seeded from
 * stubs/seed.json. Every answer is computed from that state and the request. Areas of the service
 * register their routes here; ServiceStub itself holds users, sessions and the web client's sign-in.
 */
package app.garnotro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceStub {
    public static final long SESSION_MILLIS = 7L * 24 * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static ServiceStub instance;

    /** Answers one request: a JSONObject to send as JSON, or null when the handler wrote the reply. */
    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** One part of the service: its state is rebuilt from the seed on every reset. */
    public interface Area {
        void reset(JSONObject seed) throws Exception;
    }

    /** A refusal as the service sends it: status, code, message and whether the outcome is unknown. */
    public static final class Failure extends RuntimeException {
        final int status;
        final String code;
        final boolean unknown;

        public Failure(int status, String code, String message) { this(status, code, message, false); }

        public Failure(int status, String code, String message, boolean unknown) {
            super(message);
            this.status = status;
            this.code = code;
            this.unknown = unknown;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final List<String> groups = new ArrayList<>();
        public final byte[] body;
        public final HttpExchange exchange;
        public JSONObject user;
        public String session;

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = query(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        public String group(int index) { return URLDecoder.decode(groups.get(index), StandardCharsets.UTF_8); }

        /** The signed-in user, or 401. */
        public JSONObject signedIn() {
            if (user == null) throw new Failure(401, "UNAUTHENTICATED", "请先登录");
            return user;
        }

        public String userId() { return signedIn().optString("id"); }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.handler = handler;
        }
    }

    private final HttpsServer server;
    private final List<Route> routes = new ArrayList<>();
    private final List<Area> areas = new ArrayList<>();
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** token → {userId, expiresAt, created}. */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    public final StubChat chat;
    public final StubBusiness business;
    public final StubUpdates updates;
    public final StubMedia media;
    public final StubCalls calls;

    private ServiceStub() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName("app.garnotro.example");
        // Each Robolectric sandbox loads its own copy of this class; the port goes to the newest.
        Object previous = System.getProperties().get("stub.server");
        if (previous instanceof HttpsServer) ((HttpsServer) previous).stop(0);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "service-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        route("POST", "/api/auth/login", this::login);
        route("GET", "/api/session", request -> new JSONObject().put("user", publicUser(request.signedIn()))
                .put("expiresAt", sessions.get(request.session).getLong("expiresAt")));
        route("POST", "/api/session/logout", request -> {
            if (request.session != null) sessions.remove(request.session);
            return new JSONObject().put("ok", true);
        });
        chat = new StubChat(this);
        business = new StubBusiness(this);
        new StubMaintenance(this);
        updates = new StubUpdates(this);
        media = new StubMedia(this);
        calls = new StubCalls(this);
        server.start();
        System.getProperties().put("stub.server", server);
    }

    /** The running stand-in with its state back at the seed. */
    public static synchronized ServiceStub start() throws Exception {
        if (instance == null || System.getProperties().get("stub.server") != instance.server) instance = new ServiceStub();
        instance.reset();
        return instance;
    }

    public synchronized void reset() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
        users.clear();
        sessions.clear();
        JSONArray list = seed.getJSONArray("users");
        for (int index = 0; index < list.length(); index++) {
            JSONObject user = list.getJSONObject(index);
            users.put(user.getString("id"), user);
        }
        for (Area area : areas) area.reset(seed);
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    public void area(Area area) { areas.add(area); }

    /** The user as others see it; never the password. */
    public static JSONObject publicUser(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getString("id")).put("username", user.getString("username"))
                .put("displayName", user.getString("displayName")).put("maintenance", user.optBoolean("maintenance"));
    }

    /** 43 token characters: 32 random bytes in unpadded base64url. */
    public static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The web client's sign-in: account and password, answered with the session cookie. */
    private JSONObject login(Request request) throws Exception {
        JSONObject body = request.json();
        for (JSONObject user : users.values()) {
            if (user.getString("username").equals(body.optString("account"))
                    && user.getString("password").equals(body.optString("password"))) {
                String token = token();
                long expiresAt = System.currentTimeMillis() + SESSION_MILLIS;
                sessions.put(token, new JSONObject().put("userId", user.getString("id"))
                        .put("expiresAt", expiresAt).put("created", System.currentTimeMillis()));
                request.exchange.getResponseHeaders().add("Set-Cookie", "chat_session=" + token
                        + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" + SESSION_MILLIS / 1000);
                return new JSONObject().put("user", publicUser(user)).put("expiresAt", expiresAt);
            }
        }
        throw new Failure(401, "BAD_CREDENTIALS", "账号或密码错误");
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                input.transferTo(output);
                body = output.toByteArray();
            }
            Request request = new Request(exchange, body);
            JSONObject reply;
            synchronized (this) {
                authenticate(request);
            }
            Handler handler = null;
            for (Route route : routes) {
                Matcher match = route.pattern.matcher(request.path);
                if (route.method.equals(request.method) && match.matches()) {
                    for (int index = 1; index <= match.groupCount(); index++) request.groups.add(match.group(index));
                    handler = route.handler;
                    break;
                }
            }
            if (handler == null) throw new Failure(404, "NOT_FOUND", "没有这个接口");
            if (handler instanceof Streaming) {
                handler.handle(request);
                return;
            }
            synchronized (this) {
                reply = handler.handle(request);
            }
            if (reply != null) send(exchange, 200, reply);
        } catch (Failure failure) {
            sendQuietly(exchange, failure.status, failure);
        } catch (Exception error) {
            sendQuietly(exchange, 500, new Failure(500, "INTERNAL", String.valueOf(error)));
        } finally {
            exchange.close();
        }
    }

    /** A handler that runs outside the state lock because it keeps the reply open (event streams). */
    public interface Streaming extends Handler {}

    private void authenticate(Request request) throws Exception {
        String header = request.exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return;
        Matcher match = Pattern.compile("chat_session=([A-Za-z0-9_-]{43})").matcher(header);
        if (!match.find()) return;
        JSONObject session = sessions.get(match.group(1));
        if (session == null || session.getLong("expiresAt") <= System.currentTimeMillis()) return;
        request.session = match.group(1);
        request.user = users.get(session.getString("userId"));
    }

    private static void sendQuietly(HttpExchange exchange, int status, Failure failure) {
        try {
            send(exchange, status, new JSONObject().put("error", failure.getMessage()).put("code", failure.code)
                    .put("unknown", failure.unknown));
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    public static void send(HttpExchange exchange, int status, JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
