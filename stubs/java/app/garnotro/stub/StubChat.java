/* Stand-in for the service's conversations and messages (part of ServiceStub, not the real server). */
package app.garnotro.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubChat implements ServiceStub.Area {
    private final ServiceStub stub;
    public final Map<String, JSONObject> conversations = new LinkedHashMap<>();
    public final List<JSONObject> messages = new ArrayList<>();
    private long nextId;

    StubChat(ServiceStub stub) {
        this.stub = stub;
        stub.area(this);
        stub.route("GET", "/api/conversations", request -> {
            JSONArray items = new JSONArray();
            for (JSONObject conversation : conversations.values()) {
                if (!member(conversation, request.userId())) continue;
                JSONObject item = view(conversation, request.userId());
                List<JSONObject> list = messages(conversation.getString("id"));
                if (!list.isEmpty()) item.put("lastMessage", list.get(list.size() - 1));
                items.put(item);
            }
            return new JSONObject().put("items", items);
        });
        stub.route("GET", "/api/conversations/([^/]+)/messages", request -> {
            JSONObject conversation = conversation(request.group(0), request.userId());
            List<JSONObject> list = messages(conversation.getString("id"));
            return new JSONObject().put("items", new JSONArray(list.subList(Math.max(0, list.size() - 50), list.size())));
        });
        stub.route("POST", "/api/conversations/([^/]+)/messages", request -> {
            JSONObject conversation = conversation(request.group(0), request.userId());
            JSONObject body = request.json();
            String clientId = body.optString("clientMessageId");
            if (!clientId.matches("[A-Za-z0-9_-]{8,100}") || body.optString("body").isEmpty()) {
                throw new ServiceStub.Failure(400, "INVALID_MESSAGE", "消息内容无效");
            }
            // A clientMessageId is stored once in a conversation; a repeat gets the saved copy.
            for (JSONObject message : messages(conversation.getString("id"))) {
                if (clientId.equals(message.optString("clientMessageId"))) {
                    return new JSONObject().put("message", message).put("duplicate", true);
                }
            }
            JSONObject extra = new JSONObject().put("clientMessageId", clientId);
            if (body.has("replyToId")) extra.put("replyToId", body.get("replyToId"));
            return new JSONObject().put("message", post(conversation.getString("id"), request.userId(), body.getString("body"), extra));
        });
    }

    @Override public void reset(JSONObject seed) throws Exception {
        conversations.clear();
        messages.clear();
        nextId = 1;
        JSONArray list = seed.getJSONArray("conversations");
        for (int index = 0; index < list.length(); index++) {
            JSONObject conversation = list.getJSONObject(index);
            conversations.put(conversation.getString("id"), new JSONObject(conversation.toString()));
        }
        JSONArray seeded = seed.getJSONArray("messages");
        for (int index = 0; index < seeded.length(); index++) {
            JSONObject message = seeded.getJSONObject(index);
            post(message.getString("conversationId"), message.getString("senderId"), message.getString("body"), new JSONObject());
        }
    }

    public static boolean member(JSONObject conversation, String userId) {
        JSONArray members = conversation.optJSONArray("members");
        for (int index = 0; members != null && index < members.length(); index++) {
            if (userId.equals(members.optString(index))) return true;
        }
        return false;
    }

    /** The conversation if this user is in it, else 404. */
    public JSONObject conversation(String id, String userId) {
        JSONObject conversation = conversations.get(id);
        if (conversation == null || !member(conversation, userId)) {
            throw new ServiceStub.Failure(404, "NO_CONVERSATION", "会话不存在");
        }
        return conversation;
    }

    public List<JSONObject> messages(String conversationId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : messages) if (conversationId.equals(message.optString("conversationId"))) list.add(message);
        return list;
    }

    public JSONObject message(long id) {
        for (JSONObject message : messages) if (message.optLong("id") == id) return message;
        return null;
    }

    /** Stores a message from a sender; extra fields (kind, attachment, packet…) are kept as given. */
    public JSONObject post(String conversationId, String senderId, String body, JSONObject extra) throws Exception {
        JSONObject sender = stub.users.get(senderId);
        JSONObject message = new JSONObject(extra.toString()).put("id", nextId++).put("conversationId", conversationId)
                .put("senderId", senderId).put("senderName", sender == null ? "" : sender.getString("displayName"))
                .put("body", body).put("created", System.currentTimeMillis());
        messages.add(message);
        return message;
    }

    /** A direct conversation is titled by its other member for the user who asks; a group by its own title. */
    private JSONObject view(JSONObject conversation, String userId) throws Exception {
        String title = conversation.optString("title");
        JSONArray members = conversation.getJSONArray("members");
        for (int index = 0; "direct".equals(conversation.getString("type")) && index < members.length(); index++) {
            if (!userId.equals(members.getString(index))) title = stub.users.get(members.getString(index)).getString("displayName");
        }
        return new JSONObject().put("id", conversation.getString("id")).put("title", title)
                .put("type", conversation.getString("type"));
    }
}
