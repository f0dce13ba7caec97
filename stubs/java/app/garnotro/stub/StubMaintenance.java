/*
 * Stand-in for the service's maintenance query (part of ServiceStub, not the real server): read-only
 * modules over the stand-in's own state, for users with the maintenance flag only. Modules scoped to
 * an organisation answer chooseSpace until a spaceId is given; lists page with nextBefore.
 */
package app.garnotro.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubMaintenance implements ServiceStub.Area {
    static final int PAGE = 2;
    private final ServiceStub stub;
    private JSONArray spaces;
    private JSONArray audit;

    StubMaintenance(ServiceStub stub) {
        this.stub = stub;
        stub.area(this);
        stub.route("GET", "/api/maintenance/query", request -> {
            if (!request.signedIn().optBoolean("maintenance")) throw new ServiceStub.Failure(403, "FORBIDDEN", "需要平台维护权限");
            String module = String.valueOf(request.query.get("module"));
            String spaceId = request.query.getOrDefault("spaceId", "");
            JSONObject space = null;
            for (int index = 0; index < spaces.length(); index++) {
                if (spaces.getJSONObject(index).getString("id").equals(spaceId)) space = spaces.getJSONObject(index);
            }
            if (!spaceId.isEmpty() && space == null) throw new ServiceStub.Failure(404, "NO_SPACE", "组织不存在或未授权");
            List<JSONObject> items = new ArrayList<>();
            switch (module) {
                case "overview":
                    int members = 0;
                    for (JSONObject user : stub.users.values()) if (!user.optBoolean("maintenance")) members++;
                    int groups = 0;
                    for (JSONObject conversation : stub.chat.conversations.values()) if ("group".equals(conversation.optString("type"))) groups++;
                    long since = System.currentTimeMillis() - 86_400_000L;
                    int recent = 0;
                    for (JSONObject message : stub.chat.messages) if (message.getLong("created") >= since) recent++;
                    return new JSONObject().put("members", members)
                            .put("chatStats", new JSONObject().put("groups", groups).put("messages", recent));
                case "maintenance":
                    Runtime runtime = Runtime.getRuntime();
                    return new JSONObject().put("softwareVersion", "stub-1").put("durability", "MEMORY")
                            .put("processResidentBytes", runtime.totalMemory() - runtime.freeMemory())
                            .put("resourceWarning", runtime.freeMemory() < runtime.totalMemory() / 20).put("rejectedWrites", 0);
                case "customers":
                    for (int index = 0; index < spaces.length(); index++) {
                        items.add(new JSONObject().put("id", spaces.getJSONObject(index).getString("id"))
                                .put("title", spaces.getJSONObject(index).getString("name")));
                    }
                    return new JSONObject().put("customers", new JSONArray(items));
                case "audit":
                    for (int index = audit.length() - 1; index >= 0; index--) {
                        JSONObject entry = audit.getJSONObject(index);
                        if (space == null || space.getString("id").equals(entry.getString("space"))) items.add(entry);
                    }
                    return page(request, "items", items);
                case "users":
                case "identity":
                case "wallet":
                case "groups":
                    if (space == null) return new JSONObject().put("chooseSpace", true);
                    if (module.equals("groups")) {
                        JSONArray ids = space.getJSONArray("conversations");
                        for (int index = 0; index < ids.length(); index++) {
                            JSONObject conversation = stub.chat.conversations.get(ids.getString(index));
                            items.add(new JSONObject().put("title", conversation.getString("title")).put("enabled", 1));
                        }
                        return page(request, "items", items);
                    }
                    JSONArray ids = space.getJSONArray("members");
                    for (int index = 0; index < ids.length(); index++) {
                        JSONObject user = stub.users.get(ids.getString(index));
                        JSONObject item = new JSONObject().put("displayName", user.getString("displayName"));
                        if (module.equals("wallet")) {
                            item.put("available", user.getJSONObject("cash").getLong("available"))
                                    .put("frozen", user.getJSONObject("cash").getLong("frozen"));
                        } else if (module.equals("users")) {
                            item.put("enabled", true);
                        } else {
                            // An approved identity record counts as on.
                            JSONArray identity = stub.business.owned("identities", user.getString("id"));
                            item.put("enabled", identity.length() > 0 && "approved".equals(identity.getJSONObject(0).optString("status")));
                        }
                        items.add(item);
                    }
                    return page(request, "items", items);
                default:
                    throw new ServiceStub.Failure(400, "UNKNOWN_MODULE", "未知模块");
            }
        });
    }

    @Override public void reset(JSONObject seed) throws Exception {
        spaces = new JSONArray(seed.getJSONArray("spaces").toString());
        audit = new JSONArray(seed.getJSONArray("audit").toString());
    }

    /** PAGE entries after the position given by before; nextBefore points past the last one shown. */
    private static JSONObject page(ServiceStub.Request request, String key, List<JSONObject> items) throws Exception {
        int start = request.query.containsKey("before") ? Integer.parseInt(request.query.get("before")) : 0;
        int end = Math.min(items.size(), start + PAGE);
        return new JSONObject().put(key, new JSONArray(items.subList(Math.min(start, end), end)))
                .put("nextBefore", end < items.size() ? String.valueOf(end) : JSONObject.NULL);
    }
}
