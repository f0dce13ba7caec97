/*
 * Keeps track of which user owns a local message queue and runs that user's background work:
 * adopting or restoring a session, counting pending items, reading drafts and resending queued
 * messages. Callers first name the expected owner with expect. adopt or restoreRemembered then
 * make that owner active, but only when the API user id matches. Disk work runs on a single worker
 * thread, and UI callbacks return through runOnUiThread. The closed flag, plus an API epoch
 * captured before each request, makes late results from an earlier session do nothing.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLegacyState implements AutoCloseable {
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeMessageStore messages;
    private final NativeDraftStore drafts;
    private final NativeOperationJournal journal;
    /**
     * One worker runs disk tasks in order; with one task running and 16 queued, execute throws
     * RejectedExecutionException.
     */
    private final ExecutorService disk = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Holds the message ids whose post is in flight, which blocks duplicate sends and caps
     * concurrent sends at four.
     */
    private final Set<String> sending = new HashSet<>();
    private volatile boolean pumping;
    private volatile boolean restoring;
    private volatile boolean closed;
    private volatile String owner = "";
    private volatile String description = "";
    private volatile String expectedOwner = "";
    private long lastRestoreAt;
    private String lastRestoreOwner = "";

    NativeLegacyState(Activity context) {
        activity = context;
        api = new NativeApiClient(activity, "https://app.garnotro.example");
        messages = new NativeMessageStore(activity, "https://app.garnotro.example");
        drafts = new NativeDraftStore(activity, "https://app.garnotro.example");
        journal = new NativeOperationJournal(activity, "https://app.garnotro.example");
    }

    boolean authenticated() { return api.authenticated(); }

    /**
     * Switching to a different target drops the active owner and its description, while repeating
     * the current target keeps them. A null target is stored as empty, which activeOwner always
     * rejects.
     */
    void expect(String target) {
        expectedOwner = target == null ? "" : target;
        if (!expectedOwner.equals(owner)) { owner = ""; description = ""; }
    }

    /**
     * owner is compared again after the user lookup, so an expect or logout that cleared it on
     * another thread in the meantime is seen.
     */
    boolean activeOwner(String target) {
        if (closed || !expectedOwner.equals(target) || target == null || target.isEmpty() || !target.equals(owner)
                || !api.authenticated()) return false;
        JSONObject user = api.user();
        return user != null && target.equals(user.optString("id")) && target.equals(owner);
    }

    void readRememberedCookie(Consumer<String> callback) {
        disk.execute(() -> {
            String header;
            try {
                JSONObject session = new NativeSessionStore(activity, "https://app.garnotro.example").session();
                // A missing or expired session, or a cookie not of that exact form, gives null.
                // Max-Age is the remaining whole seconds, at least 1: 90_500 ms left gives 90, and
                // 400 ms left gives 0 after division, which is raised to 1.
                header = session == null || session.optLong("expiresAt") <= System.currentTimeMillis() ? null
                        : session.optString("cookie").matches("chat_session=[A-Za-z0-9_-]{43}")
                        ? session.getString("cookie") + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age="
                        + Math.max(1L, (session.optLong("expiresAt") - System.currentTimeMillis()) / 1000L) : null;
            } catch (Exception e) { header = null; }
            String result = header;
            activity.runOnUiThread(() -> { if (!closed) callback.accept(result); });
        });
    }

    void adopt(String header, String target, Runnable callback) {
        api.adoptBrowserSession(header).whenComplete((ignored, error) -> {
            // The result is ignored if the screen moved to another target or the adopted session
            // belongs to a different user.
            if (closed || !target.equals(expectedOwner) || error != null || api.user() == null
                    || !target.equals(api.user().optString("id"))) return;
            owner = target; description = ""; refresh(); retryPending(); callback.run();
        });
    }

    /**
     * No early return calls callback. The checks go cheapest first: an already active owner, then
     * a cached user with the same id made active without a network call, and only then a real
     * restore.
     */
    void restoreRemembered(String target, Runnable callback) {
        if (closed || !target.equals(expectedOwner) || target.isEmpty()) return;
        if (activeOwner(target)) { callback.run(); return; }
        JSONObject cached = api.user();
        if (cached != null && target.equals(cached.optString("id"))) {
            owner = target; description = ""; refresh(); retryPending(); callback.run(); return;
        }
        if (restoring || !api.hasRememberedSession()) return;
        long startedAt = SystemClock.elapsedRealtime();
        // Repeated restores for the same owner are throttled to one per 30 seconds.
        if (target.equals(lastRestoreOwner) && startedAt - lastRestoreAt < 30_000L) return;
        // The throttle record is written before the request, so a failed restore also counts. For
        // example, a restore at 10_000 ms blocks the same owner until 40_000 ms, but does not
        // block a different owner.
        lastRestoreOwner = target; lastRestoreAt = startedAt; restoring = true;
        // A result that arrives after the session epoch changed is discarded.
        long epoch = api.epoch();
        api.restoreSession().whenComplete((ignored, error) -> {
            restoring = false;
            if (closed || epoch != api.epoch() || !target.equals(expectedOwner) || error != null) return;
            JSONObject user = api.user();
            if (user == null || !target.equals(user.optString("id"))) return;
            owner = target; description = ""; refresh(); retryPending(); callback.run();
        });
    }

    void enrollNotifications() {
        if (!authenticated()) return;
        api.post("/api/calls/notifications/register", new JSONObject()).whenComplete((ignored, error) -> {
            if (!closed && error == null) NativeCallNotificationService.enroll(activity, api);
        });
    }

    void logout() {
        // expectedOwner is cleared first, so activeOwner rejects every target before the session
        // itself is cleared.
        expectedOwner = "";
        owner = "";
        description = "";
        api.clearSession();
    }

    String pendingDescription() { return description; }

    /**
     * Counts run on the disk thread and are written only if the same owner is still active when
     * they finish. A store failure writes an unavailable marker instead.
     */
    private void refresh() {
        String target = owner;
        if (target.isEmpty() || closed) return;
        disk.execute(() -> {
            try {
                JSONObject progress = NativeUi.json("messages", messages.pending(target).length(),
                        "business", journal.pending(target).length());
                if (target.equals(owner)) description = progress.toString();
            } catch (Exception error) {
                if (target.equals(owner)) description = NativeUi.json("unavailable", true).toString();
            }
        });
    }

    /**
     * Both store reads use the owner captured before validation. activeOwner is checked again
     * afterwards, so a draft read for an owner who has since changed is dropped. An invalid id or
     * any store error gives an empty string.
     */
    String draft(String target, String conversationId) {
        String current = owner;
        if (!activeOwner(target) || conversationId == null || !conversationId.matches("[A-Za-z0-9:_-]{1,128}")) return "";
        try {
            String body = drafts.read(current, conversationId);
            JSONObject reply = drafts.readReply(current, conversationId);
            return activeOwner(target) ? NativeUi.json("body", body, "hasReply", reply != null).toString() : "";
        } catch (Exception error) { return ""; }
    }

    /**
     * pumping stops a second scan from starting while one is queued. It is reset on the UI thread
     * before the checks, so a discarded scan still allows the next one.
     */
    void retryPending() {
        String target = owner;
        if (target.isEmpty() || closed || pumping || !activeOwner(target)) return;
        pumping = true;
        disk.execute(() -> {
            try {
                JSONArray pending = messages.pending(target);
                activity.runOnUiThread(() -> {
                    pumping = false;
                    if (closed || !target.equals(owner) || !activeOwner(target)) return;
                    for (int index = 0; index < pending.length(); index++) send(target, pending.optJSONObject(index));
                });
            } catch (Exception error) {
                pumping = false;
                refresh();
            }
        });
    }

    private void send(String target, JSONObject message) {
        // At most four messages are in flight; any extra pending ones wait for a later
        // retryPending.
        if (message == null || sending.size() >= 4) return;
        String conversationId = message.optString("conversationId"), messageId = message.optString("clientMessageId");
        // Only well-formed identifiers are sent, and each message id only once at a time.
        if (!conversationId.matches("[A-Za-z0-9:_-]{1,128}") || !messageId.matches("[A-Za-z0-9_-]{8,100}")
                || !sending.add(messageId)) return;
        // The epoch is passed to post and checked again in the callback, so a reply from an
        // earlier session is ignored.
        long epoch = api.epoch();
        JSONObject body = NativeUi.json("body", message.optString("body"), "clientMessageId", messageId);
        try { if (message.has("replyToId")) body.put("replyToId", message.get("replyToId")); } catch (Exception ignored) {}
        api.post("/api/conversations/" + NativeMainActivity.enc(conversationId) + "/messages", body, epoch)
                .whenComplete((result, error) -> {
                    // The id is freed before any other check, so the message can be retried even
                    // when the reply is discarded.
                    sending.remove(messageId);
                    if (closed || !target.equals(owner) || epoch != api.epoch()) return;
                    // On failure the entry stays pending and only the counts are refreshed.
                    if (error != null) { refresh(); return; }
                    JSONObject saved = result.optJSONObject("message");
                    // The local entry is confirmed only when the response echoes the same
                    // message id, conversation and sender; otherwise it stays pending.
                    if (saved == null || !messageId.equals(saved.optString("clientMessageId"))
                            || !conversationId.equals(saved.optString("conversationId"))
                            || !target.equals(saved.optString("senderId"))) {
                        refresh(); return;
                    }
                    disk.execute(() -> {
                        try { messages.confirm(target, conversationId, messageId, saved); } catch (Exception ignored) {}
                        refresh();
                    });
                });
    }

    @Override
    public void close() {
        closed = true;
        api.close();
        disk.shutdown();
        // Queued disk tasks get up to one second to finish before the stores they use are closed.
        try { disk.awaitTermination(1, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        messages.close();
        drafts.close();
        journal.close();
    }
}
