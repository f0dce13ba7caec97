/*
 * Stand-in for the service's call alerts (part of ServiceStub, not the real server): a signed-in user
 * registers for a notify token that lives 15 minutes; the event stream of that token sends the user's
 * ringing calls whenever they change and `expired` once the token has run out. Calls are placed in a
 * conversation by one member, ring for the other members and are ended by any of them.
 */
package app.garnotro.stub;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubCalls implements ServiceStub.Area {
    static final long TOKEN_MILLIS = 15 * 60 * 1000;
    private final ServiceStub stub;
    /** token → {userId, expiresAt}. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** {id, conversationId, callerId, callerName, state, members: the users it rings for}, oldest first. */
    private final List<JSONObject> calls = new ArrayList<>();
    private long nextId;

    StubCalls(ServiceStub stub) {
        this.stub = stub;
        stub.area(this);
        stub.route("POST", "/api/calls/notifications/register", request -> {
            String token = ServiceStub.token();
            long expiresAt = System.currentTimeMillis() + TOKEN_MILLIS;
            tokens.put(token, new JSONObject().put("userId", request.userId()).put("expiresAt", expiresAt));
            return new JSONObject().put("notifyToken", token).put("expiresAt", expiresAt);
        });
        stub.route("GET", "/api/calls/notifications/events", (ServiceStub.Streaming) request -> {
            String header = String.valueOf(request.exchange.getRequestHeaders().getFirst("Authorization"));
            String token = header.startsWith("Bearer ") ? header.substring(7) : "";
            String userId;
            synchronized (stub) {
                userId = live(token) ? tokens.get(token).getString("userId") : null;
            }
            if (userId == null) throw new ServiceStub.Failure(401, "BAD_NOTIFY_TOKEN", "来电提醒凭据无效或已过期");
            request.exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            request.exchange.sendResponseHeaders(200, 0);
            OutputStream output = request.exchange.getResponseBody();
            String sent = null;
            long written = System.currentTimeMillis();
            while (true) {
                String event;
                synchronized (stub) {
                    String now = live(token) ? new JSONObject().put("calls", ringing(userId)).toString() : null;
                    event = now == null ? "event: expired\n\n" : now.equals(sent) ? null : "event: calls\ndata: " + now + "\n\n";
                    sent = now;
                    if (event == null) stub.wait(1_000);
                }
                // A comment every 15 s keeps a quiet stream open and finds a client that went away.
                if (event == null && System.currentTimeMillis() - written < 15_000) continue;
                output.write((event == null ? ": keep-alive\n\n" : event).getBytes(StandardCharsets.UTF_8));
                output.flush();
                written = System.currentTimeMillis();
                if (sent == null) return null;
            }
        });
        stub.route("POST", "/api/calls", request -> new JSONObject().put("call",
                place(request.userId(), request.json().optString("conversationId"))));
        stub.route("POST", "/api/calls/([^/]+)/end", request -> new JSONObject().put("call", end(request.group(0), request.userId())));
    }

    @Override public void reset(JSONObject seed) {
        tokens.clear();
        calls.clear();
        nextId = 1;
        stub.notifyAll();
    }

    /** A call from a member of the conversation; it rings for the other members. */
    public JSONObject place(String callerId, String conversationId) throws Exception {
        synchronized (stub) {
            JSONObject conversation = stub.chat.conversation(conversationId, callerId);
            JSONArray called = new JSONArray();
            JSONArray members = conversation.getJSONArray("members");
            for (int index = 0; index < members.length(); index++) {
                if (!callerId.equals(members.getString(index))) called.put(members.getString(index));
            }
            JSONObject call = new JSONObject().put("id", String.valueOf(nextId++)).put("conversationId", conversationId)
                    .put("callerId", callerId).put("callerName", stub.users.get(callerId).getString("displayName"))
                    .put("state", "ringing").put("members", called);
            calls.add(call);
            stub.notifyAll();
            return view(call);
        }
    }

    /** Ends a call its caller or one of the called users is part of. */
    public JSONObject end(String callId, String userId) throws Exception {
        synchronized (stub) {
            for (JSONObject call : calls) {
                if (call.getString("id").equals(callId) && (userId.equals(call.getString("callerId"))
                        || StubChat.member(call, userId))) {
                    call.put("state", "ended");
                    stub.notifyAll();
                    return view(call);
                }
            }
            throw new ServiceStub.Failure(404, "NO_CALL", "通话不存在");
        }
    }

    /** Lets the user's notify tokens run out now, as 15 minutes would. */
    public void expire(String userId) throws Exception {
        synchronized (stub) {
            for (JSONObject token : tokens.values()) {
                if (userId.equals(token.getString("userId"))) token.put("expiresAt", System.currentTimeMillis());
            }
            stub.notifyAll();
        }
    }

    private boolean live(String token) {
        JSONObject value = tokens.get(token);
        return value != null && value.optLong("expiresAt") > System.currentTimeMillis();
    }

    /** The user's ringing calls, newest first, at most 5. */
    private JSONArray ringing(String userId) throws Exception {
        JSONArray list = new JSONArray();
        for (int index = calls.size() - 1; index >= 0 && list.length() < 5; index--) {
            JSONObject call = calls.get(index);
            if ("ringing".equals(call.getString("state")) && StubChat.member(call, userId)) list.put(view(call));
        }
        return list;
    }

    private static JSONObject view(JSONObject call) throws Exception {
        return new JSONObject().put("id", call.getString("id")).put("state", call.getString("state"))
                .put("callerName", call.getString("callerName"));
    }
}
