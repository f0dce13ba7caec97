package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * HTTPS JSON client of one origin. Requests run on the client's own thread and every future
 * completes on the main thread, so callers may touch views in whenComplete. The session is the
 * chat_session cookie, remembered with its expiry in NativeSessionStore. epoch() changes whenever a
 * session ends or another one replaces it, so answers from an earlier session can be told apart;
 * taking up a session from signed out keeps it, since sign-out already changed it, and a restore
 * started under that epoch is still accepted when it arrives.
 */
final class NativeApiClient {
    private static final Pattern COOKIE = Pattern.compile("(?:^|;\\s*)(chat_session=[A-Za-z0-9_-]{43})(?:;|$)");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final String origin;
    private final NativeSessionStore store;
    private volatile String cookie;
    private volatile JSONObject user;
    private volatile JSONObject capability;
    private volatile long epoch;
    private volatile boolean closed;

    /** A refusal from the server: the HTTP status, the server's code, whether the outcome is unknown. */
    static final class ApiException extends Exception {
        final int status;
        final String code;
        final boolean unknown;

        ApiException(int status, String code, boolean unknown, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.unknown = unknown;
        }
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    NativeApiClient(Activity activity, String origin) {
        this.origin = origin;
        store = new NativeSessionStore(activity, origin);
    }

    boolean authenticated() { return cookie != null && user != null; }

    JSONObject user() { return user; }

    long epoch() { return epoch; }

    String origin() { return origin; }

    JSONObject callCapability() { return capability; }

    CompletableFuture<JSONObject> get(String path) { return get(path, epoch); }

    CompletableFuture<JSONObject> get(String path, long expected) { return request("GET", path, null, expected); }

    CompletableFuture<JSONObject> post(String path, JSONObject body) { return post(path, body, epoch); }

    CompletableFuture<JSONObject> post(String path, JSONObject body, long expected) {
        return request("POST", path, body, expected);
    }

    /** Sent only while the session is still the one of the given epoch. */
    CompletableFuture<JSONObject> request(String method, String path, JSONObject body, long expected) {
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return call(() -> {
            JSONObject value = exchange(method, path, "application/json", bytes, current(expected));
            if (path.equals("/api/calls/notifications/register")) capability = value;
            return value;
        });
    }

    CompletableFuture<JSONObject> putBinary(String path, byte[] bytes, long expected) {
        return call(() -> exchange("PUT", path, "application/octet-stream", bytes, current(expected)));
    }

    /** The wallet's password re-check: the server unlocks it for this session for 10 minutes. */
    CompletableFuture<JSONObject> setReauthPassword(String password) {
        return post("/api/security/reauth", NativeUi.json("password", password));
    }

    /** Takes over the session of the web client from its cookie header. */
    CompletableFuture<JSONObject> adoptBrowserSession(String header) {
        return call(() -> {
            Matcher match = COOKIE.matcher(header == null ? "" : header);
            if (!match.find()) throw new ApiException(401, "NO_SESSION", false, "网页尚未登录");
            return signIn(match.group(1));
        });
    }

    boolean hasRememberedSession() {
        JSONObject session = store.session();
        return session != null && session.optLong("expiresAt") > System.currentTimeMillis();
    }

    /** Signs in again with the remembered cookie; an expired or refused one is forgotten. */
    CompletableFuture<JSONObject> restoreSession() {
        return call(() -> {
            JSONObject session = store.session();
            if (session == null || session.optLong("expiresAt") <= System.currentTimeMillis()) {
                store.clear();
                throw new ApiException(401, "NO_SESSION", false, "登录已过期，请重新登录");
            }
            try {
                return signIn(session.getString("cookie"));
            } catch (ApiException refused) {
                if (refused.status == 401) store.clear();
                throw refused;
            }
        });
    }

    /** Forgets the session here and on the server; answers still in flight lose their epoch. */
    void clearSession() {
        String previous = cookie;
        synchronized (this) {
            cookie = null;
            user = null;
            capability = null;
            epoch++;
        }
        if (closed) return;
        network.execute(() -> {
            try {
                store.clear();
                if (previous != null) exchange("POST", "/api/session/logout", "application/json", new byte[] {'{', '}'}, previous);
            } catch (Exception ignored) {
                // The remembered copy is gone; the server's copy expires by itself.
            }
        });
    }

    void close() {
        closed = true;
        network.shutdown();
    }

    private JSONObject signIn(String candidate) throws Exception {
        JSONObject session = exchange("GET", "/api/session", "application/json", null, candidate);
        JSONObject signedIn = session.getJSONObject("user");
        long expiresAt = session.getLong("expiresAt");
        store.save(candidate, expiresAt);
        synchronized (this) {
            if (cookie != null && !cookie.equals(candidate)) {
                capability = null;
                epoch++;
            }
            cookie = candidate;
            user = signedIn;
        }
        return signedIn;
    }

    private synchronized String current(long expected) throws ApiException {
        if (expected != epoch || cookie == null) throw new ApiException(401, "SESSION_CHANGED", false, "登录状态已变化");
        return cookie;
    }

    private <T> CompletableFuture<T> call(Call<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            network.execute(() -> {
                try {
                    T value = work.run();
                    main.post(() -> future.complete(value));
                } catch (Throwable error) {
                    main.post(() -> future.completeExceptionally(error));
                }
            });
        } catch (RuntimeException rejected) {
            future.completeExceptionally(new IOException("连接已关闭"));
        }
        return future;
    }

    private JSONObject exchange(String method, String path, String type, byte[] body, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (session != null) connection.setRequestProperty("Cookie", session);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject value = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status < 200 || status >= 300) {
                throw new ApiException(status, value.optString("code", ""), value.optBoolean("unknown"),
                        value.optString("error", value.optString("message", "请求未完成（" + status + "）")));
            }
            return value;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
