/*
 * Stand-in for the service's business part (part of ServiceStub, not the real server): wallet and
 * ledger, check-in, invites and team, campaigns, profile and organisation review, collections,
 * withdrawals, notices, account security, group policy and members, forwards and cash red packets.
 * Every write is idempotent by requestId: a repeat gets the first answer, another body a conflict.
 */
package app.garnotro.stub;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubBusiness implements ServiceStub.Area {
    static final String BASE = "/api/plugins/wallet-redpacket";
    static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private final ServiceStub stub;
    private JSONObject business;
    /** owner → ledger entries, newest last. */
    private final Map<String, List<JSONObject>> ledgers = new HashMap<>();
    /** owner → signed days (yyyy-MM-dd) with their reward. */
    private final Map<String, Map<String, Integer>> checkins = new HashMap<>();
    private final List<JSONObject> invites = new ArrayList<>();
    private final Map<String, JSONObject> participations = new HashMap<>();
    /** owner + requestId → {body, reply}. */
    private final Map<String, JSONObject> requests = new HashMap<>();
    public final Map<String, JSONObject> forwards = new LinkedHashMap<>();
    public final Map<String, JSONObject> packets = new LinkedHashMap<>();
    /** session token → unlocked until (epoch ms). */
    private final Map<String, Long> unlocked = new HashMap<>();
    /** Test faults: path → the failure its next write meets. */
    public final Map<String, ServiceStub.Failure> faults = new HashMap<>();
    private long seq;

    StubBusiness(ServiceStub stub) {
        this.stub = stub;
        stub.area(this);
        stub.route("GET", BASE + "/account", request -> {
            JSONObject points = request.signedIn().getJSONObject("points");
            return new JSONObject().put("available", points.getLong("available")).put("frozen", points.getLong("frozen"))
                    .put("escrow", 0);
        });
        stub.route("GET", BASE + "/ledger", request -> {
            // The ledger is behind the password re-check of this session.
            Long until = unlocked.get(request.session);
            request.signedIn();
            if (until == null || until < System.currentTimeMillis()) {
                throw new ServiceStub.Failure(403, "REAUTH_REQUIRED", "请先复核当前密码");
            }
            List<JSONObject> entries = ledgers.getOrDefault(request.userId(), new ArrayList<>());
            long before = request.query.containsKey("before") ? Long.parseLong(request.query.get("before")) : Long.MAX_VALUE;
            JSONArray page = new JSONArray();
            for (int index = entries.size() - 1; index >= 0 && page.length() < 50; index--) {
                if (entries.get(index).getLong("seq") < before) page.put(entries.get(index));
            }
            return new JSONObject().put("entries", page);
        });
        stub.route("POST", "/api/security/reauth", request -> {
            if (!request.signedIn().getString("password").equals(request.json().optString("password"))) {
                throw new ServiceStub.Failure(403, "BAD_PASSWORD", "当前密码不正确");
            }
            unlocked.put(request.session, System.currentTimeMillis() + 10 * 60 * 1000);
            return new JSONObject().put("unlockedUntil", unlocked.get(request.session));
        });
        stub.route("POST", "/api/security/password", request -> {
            JSONObject body = request.json();
            JSONObject user = request.signedIn();
            if (!user.getString("password").equals(body.optString("currentPassword"))) {
                throw new ServiceStub.Failure(403, "BAD_PASSWORD", "当前密码不正确");
            }
            if (body.optString("newPassword").length() < 8) throw new ServiceStub.Failure(400, "WEAK_PASSWORD", "新密码至少8位");
            user.put("password", body.getString("newPassword"));
            // A password change ends every wallet unlock of this user.
            for (Map.Entry<String, JSONObject> session : stub.sessions.entrySet()) {
                if (session.getValue().getString("userId").equals(user.getString("id"))) unlocked.remove(session.getKey());
            }
            return new JSONObject().put("ok", true);
        });
        stub.route("GET", "/api/security/sessions", request -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> session : stub.sessions.entrySet()) {
                if (!session.getValue().getString("userId").equals(request.userId())) continue;
                list.put(new JSONObject().put("sessionId", sessionId(session.getKey()))
                        .put("current", session.getKey().equals(request.session))
                        .put("expiresAt", session.getValue().getLong("expiresAt")));
            }
            return new JSONObject().put("sessions", list);
        });
        stub.route("POST", "/api/security/sessions/revoke", request -> write(request, body -> {
            for (Map.Entry<String, JSONObject> session : new ArrayList<>(stub.sessions.entrySet())) {
                if (session.getValue().getString("userId").equals(request.userId())
                        && sessionId(session.getKey()).equals(body.optString("sessionId"))) {
                    if (session.getKey().equals(request.session)) {
                        throw new ServiceStub.Failure(400, "CURRENT_SESSION", "不能撤销当前登录");
                    }
                    stub.sessions.remove(session.getKey());
                    return new JSONObject().put("revoked", true);
                }
            }
            throw new ServiceStub.Failure(404, "NO_SESSION", "登录不存在");
        }));
        stub.route("GET", BASE + "/community/settings", request -> {
            request.signedIn();
            return business.getJSONObject("settings");
        });
        stub.route("GET", BASE + "/community/notices", request -> {
            request.signedIn();
            return new JSONObject().put("items", business.getJSONArray("notices"));
        });
        stub.route("GET", BASE + "/community/checkin", request -> checkin(request.userId(), request.query.get("month")));
        stub.route("POST", BASE + "/community/checkin", request -> write(request, body -> {
            String today = LocalDate.now(BEIJING).toString();
            Map<String, Integer> days = checkins.computeIfAbsent(request.userId(), key -> new LinkedHashMap<>());
            if (days.containsKey(today)) throw new ServiceStub.Failure(409, "ALREADY_CHECKED", "今日已签到");
            int reward = business.getJSONObject("settings").getInt("checkinReward");
            days.put(today, reward);
            credit(request.signedIn(), "签到奖励", reward);
            return checkin(request.userId(), null);
        }));
        stub.route("GET", "/api/product", request -> {
            String userId = request.userId();
            switch (String.valueOf(request.query.get("action"))) {
                case "overview":
                    JSONObject user = request.signedIn();
                    return new JSONObject().put("profile", ServiceStub.publicUser(user))
                            .put("organization", business.getJSONObject("organization"));
                case "profiles": return new JSONObject().put("items", owned("profiles", userId));
                case "invites":
                    JSONArray mine = new JSONArray();
                    for (JSONObject invite : invites) if (invite.getString("owner").equals(userId)) mine.put(invite);
                    return new JSONObject().put("enabled", business.getJSONObject("settings").getBoolean("invitesEnabled"))
                            .put("items", mine);
                case "team-tree": return team(userId, request.query);
                default: throw new ServiceStub.Failure(400, "UNKNOWN_ACTION", "未知操作");
            }
        });
        stub.route("POST", "/api/product", request -> write(request, body -> {
            String userId = request.userId();
            switch (body.optString("action")) {
                case "profile-submit":
                    if (body.optString("name").trim().isEmpty()) throw new ServiceStub.Failure(400, "NAME_REQUIRED", "请填写姓名");
                    JSONObject profile = new JSONObject().put("owner", userId).put("name", body.getString("name"))
                            .put("department", body.optString("department")).put("note", body.optString("note"))
                            .put("status", "pending").put("reason", "");
                    business.getJSONArray("profiles").put(profile);
                    return new JSONObject().put("item", profile);
                case "invite-create":
                    JSONObject invite = new JSONObject().put("id", "i" + (++seq)).put("owner", userId)
                            .put("code", ServiceStub.token().substring(0, 10)).put("enabled", true)
                            .put("maxUses", body.getInt("maxUses")).put("uses", 0)
                            .put("expires", System.currentTimeMillis() + body.getInt("validDays") * 86_400_000L);
                    invites.add(invite);
                    return new JSONObject().put("item", invite);
                case "invite-revoke":
                    for (JSONObject item : invites) {
                        if (item.getString("id").equals(body.optString("id")) && item.getString("owner").equals(userId)) {
                            item.put("enabled", false);
                            return new JSONObject().put("item", item);
                        }
                    }
                    throw new ServiceStub.Failure(404, "NO_INVITE", "邀请不存在");
                default: throw new ServiceStub.Failure(400, "UNKNOWN_ACTION", "未知操作");
            }
        }));
        stub.route("GET", BASE + "/community/business", request -> {
            String userId = request.userId();
            switch (String.valueOf(request.query.get("action"))) {
                case "overview":
                    return new JSONObject().put("capabilities", business.getJSONObject("capabilities"))
                            .put("account", request.signedIn().getJSONObject("cash"));
                case "identity":
                    JSONArray identity = owned("identities", userId);
                    return new JSONObject().put("identity", identity.length() == 0 ? JSONObject.NULL : identity.get(0));
                case "collections": return new JSONObject().put("items", owned("collections", userId));
                case "withdrawals": return new JSONObject().put("items", owned("withdrawals", userId));
                case "campaigns": return campaigns(userId, request.query.get("before"));
                default: throw new ServiceStub.Failure(400, "UNKNOWN_ACTION", "未知操作");
            }
        });
        stub.route("POST", BASE + "/community/business", request -> write(request, body -> {
            String userId = request.userId();
            switch (body.optString("action")) {
                case "withdrawal-cancel":
                    JSONArray withdrawals = owned("withdrawals", userId);
                    for (int index = 0; index < withdrawals.length(); index++) {
                        JSONObject item = withdrawals.getJSONObject(index);
                        if (!item.getString("id").equals(body.optString("id"))) continue;
                        if (item.getLong("version") != body.optLong("expectedVersion") || !"pending".equals(item.getString("status"))) {
                            throw new ServiceStub.Failure(409, "VERSION_CONFLICT", "申请已变化，请刷新后再试");
                        }
                        item.put("status", "cancelled").put("reason", "本人取消").put("version", item.getLong("version") + 1);
                        return new JSONObject().put("item", item);
                    }
                    throw new ServiceStub.Failure(404, "NO_WITHDRAWAL", "申请不存在");
                case "participate": return participate(request.signedIn(), body);
                case "claim": return claim(request.signedIn(), body.optString("id"));
                default: throw new ServiceStub.Failure(400, "UNKNOWN_ACTION", "未知操作");
            }
        }));
        stub.route("GET", "/api/conversations/([^/]+)/policy", request -> {
            JSONObject conversation = stub.chat.conversation(request.group(0), request.userId());
            JSONObject policy = new JSONObject().put("announcement", conversation.optString("announcement", "暂无公告"))
                    .put("startMinute", conversation.optInt("startMinute", 0)).put("endMinute", conversation.optInt("endMinute", 1440));
            return new JSONObject().put("policy", policy);
        });
        stub.route("GET", "/api/conversations/([^/]+)/members", request -> {
            JSONObject conversation = stub.chat.conversation(request.group(0), request.userId());
            JSONArray members = new JSONArray();
            JSONArray ids = conversation.getJSONArray("members");
            int limit = Integer.parseInt(request.query.getOrDefault("limit", "50"));
            for (int index = 0; index < Math.min(limit, ids.length()); index++) {
                JSONObject user = stub.users.get(ids.getString(index));
                boolean online = false;
                for (JSONObject session : stub.sessions.values()) online |= session.getString("userId").equals(user.getString("id"));
                members.put(new JSONObject().put("id", user.getString("id")).put("displayName", user.getString("displayName"))
                        .put("role", index == 0 ? "owner" : "member").put("online", online));
            }
            return new JSONObject().put("members", members);
        });
        stub.route("POST", "/api/plugins/media/forwards", this::forward);
        stub.route("DELETE", "/api/plugins/media/forwards/([^/]+)", request -> {
            JSONObject forward = forwards.get(request.userId() + "/" + request.group(0));
            if (forward == null) throw new ServiceStub.Failure(404, "NO_FORWARD", "转发不存在");
            if (!"sent".equals(forward.getString("state"))) forward.put("state", "stopped");
            return new JSONObject().put("state", forward.getString("state"));
        });
        stub.route("POST", BASE + "/cash", this::cash);
        stub.route("GET", BASE + "/cash", request -> {
            JSONArray mine = new JSONArray();
            for (JSONObject packet : packets.values()) {
                if (packet.getString("senderId").equals(request.userId())) mine.put(packetView(packet, request.userId()));
            }
            return new JSONObject().put("items", mine);
        });
        stub.route("GET", BASE + "/cash/([^/]+)", request -> {
            JSONObject packet = packets.get(request.group(0));
            if (packet == null) throw new ServiceStub.Failure(404, "NO_PACKET", "红包不存在");
            stub.chat.conversation(packet.getString("conversationId"), request.userId());
            return new JSONObject().put("packet", packetView(packet, request.userId()));
        });
    }

    @Override public void reset(JSONObject seed) throws Exception {
        business = new JSONObject(seed.getJSONObject("business").toString());
        ledgers.clear();
        checkins.clear();
        invites.clear();
        participations.clear();
        requests.clear();
        forwards.clear();
        packets.clear();
        unlocked.clear();
        faults.clear();
        seq = 0;
        for (JSONObject user : stub.users.values()) {
            for (int index = 0; index < user.optInt("ledgerEntries"); index++) {
                ledgers.computeIfAbsent(user.getString("id"), key -> new ArrayList<>()).add(new JSONObject()
                        .put("seq", ++seq).put("kind", "活动奖励").put("amount", 10).put("created", "2026-11-" + (1 + index % 28)));
            }
        }
    }

    private interface Write {
        JSONObject apply(JSONObject body) throws Exception;
    }

    /** The same requestId gets the first answer again; with another body it is a conflict. */
    private JSONObject write(ServiceStub.Request request, Write write) throws Exception {
        JSONObject body = request.json();
        String requestId = body.optString("requestId");
        if (requestId.isEmpty()) throw new ServiceStub.Failure(400, "REQUEST_ID_REQUIRED", "缺少操作编号");
        String key = request.userId() + "/" + requestId;
        JSONObject earlier = requests.get(key);
        if (earlier != null) {
            if (!earlier.getString("body").equals(body.toString())) {
                throw new ServiceStub.Failure(409, "IDEMPOTENCY_CONFLICT", "操作编号已用于另一操作");
            }
            return new JSONObject(earlier.getString("reply"));
        }
        ServiceStub.Failure fault = faults.remove(request.path);
        if (fault != null) throw fault;
        JSONObject reply = write.apply(body);
        requests.put(key, new JSONObject().put("body", body.toString()).put("reply", reply.toString()));
        return reply;
    }

    private static String sessionId(String token) {
        return Integer.toHexString(token.hashCode());
    }

    JSONArray owned(String list, String userId) throws Exception {
        JSONArray all = business.getJSONArray(list);
        JSONArray mine = new JSONArray();
        for (int index = 0; index < all.length(); index++) {
            if (all.getJSONObject(index).getString("owner").equals(userId)) mine.put(all.getJSONObject(index));
        }
        return mine;
    }

    private void credit(JSONObject user, String kind, long points) throws Exception {
        JSONObject account = user.getJSONObject("points");
        account.put("available", account.getLong("available") + points);
        ledgers.computeIfAbsent(user.getString("id"), key -> new ArrayList<>()).add(new JSONObject().put("seq", ++seq)
                .put("kind", kind).put("amount", points).put("created", LocalDate.now(BEIJING).toString()));
    }

    /** The month's calendar in Beijing time, today's state and the streak up to today. */
    private JSONObject checkin(String userId, String month) throws Exception {
        LocalDate today = LocalDate.now(BEIJING);
        LocalDate first = month == null || month.isEmpty() ? today.withDayOfMonth(1) : LocalDate.parse(month + "-01");
        Map<String, Integer> days = checkins.getOrDefault(userId, new LinkedHashMap<>());
        JSONArray calendar = new JSONArray();
        JSONArray records = new JSONArray();
        for (Map.Entry<String, Integer> day : days.entrySet()) {
            JSONObject entry = new JSONObject().put("day", day.getKey()).put("amount", day.getValue());
            if (day.getKey().startsWith(first.toString().substring(0, 7))) calendar.put(entry);
            records.put(entry);
        }
        int streak = 0;
        for (LocalDate day = days.containsKey(today.toString()) ? today : today.minusDays(1); days.containsKey(day.toString()); day = day.minusDays(1)) {
            streak++;
        }
        return new JSONObject().put("month", first.toString().substring(0, 7)).put("monthDays", first.lengthOfMonth())
                .put("calendar", calendar).put("records", records).put("day", today.toString()).put("streak", streak)
                .put("checked", days.containsKey(today.toString())).put("unit", "POINTS")
                .put("rewardAmount", business.getJSONObject("settings").getInt("checkinReward")).put("lotteryEnabled", false);
    }

    /** The user's own branch: direct invitees of parentId (the user by default), 25 a page after a cursor. */
    private JSONObject team(String userId, Map<String, String> query) throws Exception {
        String parent = query.getOrDefault("parentId", userId);
        String above = parent;
        while (above != null && !above.equals(userId)) above = stub.users.containsKey(above) ? stub.users.get(above).optString("invitedBy", null) : null;
        if (above == null) throw new ServiceStub.Failure(403, "OUTSIDE_BRANCH", "只能查看本人下属分支");
        List<JSONObject> direct = new ArrayList<>();
        for (JSONObject user : stub.users.values()) if (parent.equals(user.optString("invitedBy"))) direct.add(user);
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        String after = query.get("after");
        JSONArray items = new JSONArray();
        boolean started = after == null;
        String last = null;
        boolean more = false;
        for (JSONObject user : direct) {
            if (!started) {
                started = user.getString("id").equals(after);
                continue;
            }
            if (items.length() == limit) {
                more = true;
                break;
            }
            int count = 0;
            for (JSONObject other : stub.users.values()) if (user.getString("id").equals(other.optString("invitedBy"))) count++;
            items.put(new JSONObject().put("id", user.getString("id")).put("displayName", user.getString("displayName"))
                    .put("directCount", count).put("canExpand", count > 0));
            last = user.getString("id");
        }
        return new JSONObject().put("directCount", direct.size()).put("items", items).put("hasMore", more)
                .put("nextCursor", more ? last : JSONObject.NULL);
    }

    /** Two campaigns a page, newest first; nextBefore is the last id when more follow. */
    private JSONObject campaigns(String userId, String before) throws Exception {
        JSONArray all = business.getJSONArray("campaigns");
        JSONArray page = new JSONArray();
        boolean started = before == null || before.isEmpty();
        Object next = JSONObject.NULL;
        for (int index = 0; index < all.length(); index++) {
            JSONObject campaign = all.getJSONObject(index);
            if (!started) {
                started = campaign.getString("id").equals(before);
                continue;
            }
            if (page.length() == 2) {
                next = page.getJSONObject(1).getString("id");
                break;
            }
            JSONObject view = new JSONObject(campaign.toString());
            view.remove("correct");
            JSONObject participation = participations.get(userId + "/" + campaign.getString("id"));
            if (participation != null) view.put("participation", participation);
            page.put(view);
        }
        return new JSONObject().put("items", page).put("nextBefore", next);
    }

    private JSONObject campaign(String id) throws Exception {
        JSONArray all = business.getJSONArray("campaigns");
        for (int index = 0; index < all.length(); index++) if (all.getJSONObject(index).getString("id").equals(id)) return all.getJSONObject(index);
        throw new ServiceStub.Failure(404, "NO_CAMPAIGN", "活动不存在");
    }

    /** A quiz wins with the right choice index, a survey needs text, a plain campaign wins by taking part. */
    private JSONObject participate(JSONObject user, JSONObject body) throws Exception {
        JSONObject campaign = campaign(body.optString("id"));
        String key = user.getString("id") + "/" + campaign.getString("id");
        if (participations.containsKey(key)) throw new ServiceStub.Failure(409, "ALREADY_JOINED", "已参与");
        if (!"open".equals(campaign.getString("status"))) throw new ServiceStub.Failure(409, "CLOSED", "活动已结束");
        boolean winner;
        switch (campaign.getString("kind")) {
            case "quiz": winner = body.has("answer") && body.getInt("answer") == campaign.getInt("correct"); break;
            case "survey":
                if (body.optString("response").trim().isEmpty()) throw new ServiceStub.Failure(400, "RESPONSE_REQUIRED", "请填写问卷");
                winner = true;
                break;
            default: winner = true;
        }
        JSONObject participation = new JSONObject().put("winner", winner).put("reward", false);
        participations.put(key, participation);
        return new JSONObject().put("participation", participation);
    }

    private JSONObject claim(JSONObject user, String id) throws Exception {
        JSONObject campaign = campaign(id);
        JSONObject participation = participations.get(user.getString("id") + "/" + id);
        if (participation == null || !participation.getBoolean("winner") || "gift".equals(campaign.getString("kind"))) {
            throw new ServiceStub.Failure(409, "NOT_WINNER", "没有可领取的奖励");
        }
        if (participation.getBoolean("reward")) throw new ServiceStub.Failure(409, "ALREADY_CLAIMED", "奖励已领取");
        participation.put("reward", true);
        credit(user, "活动奖励", campaign.getLong("reward"));
        return new JSONObject().put("participation", participation);
    }

    /** Minutes since midnight in Beijing time. */
    private static int minute() {
        ZonedDateTime now = ZonedDateTime.now(BEIJING);
        return now.getHour() * 60 + now.getMinute();
    }

    /** A group takes messages only inside its speaking window; outside it they wait. */
    public boolean open(JSONObject conversation) {
        int now = minute();
        return now >= conversation.optInt("startMinute", 0) && now < conversation.optInt("endMinute", 1440);
    }

    /** Copies the messages into the target once its window is open; until then the forward waits. */
    private JSONObject forward(ServiceStub.Request request) throws Exception {
        JSONObject body = request.json();
        String userId = request.userId();
        String key = userId + "/" + body.optString("requestId");
        JSONObject forward = forwards.get(key);
        if (forward == null) {
            if (body.optString("requestId").isEmpty()) throw new ServiceStub.Failure(400, "REQUEST_ID_REQUIRED", "缺少操作编号");
            stub.chat.conversation(body.optString("sourceConversationId"), userId);
            stub.chat.conversation(body.optString("targetConversationId"), userId);
            forward = new JSONObject().put("body", body.toString()).put("state", "queued");
            forwards.put(key, forward);
        } else if (!forward.getString("body").equals(body.toString())) {
            throw new ServiceStub.Failure(409, "IDEMPOTENCY_CONFLICT", "操作编号已用于另一操作");
        }
        JSONObject target = stub.chat.conversations.get(body.getString("targetConversationId"));
        if ("queued".equals(forward.getString("state")) && open(target)) {
            JSONArray ids = body.getJSONArray("messageIds");
            for (int index = 0; index < ids.length(); index++) {
                JSONObject message = stub.chat.message(ids.getLong(index));
                if (message == null || !message.getString("conversationId").equals(body.getString("sourceConversationId"))) continue;
                stub.chat.post(target.getString("id"), userId, message.getString("body"),
                        new JSONObject().put("forwardedFrom", message.getLong("id")));
            }
            forward.put("state", "sent");
        }
        return new JSONObject().put("state", forward.getString("state")).put("remaining", !"sent".equals(forward.getString("state")));
    }

    /** Cash red packets: create once per requestId (the money leaves the account), announce, claim. */
    private JSONObject cash(ServiceStub.Request request) throws Exception {
        JSONObject user = request.signedIn();
        JSONObject body = request.json();
        if ("announce".equals(body.optString("action"))) {
            JSONObject packet = packets.get(body.optString("id"));
            if (packet == null || !packet.getString("senderId").equals(user.getString("id"))) {
                throw new ServiceStub.Failure(404, "NO_PACKET", "红包不存在");
            }
            return announce(packet);
        }
        return write(request, ignored -> {
            if ("claim".equals(body.optString("action"))) return claimPacket(user, body.optString("id"));
            if (!"create".equals(body.optString("action"))) throw new ServiceStub.Failure(400, "UNKNOWN_ACTION", "未知操作");
            stub.chat.conversation(body.optString("conversationId"), user.getString("id"));
            long amount = body.optLong("amount");
            int count = body.optInt("count");
            JSONObject account = user.getJSONObject("cash");
            if (count < 1 || count > 100 || amount < count) throw new ServiceStub.Failure(400, "INVALID_PACKET", "金额或个数无效");
            if (account.getLong("available") < amount) throw new ServiceStub.Failure(409, "INSUFFICIENT_FUNDS", "余额不足");
            account.put("available", account.getLong("available") - amount);
            JSONObject packet = new JSONObject().put("id", "p" + (++seq)).put("senderId", user.getString("id"))
                    .put("conversationId", body.getString("conversationId")).put("amount", amount).put("count", count)
                    .put("greeting", body.optString("greeting", "恭喜发财")).put("claims", new JSONArray())
                    .put("notification", "pending");
            packets.put(packet.getString("id"), packet);
            return announce(packet);
        });
    }

    /** The chat notice goes out when the conversation takes messages; it is posted once. */
    private JSONObject announce(JSONObject packet) throws Exception {
        JSONObject conversation = stub.chat.conversations.get(packet.getString("conversationId"));
        if ("pending".equals(packet.getString("notification")) && open(conversation)) {
            stub.chat.post(conversation.getString("id"), packet.getString("senderId"), "[红包] " + packet.getString("greeting"),
                    new JSONObject().put("packetId", packet.getString("id")));
            packet.put("notification", "sent");
        }
        return new JSONObject().put("packet", packetView(packet, packet.getString("senderId")))
                .put("notification", new JSONObject().put("state", packet.getString("notification")));
    }

    private JSONObject claimPacket(JSONObject user, String id) throws Exception {
        JSONObject packet = packets.get(id);
        if (packet == null) throw new ServiceStub.Failure(404, "NO_PACKET", "红包不存在");
        stub.chat.conversation(packet.getString("conversationId"), user.getString("id"));
        JSONArray claims = packet.getJSONArray("claims");
        for (int index = 0; index < claims.length(); index++) {
            if (claims.getJSONObject(index).getString("userId").equals(user.getString("id"))) {
                throw new ServiceStub.Failure(409, "ALREADY_CLAIMED", "已领取过这个红包");
            }
        }
        int left = packet.getInt("count") - claims.length();
        if (left == 0) throw new ServiceStub.Failure(409, "EMPTY", "红包已领完");
        long taken = 0;
        for (int index = 0; index < claims.length(); index++) taken += claims.getJSONObject(index).getLong("amount");
        long share = left == 1 ? packet.getLong("amount") - taken : packet.getLong("amount") / packet.getInt("count");
        claims.put(new JSONObject().put("userId", user.getString("id")).put("amount", share));
        JSONObject account = user.getJSONObject("cash");
        account.put("available", account.getLong("available") + share);
        return new JSONObject().put("packet", packetView(packet, user.getString("id"))).put("amount", share);
    }

    private JSONObject packetView(JSONObject packet, String userId) throws Exception {
        JSONArray claims = packet.getJSONArray("claims");
        long mine = -1;
        for (int index = 0; index < claims.length(); index++) {
            if (claims.getJSONObject(index).getString("userId").equals(userId)) mine = claims.getJSONObject(index).getLong("amount");
        }
        JSONObject sender = stub.users.get(packet.getString("senderId"));
        return new JSONObject().put("id", packet.getString("id")).put("conversationId", packet.getString("conversationId"))
                .put("senderName", sender.getString("displayName")).put("greeting", packet.getString("greeting"))
                .put("amount", packet.getLong("amount")).put("count", packet.getInt("count"))
                .put("remaining", packet.getInt("count") - claims.length()).put("claimedAmount", mine)
                .put("notice", packet.getString("notification"));
    }
}
