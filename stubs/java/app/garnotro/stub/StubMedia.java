/*
 * Stand-in for the service's media uploads (part of ServiceStub, not the real server): an upload is
 * created or resumed by its id, takes 60,000-byte blocks of ten 6000-byte parts (video above 2 MB:
 * 30,000-byte blocks of five parts, storage video-file), is completed when every part is there and
 * the assembled bytes match the declared size and SHA-256, and is announced into its conversation
 * as one message. Until announced it is listed as pending and may be withdrawn.
 */
package app.garnotro.stub;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubMedia implements ServiceStub.Area {
    static final String PREFIX = "/api/plugins/media/uploads";
    static final int MAX_BYTES = 2 * 1024 * 1024;
    private final ServiceStub stub;
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Test fault: the next PUT of this part index is refused as if the connection broke. */
    public int failPart = -1;

    public static final class Upload {
        public JSONObject meta;
        public byte[] data;
        public final TreeSet<Integer> parts = new TreeSet<>();
        public boolean video;
        public boolean complete;
        public int blockPuts;
        public String announcement = "none";
    }

    StubMedia(ServiceStub stub) {
        this.stub = stub;
        stub.area(this);
        stub.route("POST", PREFIX, request -> {
            JSONObject body = request.json();
            String owner = request.userId();
            Upload upload = uploads.get(body.optString("id"));
            if (upload == null) {
                stub.chat.conversation(body.optString("conversationId"), owner);
                long size = body.optLong("size");
                boolean video = body.optString("mime").startsWith("video/") && size > MAX_BYTES;
                if (size < 1 || size > (video ? 500_000_000L : MAX_BYTES) || !body.optString("hash").matches("[0-9a-f]{64}")
                        || !body.optString("id").matches("[0-9a-f-]{36}")) {
                    throw new ServiceStub.Failure(400, "INVALID_UPLOAD", "附件参数无效");
                }
                upload = new Upload();
                upload.meta = new JSONObject(body.toString()).put("owner", owner);
                upload.data = new byte[(int) size];
                upload.video = video;
                uploads.put(body.getString("id"), upload);
            } else if (!upload.meta.getString("owner").equals(owner) || upload.meta.getLong("size") != body.optLong("size")
                    || !upload.meta.getString("hash").equals(body.optString("hash"))) {
                throw new ServiceStub.Failure(409, "UPLOAD_MISMATCH", "附件编号已用于另一文件");
            }
            JSONObject reply = new JSONObject().put("id", body.getString("id")).put("complete", upload.complete).put("chunkBytes", 6000);
            if (!upload.video) return reply.put("binaryBlockBytes", 60_000).put("savedParts", new JSONArray(upload.parts));
            JSONArray blocks = new JSONArray();
            for (int part : upload.parts) if (part % 5 == 0) blocks.put(part / 5);
            return reply.put("storage", "video-file").put("binaryBlockBytes", 30_000).put("binaryBlockParts", 5).put("savedBlocks", blocks);
        });
        stub.route("PUT", PREFIX + "/([^/]+)/blocks/([0-9]+)", request -> {
            Upload upload = upload(request);
            int part = Integer.parseInt(request.group(1));
            int parts = upload.video ? 5 : 10;
            if (part == failPart) {
                failPart = -1;
                throw new ServiceStub.Failure(503, "INTERRUPTED", "连接中断");
            }
            long offset = part * 6000L;
            int expected = (int) Math.min(parts * 6000L, upload.data.length - offset);
            if (part % parts != 0 || offset >= upload.data.length || request.body.length != expected) {
                throw new ServiceStub.Failure(400, "INVALID_BLOCK", "附件块无效");
            }
            System.arraycopy(request.body, 0, upload.data, (int) offset, expected);
            for (int index = part; index < part + parts && index * 6000L < upload.data.length; index++) upload.parts.add(index);
            upload.blockPuts++;
            return new JSONObject().put("saved", part);
        });
        stub.route("POST", PREFIX + "/([^/]+)/complete", request -> {
            Upload upload = upload(request);
            if (upload.parts.size() != (upload.data.length + 5999) / 6000) throw new ServiceStub.Failure(409, "INCOMPLETE", "附件尚未传完");
            if (!hex(MessageDigest.getInstance("SHA-256").digest(upload.data)).equals(upload.meta.getString("hash"))) {
                throw new ServiceStub.Failure(422, "HASH_MISMATCH", "附件内容与声明不符");
            }
            // A video's content is checked after complete: the status answers once it is.
            boolean was = upload.complete;
            upload.complete = true;
            return new JSONObject().put("complete", was || !upload.video);
        });
        stub.route("GET", PREFIX + "/([^/]+)/status", request -> {
            Upload upload = upload(request);
            return new JSONObject().put("complete", upload.complete).put("failed", false);
        });
        stub.route("POST", PREFIX + "/([^/]+)/announce", request -> {
            Upload upload = upload(request);
            if (!upload.complete) throw new ServiceStub.Failure(409, "INCOMPLETE", "附件尚未传完");
            JSONObject conversation = stub.chat.conversations.get(upload.meta.getString("conversationId"));
            if ("none".equals(upload.announcement) && stub.business.open(conversation)) {
                stub.chat.post(conversation.getString("id"), upload.meta.getString("owner"), "[附件] " + upload.meta.getString("name"),
                        new JSONObject().put("attachment", new JSONObject().put("id", upload.meta.getString("id"))
                                .put("name", upload.meta.getString("name")).put("mime", upload.meta.getString("mime"))
                                .put("size", upload.data.length)));
                upload.announcement = "sent";
            }
            return announcement(upload);
        });
        stub.route("DELETE", PREFIX + "/([^/]+)/announcement", request -> {
            Upload upload = upload(request);
            if ("none".equals(upload.announcement)) upload.announcement = "abandoned";
            return announcement(upload);
        });
        stub.route("DELETE", PREFIX + "/([^/]+)", request -> {
            Upload upload = upload(request);
            if ("sent".equals(upload.announcement)) throw new ServiceStub.Failure(409, "ALREADY_SENT", "附件已发送");
            uploads.remove(upload.meta.getString("id"));
            return new JSONObject().put("removed", true);
        });
        stub.route("GET", "/api/plugins/media/pending", request -> {
            JSONArray items = new JSONArray();
            for (Upload upload : uploads.values()) {
                if (upload.meta.getString("owner").equals(request.userId()) && "none".equals(upload.announcement)) {
                    items.put(new JSONObject().put("id", upload.meta.getString("id")).put("name", upload.meta.getString("name"))
                            .put("conversationId", upload.meta.getString("conversationId")));
                }
            }
            return new JSONObject().put("items", items);
        });
    }

    @Override public void reset(JSONObject seed) {
        uploads.clear();
        failPart = -1;
    }

    private Upload upload(ServiceStub.Request request) throws Exception {
        Upload upload = uploads.get(request.group(0));
        if (upload == null || !upload.meta.getString("owner").equals(request.userId())) {
            throw new ServiceStub.Failure(404, "NO_UPLOAD", "附件不存在");
        }
        return upload;
    }

    private static JSONObject announcement(Upload upload) throws Exception {
        String state = "none".equals(upload.announcement) ? "pending" : upload.announcement;
        return new JSONObject().put("announcement", new JSONObject().put("state", state));
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format("%02x", item & 0xff));
        return value.toString();
    }
}
