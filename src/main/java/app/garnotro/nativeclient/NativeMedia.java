/*
 * Moves picked files, captured media and recorded voice clips from an Android activity to a
 * server's media upload endpoints. Each upload is journalled in per-account preferences so it can
 * be resumed or checked later. A pick or a recording starts on the UI thread and parks its
 * account, epoch and conversation in fields. The heavy work then runs on a single-threaded io
 * executor, where transfer creates the upload, sends missing blocks through two workers on a
 * separate pool, completes it and announces it. Almost every step re-checks that the same account
 * and api epoch are still current and the object is not closed, so work from an earlier session is
 * dropped. A finished recording becomes a durable voice draft that the user can play, save, send
 * or discard.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMedia implements AutoCloseable {
    /**
     * Request codes for this class's callbacks. PICK_FILE and SAVE_VOICE_DRAFT are routed by
     * onActivityResult, and RECORD_PERMISSION by onRequestPermissionsResult.
     */
    public static final int PICK_FILE = 7421;
    public static final int RECORD_PERMISSION = 7423;
    public static final int SAVE_VOICE_DRAFT = 7424;
    /**
     * 2 MiB (2,097,152 bytes). This is the cap for non-video copies, compressed images, recordings
     * and the normal upload plan.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final String PREFIX = "/api/plugins/media";
    /**
     * Ten 6000-byte chunks. UploadPlan rejects a server that reports any other block size.
     */
    public static final int BLOCK_BYTES = 60_000;
    /**
     * Cap on journal entries per account. remember refuses when two other entries would remain
     * after replacing the same id.
     */
    private static final int MAX_PENDING = 2;
    /**
     * Static, so every instance serializes the read-modify-write of an account's "pending"
     * preference.
     */
    private static final Object PENDING_LOCK = new Object();

    private final Activity activity;
    private final NativeApiClient api;
    private final Listener listener;
    /**
     * io runs file copies, hashing, journal writes and the upload sequence one task at a time.
     * blocks carries the two parallel block workers of transfer.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService blocks = Executors.newFixedThreadPool(2);
    /**
     * The current upload job. It is read from the UI, io and block threads and cleared in
     * sendUri's finally only if it still refers to that job.
     */
    private volatile Job active;
    private volatile Recording recording;
    /**
     * Pick context, carried from chooseFile, acceptCaptured or pendingAction to onActivityResult.
     * A non-null pickOriginal means the chosen file must match that journal row.
     */
    private String pickConversation;
    private String pickOwner;
    private long pickEpoch;
    private JSONObject pickOriginal;
    /**
     * Context held across the microphone permission request until onRequestPermissionsResult.
     */
    private String permissionConversation;
    private String permissionOwner;
    private long permissionEpoch;
    /**
     * The voice draft waiting for the save-location picker, consumed by saveVoiceResult.
     */
    private JSONObject savingVoice;
    private String savingVoiceOwner;
    private long savingVoiceEpoch;
    private volatile boolean closed;

    /**
     * Callbacks reach the listener on the UI thread, through error() or transfer's final
     * runOnUiThread. onSent fires only once an announcement reports "sent".
     */
    public interface Listener {
        void onSent(String conversationId);
        void onError(String message);
    }

    /**
     * State of one upload. cancelled is set by the user, failed by a block worker that threw,
     * complete once the server holds every byte, journalled once remember succeeded, and done once
     * the announcement finished and the journal entry was removed. requests lists in-flight
     * futures so cancellation can cancel them.
     */
    private static final class Job {
        String owner;
        long epoch;
        String conversation;
        String id;
        JSONObject record;
        volatile boolean cancelled;
        volatile boolean complete;
        volatile boolean done;
        volatile boolean failed;
        volatile boolean journalled;
        AlertDialog dialog;
        ProgressBar progress;
        TextView status;
        final List<CompletableFuture<?>> requests = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * State of one recording. finishing makes finishRecording run once, and cancelled records that
     * the user discarded it.
     */
    private static final class Recording {
        String owner;
        long epoch;
        String conversation;
        MediaRecorder recorder;
        File file;
        AlertDialog dialog;
        volatile boolean finishing;
        volatile boolean cancelled;
    }

    /**
     * Splits a file into 6000-byte parts grouped ten per block and lists the block starts still
     * missing. For example, 130,000 bytes give 22 parts and blocks at 0, 10 and 20. If parts 0–9
     * are saved, committedBytes is 60,000 and missing is [10, 20].
     */
    final static class UploadPlan {
        final int parts;
        final List<Integer> missing;
        final int committedBytes;
        final long size;

        UploadPlan(long fileBytes, int chunkBytes, int blockBytes, Set<Integer> savedParts) {
            // The server must report exactly 6000-byte chunks and BLOCK_BYTES blocks, and the file
            // must hold 1 to MAX_BYTES bytes.
            if (fileBytes < 1 || fileBytes > MAX_BYTES
                    || chunkBytes != 6000 || blockBytes != BLOCK_BYTES || savedParts == null) {
                throw new IllegalArgumentException("附件传输参数无效");
            }
            size = fileBytes;
            // Ceiling division: 130,000 bytes give (130,000 + 5,999) / 6000 = 22 parts.
            parts = (int) ((fileBytes + chunkBytes - 1) / chunkBytes);
            // Any saved index outside 0..parts-1 rejects the whole resume list instead of being
            // ignored.
            for (int index : savedParts) {
                if (index < 0 || index >= parts) {
                    throw new IllegalArgumentException("附件续传记录无效");
                }
            }
            List<Integer> remaining = new ArrayList<>();
            int committed = 0;
            // Walks block starts in steps of ten. A block counts as committed only if every one of
            // its parts is saved, so a half-saved block is sent again in full.
            for (int block = 0; block < parts; block += 10) {
                boolean complete = true;
                for (int index = block; index < Math.min(parts, block + 10); index++) {
                    if (!savedParts.contains(index)) complete = false;
                }
                if (complete) committed += length(block);
                else remaining.add(block);
            }
            missing = Collections.unmodifiableList(remaining);
            committedBytes = committed;
        }

        /**
         * Bytes in the block starting at part index start, which must be a multiple of ten. The
         * last block is shorter: with size 130,000 and start 20 it is 130,000 − 120,000 = 10,000.
         */
        int length(int start) {
            if (start < 0 || start >= parts || start % 10 != 0) {
                throw new IllegalArgumentException("附件块位置无效");
            }
            return (int) Math.min(BLOCK_BYTES, size - (long) start * 6000);
        }
    }

    public NativeMedia(Activity activity, NativeApiClient api, Listener listener) {
        this.activity = activity;
        this.api = api;
        this.listener = listener;
    }

    /**
     * The signed-in user's id, or null when api.user() has no user or no "id".
     */
    private String owner() {
        JSONObject user = api.user();
        return user == null ? null : user.optString("id", null);
    }

    /**
     * Guard used before acting on a result. The object must be open, and the account and api epoch
     * must be the ones captured when the work began.
     */
    private boolean same(String owner, long epoch) {
        return !closed && owner != null && owner.equals(owner()) && epoch == api.epoch();
    }

    /**
     * A job stays usable until it is cancelled, a worker fails, or the session guard fails.
     */
    private boolean valid(Job job) {
        return !job.cancelled && !job.failed && same(job.owner, job.epoch);
    }

    public boolean captureAvailable() {
        return !closed && active == null && recording == null;
    }

    /**
     * Treats a captured uri as if the document picker had returned it, so it goes through the same
     * scheme check and send path as a chosen file.
     */
    public boolean acceptCaptured(Uri uri, String conversation, String owner, long epoch) {
        if (!same(owner, epoch) || !captureAvailable()) {
            error("请先处理当前媒体操作，拍摄原件保留");
            return false;
        }
        pickOriginal = null;
        pickConversation = conversation;
        pickOwner = owner;
        pickEpoch = epoch;
        return onActivityResult(PICK_FILE, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Records the pick context, then opens the system document picker. The result comes back to
     * onActivityResult with PICK_FILE.
     */
    public void chooseFile(String conversation, boolean imagesOnly) {
        if (closed || active != null || recording != null) {
            error("请先处理当前媒体操作");
            return;
        }
        String owner = owner();
        if (owner == null) {
            error("请先登录");
            return;
        }
        pickOriginal = null;
        pickConversation = conversation;
        pickOwner = owner;
        pickEpoch = api.epoch();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType(imagesOnly ? "image/*" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, PICK_FILE);
    }

    /**
     * Returns true when the request code belongs to this class, even when the result is ignored.
     */
    public boolean onActivityResult(int request, int result, Intent data) {
        if (request == SAVE_VOICE_DRAFT) {
            saveVoiceResult(result, data);
            return true;
        }
        if (request != PICK_FILE) return false;
        String conversation = pickConversation;
        String owner = pickOwner;
        long epoch = pickEpoch;
        // Clearing pickOwner makes a repeated or stale result fail same(), because the owner is
        // then null.
        pickConversation = null;
        pickOwner = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null
                || !same(owner, epoch)) {
            return true;
        }
        JSONObject original = pickOriginal;
        pickOriginal = null;
        Uri uri = data.getData();
        // Only content uris are accepted here. File uris from cached copies and drafts enter
        // sendUri directly, without passing this check.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            error("请选择系统文档提供器中的文件");
            return true;
        }
        try {
            // Takes a persistable grant only when the provider offered both flags. That lets the
            // journalled "uri" be reopened later for a resume.
            if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                activity.getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException ignored) {
            // Some providers grant only a transient read ability; the upload still works.
        }
        String mime = mime(uri);
        // A journal row being resumed is sent as-is. JPEG, PNG and WebP images ask whether to
        // compress first. Any other type is sent as-is.
        if (original != null) {
            sendUri(uri, conversation, owner, epoch, false, original);
        } else if (mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/webp")) {
            NativeDialogs.builder(activity, api)
                    .setTitle("发送图片")
                    .setItems(new String[]{"发送原图（最多2 MB）", "压缩后发送"}, (dialog, which) -> {
                        if (same(owner, epoch)) {
                            // Item 1 is the compress option. The session is checked again because
                            // the dialog may outlive a sign-out.
                            sendUri(uri, conversation, owner, epoch, which == 1, null);
                        }
                    })
                    .show();
        } else {
            sendUri(uri, conversation, owner, epoch, false, null);
        }
        return true;
    }

    /**
     * Voice drafts are file uris ending in .m4a and are typed audio/mp4 directly. Otherwise the
     * provider's type is stripped of parameters and matched against an allow-list: "text/plain;
     * charset=utf-8" becomes "text/plain", and anything unlisted becomes octet-stream.
     */
    private String mime(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().endsWith(".m4a")) return "audio/mp4";
        String type = activity.getContentResolver().getType(uri);
        if (type == null) return "application/octet-stream";
        String value = type.split(";")[0];
        List<String> allowed = Arrays.asList("image/png", "image/jpeg", "image/webp", "image/gif",
                "image/heic", "image/heif", "audio/webm", "audio/ogg", "audio/mp4", "audio/wav",
                "audio/mpeg", "video/webm", "video/mp4", "video/quicktime", "application/pdf", "text/plain");
        return allowed.contains(value) ? value : "application/octet-stream";
    }

    /**
     * Provider display name, cut to 100 characters. A missing or blank name, or a failed query,
     * falls back to a generic name.
     */
    private String name(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().endsWith(".m4a")) return "语音消息.m4a";
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.trim().isEmpty()) {
                    return value.length() > 100 ? value.substring(0, 100) : value;
                }
            }
        } catch (Exception ignored) {
        }
        return "附件.bin";
    }

    /**
     * Temporary copies live under the cache directory. deleteOwned and the resume checks accept
     * only files inside it or inside the voice draft directory.
     */
    private File directory() throws Exception {
        File value = new File(activity.getCacheDir(), "native-media");
        if (!value.isDirectory() && !value.mkdirs()) throw new Exception("无法创建附件临时目录");
        return value;
    }

    /**
     * Voice drafts live under the no-backup files directory, apart from the cache directory.
     */
    private File voiceDirectory() throws Exception {
        File value = new File(activity.getNoBackupFilesDir(), "native-voice-drafts");
        if (!value.isDirectory() && !value.mkdirs()) throw new Exception("无法打开语音草稿目录");
        return value;
    }

    /**
     * The trailing separator stops a sibling directory whose name merely starts with the same text
     * from counting as inside.
     */
    private boolean voiceFile(File file) throws Exception {
        String parent = voiceDirectory().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(parent);
    }

    /**
     * Checks the record's file exists, matches its size and SHA-256, and lives in one of the two
     * owned directories. A file already in the voice directory is returned unchanged. Otherwise it
     * is copied there under a 4 MiB total quota, the record is rewritten to point at the copy and
     * journalled, and the temporary file is deleted.
     */
    private JSONObject durableVoice(JSONObject source, String owner) throws Exception {
        File original = new File(source.getString("cache"));
        if (!original.isFile() || original.length() != source.getLong("size")
                || !hash(original).equals(source.getString("hash"))
                || (!original.getCanonicalPath().startsWith(directory().getCanonicalPath() + File.separator)
                && !voiceFile(original))) {
            throw new Exception("语音草稿不完整，请保留原记录");
        }
        if (voiceFile(original)) return source;
        File[] entries = voiceDirectory().listFiles();
        long used = 0;
        if (entries != null) {
            for (File entry : entries) if (entry.isFile()) used += entry.length();
        }
        // Quota example: 3.5 MiB of existing drafts plus a 0.6 MiB clip exceed 4 MiB, so the move
        // is refused and the original stays where it is.
        if (used + original.length() > 4 * 1024 * 1024) {
            throw new Exception("本机语音草稿空间已达上限，请先处理已有草稿");
        }
        File destination = new File(voiceDirectory(), UUID.randomUUID() + ".m4a");
        // AtomicFile writes to a new file and replaces the destination only on finishWrite.
        // failWrite discards a partial write.
        AtomicFile atomic = new AtomicFile(destination);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            try (InputStream input = new FileInputStream(original)) {
                byte[] buffer = new byte[32768];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            }
            atomic.finishWrite(output);
        } catch (Exception exception) {
            if (output != null) atomic.failWrite(output);
            throw exception;
        }
        // Works on a copy, so the caller's record is unchanged if the journal write throws.
        JSONObject moved = new JSONObject(source.toString());
        moved.put("cache", destination.getCanonicalPath());
        moved.put("uri", Uri.fromFile(destination).toString());
        moved.put("voiceDraft", true);
        // The journal is updated before the source is deleted. remember replaces the entry with
        // the same id, so the journal never points at a deleted file.
        remember(owner, moved);
        deleteOwned(original);
        return moved;
    }

    /**
     * After the server confirms a voice draft's upload was cancelled, the journal entry is
     * replaced by a new-id draft entry that records the cancelled id. A later send then starts a
     * fresh upload rather than reusing the withdrawn one.
     */
    private void retainedAfterCancellation(String owner, JSONObject source) throws Exception {
        JSONObject retained = new JSONObject(source.toString());
        String uploadId = source.getString("id");
        retained.put("id", UUID.randomUUID().toString());
        retained.put("draft", true);
        retained.put("voiceDraft", true);
        retained.put("cancelledUploadId", uploadId);
        synchronized (PENDING_LOCK) {
            JSONArray current = records(owner);
            JSONArray next = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                if (!uploadId.equals(current.getJSONObject(index).optString("id"))) {
                    next.put(current.getJSONObject(index));
                }
            }
            // Same limit as remember, checked after the cancelled entry has been removed.
            if (next.length() >= MAX_PENDING) throw new Exception("待确认附件上限");
            next.put(retained);
            String value = next.toString();
            // commit() writes synchronously and reports success, so a failed write surfaces here
            // instead of being lost. The 8192-character budget matches the one records enforces on
            // read.
            if (value.length() > 8192 || !preferences(owner).edit().putString("pending", value).commit()) {
                throw new Exception("草稿恢复记录尚未确认");
            }
        }
    }

    private File newFile(String suffix) throws Exception {
        return new File(directory(), UUID.randomUUID() + suffix);
    }

    /**
     * Deletes only files inside the cache or voice directories. Any path error leaves the file
     * alone.
     */
    private void deleteOwned(File file) {
        if (file == null) return;
        try {
            String root = directory().getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(root) || voiceFile(file)) file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * The preference file name is the SHA-256 of the api origin, a newline and the owner id. Each
     * server and account pair therefore keeps a separate journal.
     */
    private SharedPreferences preferences(String owner) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String key = hex(digest.digest((api.origin() + "\n" + owner)
                    .getBytes(StandardCharsets.UTF_8)));
            return activity.getSharedPreferences("native-media-" + key, Activity.MODE_PRIVATE);
        } catch (Exception error) {
            throw new IllegalStateException("无法打开附件恢复记录");
        }
    }

    /**
     * Reads the journal. Stored text longer than 8192 characters or holding more than MAX_PENDING
     * entries fails outright rather than being trimmed.
     */
    private JSONArray records(String owner) throws Exception {
        String value = preferences(owner).getString("pending", "[]");
        if (value == null || value.length() > 8192) throw new Exception("附件恢复记录超出预算");
        JSONArray records = new JSONArray(value);
        if (records.length() > MAX_PENDING) throw new Exception("附件恢复记录超出预算");
        return records;
    }

    /**
     * Replaces any entry with the same id, then appends. A resumed upload keeps a single entry.
     */
    private void remember(String owner, JSONObject record) throws Exception {
        synchronized (PENDING_LOCK) {
            JSONArray current = records(owner);
            JSONArray next = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                if (!current.getJSONObject(index).getString("id").equals(record.getString("id"))) {
                    next.put(current.getJSONObject(index));
                }
            }
            if (next.length() >= MAX_PENDING) throw new Exception("已有两个待核对附件，请先处理恢复记录");
            next.put(record);
            String value = next.toString();
            if (value.length() > 8192 || !preferences(owner).edit().putString("pending", value).commit()) {
                throw new Exception("附件恢复记录未保存，本次尚未开始上传");
            }
        }
    }

    /**
     * Removes every entry with the id. No size check is needed because the list only shrinks.
     */
    private void forget(String owner, String id) throws Exception {
        synchronized (PENDING_LOCK) {
            JSONArray current = records(owner);
            JSONArray next = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                if (!current.getJSONObject(index).getString("id").equals(id)) {
                    next.put(current.getJSONObject(index));
                }
            }
            if (!preferences(owner).edit().putString("pending", next.toString()).commit()) {
                throw new Exception("本地附件恢复记录尚未确认清理");
            }
        }
    }

    /**
     * Posts a message to the UI thread and drops it if the object was closed in between.
     */
    private void error(String message) {
        activity.runOnUiThread(() -> {
            if (!closed) listener.onError(message);
        });
    }

    /**
     * Reports the innermost cause, so a CompletionException wrapping a server error shows the
     * server error's message.
     */
    private static String failure(Throwable error) {
        Throwable value = error;
        while (value.getCause() != null) value = value.getCause();
        return value.getMessage() == null ? "操作未确认，请保留原记录重试" : value.getMessage();
    }

    /**
     * Builds a JSONObject from alternating keys and values. An odd count or a non-String key
     * becomes IllegalArgumentException.
     */
    private static JSONObject object(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                value.put((String) values[index], values[index + 1]);
            }
        } catch (Exception error) {
            throw new IllegalArgumentException("参数无效");
        }
        return value;
    }

    /**
     * Registers the future on the job so cancelJob or a failing worker can cancel it. join then
     * rethrows its failure as CompletionException or CancellationException.
     */
    private <T> T await(Job job, CompletableFuture<T> future) {
        if (!valid(job)) {
            future.cancel(true);
            throw new CancellationException();
        }
        job.requests.add(future);
        try {
            return future.join();
        } finally {
            job.requests.remove(future);
        }
    }

    /**
     * Decodes in two passes, bounds first and then downsampled pixels. It applies the EXIF
     * orientation, then writes JPEG at quality 85, 70 and 55, returning the first result of at
     * most MAX_BYTES.
     */
    private File compressed(Uri uri, Job job) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Each pass opens a fresh stream capped at 32 MiB by BoundedInput.
        try (InputStream input = imageInput(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        Bitmap image;
        try (InputStream input = imageInput(uri)) {
            image = BitmapFactory.decodeStream(input, null, options);
        }
        if (image == null) throw new Exception("图片无法解码");
        File output = newFile(".jpg");
        try {
            // Cancellation is checked after decoding. The catch below deletes the output file on
            // any failure, including this one.
            if (!valid(job)) throw new CancellationException();
            try (InputStream input = imageInput(uri)) {
                // EXIF is read from a third stream. An unreadable header leaves the image
                // unrotated instead of failing the send.
                int rotation = new ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (rotation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                else if (rotation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.setScale(-1, 1);
                else if (rotation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.setScale(1, -1);
                else if (rotation == ExifInterface.ORIENTATION_TRANSPOSE) {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                } else if (rotation == ExifInterface.ORIENTATION_TRANSVERSE) {
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                }
                if (!matrix.isIdentity()) {
                    Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
                            matrix, true);
                    // createBitmap may return the same instance, so the source is recycled only
                    // when a new bitmap was made.
                    if (rotated != image) {
                        image.recycle();
                        image = rotated;
                    }
                }
            } catch (IOException ignored) {
            }
            int[] qualities = {85, 70, 55};
            for (int quality : qualities) {
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!image.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                        throw new Exception("图片压缩未完成");
                    }
                    // The file is flushed to disk before its length is checked, so the size that
                    // passes is the size stored.
                    stream.getFD().sync();
                }
                if (output.length() <= MAX_BYTES && output.length() > 0) return output;
            }
            throw new Exception("压缩结果仍超过2 MB，请选择更小图片");
        } catch (Exception error) {
            deleteOwned(output);
            throw error;
        } finally {
            image.recycle();
        }
    }

    /**
     * Finds the power-of-two downsample that brings the longer side to at most 1600 pixels. For
     * 4000×3000: 4000 → 2000 at 2 → 1000 at 4, so 4 is returned. Areas above 48 million pixels are
     * refused: 8000×6000 passes, 8001×6000 does not.
     */
    static int sampleSize(int width, int height) {
        if (width < 1 || height < 1 || (long) width * height > 48_000_000L) {
            throw new IllegalArgumentException("图片过大，无法在设备上处理");
        }
        int sampleSize = 1;
        while (Math.max(width, height) / sampleSize > 1600) sampleSize *= 2;
        return sampleSize;
    }

    /**
     * Shows a progress dialog, then on io copies or compresses the source, hashes it, matches it
     * against the journal, journals it and runs transfer. The finally block decides which files
     * and records survive.
     */
    private void sendUri(Uri uri, String conversation, String owner, long epoch,
                         boolean compress, JSONObject original) {
        // A second job is refused while one is active. Later checks rely on same() alone.
        if (active != null || !same(owner, epoch)) return;
        Job job = new Job();
        job.owner = owner;
        job.epoch = epoch;
        job.conversation = conversation;
        active = job;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        job.status = new TextView(activity);
        job.status.setText("正在读取并核对附件…");
        job.progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        job.progress.setMax(MAX_BYTES);
        content.addView(job.status);
        content.addView(job.progress);
        job.dialog = NativeDialogs.builder(activity, api)
                .setTitle("发送附件")
                .setView(content)
                .setNeutralButton("收起", (dialog, which) -> { })
                .setNegativeButton("取消上传", (dialog, which) -> cancelJob(job))
                .create();
        // Back or an outside tap cancels the upload, the same as the cancel button.
        job.dialog.setOnCancelListener(dialog -> cancelJob(job));
        job.dialog.show();
        io.execute(() -> {
            File file = null;
            try {
                file = compress ? compressed(uri, job)
                        : copy(uri, job, original == null ? mime(uri) : original.optString("mime", mime(uri)));
                // A compressed file takes the source name with its last extension replaced:
                // "IMG_1.png" becomes "IMG_1.jpg".
                String fileName = compress ? name(uri).replaceAll("\\.[^.]*$", "") + ".jpg" : name(uri);
                String sourceMime = compress ? "image/jpeg" : mime(uri);
                String digest = hash(file);
                if (fileName.length() > 100) fileName = fileName.substring(0, 100);
                if (original != null) {
                    fileName = original.getString("name");
                    sourceMime = original.optString("mime", sourceMime);
                }
                JSONObject known = original;
                // Without a resume row, a journal entry for the same conversation, hash, name and
                // size is reused. Its id, and so the server's saved parts, carry over.
                synchronized (PENDING_LOCK) {
                    if (known == null) {
                        JSONArray current = records(owner);
                        for (int index = 0; index < current.length(); index++) {
                            JSONObject item = current.getJSONObject(index);
                            if (item.optString("conversation").equals(conversation)
                                    && item.optString("hash").equals(digest)
                                    && item.optString("name").equals(fileName)
                                    && item.optLong("size") == file.length()) {
                                known = item;
                                break;
                            }
                        }
                    }
                }
                // A file picked to resume a known record must match its hash, size and name
                // exactly. A server-only entry knows neither hash nor size; the server checks both
                // against the upload's id.
                if (known != null && (!known.optString("hash", digest).equals(digest)
                        || known.optLong("size", file.length()) != file.length()
                        || !known.optString("name").equals(fileName))) {
                    throw new Exception("所选文件与原附件不一致");
                }
                // A matched or resumed upload keeps its id. Only a new one gets a random UUID.
                job.id = known == null ? UUID.randomUUID().toString() : known.getString("id");
                job.record = object("id", job.id, "conversation", conversation,
                        "name", fileName, "mime", sourceMime, "size", file.length(),
                        "hash", digest, "uri", uri.toString(),
                        "cache", original != null && original.optBoolean("voiceDraft")
                                ? original.getString("cache")
                                : file.getCanonicalPath());
                if (original != null && original.optBoolean("voiceDraft")) {
                    job.record.put("voiceDraft", true);
                }
                // A cancel before this point leaves nothing journalled, so finally deletes the
                // copy.
                if (!valid(job)) return;
                // The record is journalled before the first request, so every upload the server
                // may have seen has a local id to check later.
                remember(owner, job.record);
                job.journalled = true;
                transfer(job, file);
            } catch (Throwable error) {
                // On failure the dialog becomes a message with a close button. Its cancel listener
                // is emptied so dismissing it no longer triggers cancelJob.
                if (!job.cancelled && same(job.owner, job.epoch)) {
                    activity.runOnUiThread(() -> {
                        if (!job.cancelled && same(job.owner, job.epoch) && job.dialog.isShowing()) {
                            job.status.setText(failure(error) + "；原记录已保留，可在附件恢复中处理。");
                            job.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("关闭");
                            job.dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setOnClickListener(button -> job.dialog.dismiss());
                            job.dialog.setOnCancelListener(dialog -> { });
                        }
                    });
                }
            } finally {
                // The temporary copy is deleted if it belongs to a voice draft, the upload
                // finished, or nothing was journalled. A journalled, unfinished non-voice copy
                // stays as the row's "cache" for resuming.
                boolean voiceDraft = job.record != null && job.record.optBoolean("voiceDraft");
                if (voiceDraft || job.done || !job.journalled) deleteOwned(file);
                // A file-uri source, such as a cached copy being resumed or a draft, is deleted as
                // well. A voice draft is deleted only once done. Any other such source is deleted
                // when there was no resume row, or once journalled or done.
                if ("file".equals(uri.getScheme())
                        && (voiceDraft ? job.done : original == null || job.journalled || job.done)) {
                    deleteOwned(new File(uri.getPath()));
                }
                // A cancelled, unfinished upload that was already journalled is withdrawn on the
                // server. Only a confirmed "removed" lets the local record go. Otherwise the
                // record stays so the same id can be checked later.
                if (job.cancelled && !job.done && job.id != null && job.journalled && same(job.owner, job.epoch)) {
                    try {
                        // Runs the withdrawal synchronously on the io thread, using the job's own
                        // epoch.
                        JSONObject response = api
                                .request("DELETE", PREFIX + "/uploads/" + job.id, new JSONObject(), job.epoch)
                                .join();
                        if (!response.optBoolean("removed")) throw new Exception("取消结果未确认");
                        if (voiceDraft) {
                            retainedAfterCancellation(job.owner, job.record);
                            error("上传已确认取消，语音草稿保留；下次发送须重新确认");
                        } else {
                            forget(job.owner, job.id);
                            deleteOwned(file);
                        }
                    } catch (Throwable removeError) {
                        Throwable cause = removeError;
                        while (cause.getCause() != null) cause = cause.getCause();
                        // A 4xx answer reports the server's refusal. Other failures say the
                        // outcome is still unknown.
                        error(cause instanceof NativeApiClient.ApiException
                                && ((NativeApiClient.ApiException) cause).status >= 400
                                && ((NativeApiClient.ApiException) cause).status < 500
                                ? "取消请求未成功：" + cause.getMessage() + "；原记录保留，请先核对已完成附件或消息"
                                : "取消结果尚待核对，请在待确认上传中保留原编号；不会另发消息");
                    }
                }
                // Runs only once the journal holds the upload or it finished, so the captured
                // source is not let go while nothing records it.
                if (job.journalled || job.done) NativeMediaCapture.releaseDurable(activity, uri, job.owner);
                // Cleared only if no other job has replaced this one.
                if (active == job) active = null;
            }
        });
    }

    /**
     * Streams the source into a fresh .upload file in 32 KiB reads. Each read checks cancellation,
     * the 500 MB video or 2 MiB other limit, and at least 32 MiB of free space. An empty source is
     * refused, and anything but a complete copy is deleted.
     */
    private File copy(Uri uri, Job job, String mime) throws Exception {
        long limit = mime.startsWith("video/") ? 500_000_000L : MAX_BYTES;
        File partial = newFile(".upload");
        boolean complete = false;
        try {
            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(partial)) {
                if (input == null) throw new Exception("无法读取所选文件");
                byte[] buffer = new byte[32768];
                long total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (!valid(job)) throw new CancellationException();
                    total += read;
                    if (total > limit) throw new Exception(mime.startsWith("video/") ? "视频上限500 MB" : "原文件最多2 MB，可对图片选择压缩后发送");
                    if (partial.getUsableSpace() < 32L * 1024 * 1024) {
                        throw new Exception("设备可用空间不足，未完成的原附件记录会保留");
                    }
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
                if (total < 1) throw new Exception("不能发送空文件");
            }
            complete = true;
            return partial;
        } finally {
            if (!complete) deleteOwned(partial);
        }
    }

    /**
     * Creates or resumes the upload by id, sends the blocks the server lacks, completes it
     * (polling for video) and announces the message. Only an announcement that is sent or
     * abandoned clears the journal.
     */
    private void transfer(Job job, File file) throws Exception {
        JSONObject initial = await(job, api.post(PREFIX + "/uploads", object(
                "id", job.id, "conversationId", job.conversation,
                "name", job.record.getString("name"), "mime", job.record.getString("mime"),
                "size", job.record.getLong("size"), "hash", job.record.getString("hash")
        ), job.epoch));
        job.complete = initial.optBoolean("complete");
        // The video path applies only above MAX_BYTES. A small video goes through the normal
        // 6000-byte plan.
        boolean video = file.length() > MAX_BYTES
                && job.record.getString("mime").startsWith("video/");
        if (video && !initial.optString("storage").equals("video-file")) {
            throw new Exception("视频专用传输尚未确认，原编号已保留");
        }
        if (!job.complete) {
            JSONArray savedArray = initial.optJSONArray(video ? "savedBlocks" : "savedParts");
            Set<Integer> saved = new HashSet<>();
            if (savedArray != null) {
                // Bounds the resume list before it is turned into a set. For video this is one
                // entry per NativeVideoPlan block, rounded up. The other path allows 350 entries,
                // which is MAX_BYTES / 6000 rounded up (2,097,152 / 6000 = 349.5).
                int limit = video
                        ? (int) ((file.length() + NativeVideoPlan.BLOCK_BYTES - 1) / NativeVideoPlan.BLOCK_BYTES) : 350;
                if (savedArray.length() > limit) throw new Exception("附件续传记录无效");
                for (int index = 0; index < savedArray.length(); index++) {
                    saved.add(savedArray.getInt(index));
                }
            }
            // Normal uploads resume from savedParts through UploadPlan, large videos from
            // savedBlocks through NativeVideoPlan. Both yield the missing list and the bytes
            // already committed.
            UploadPlan plan = video ? null
                    : new UploadPlan(file.length(), initial.optInt("chunkBytes"),
                    initial.optInt("binaryBlockBytes"), saved);
            NativeVideoPlan videoPlan = video ? new NativeVideoPlan(file.length(),
                    initial.optInt("chunkBytes"), initial.optInt("binaryBlockBytes"),
                    initial.optInt("binaryBlockParts"), saved) : null;
            List<Integer> missing = video ? videoPlan.missing : plan.missing;
            // The shared counter hands each missing entry to exactly one of the two workers.
            // Progress starts from the bytes already committed.
            AtomicInteger nextIndex = new AtomicInteger();
            AtomicInteger uploaded = new AtomicInteger(video ? videoPlan.committedBytes : plan.committedBytes);
            Object rateLock = new Object();
            // Video requests are spaced at least 140 ms apart across both workers, using this
            // timestamp under rateLock.
            long[] nextRequestAt = {0};
            activity.runOnUiThread(() -> {
                if (valid(job)) {
                    // The bar's maximum moves from MAX_BYTES to the real file length, so resumed
                    // progress shows in proportion.
                    job.progress.setMax((int) file.length());
                    job.progress.setProgress(uploaded.get());
                }
            });
            List<CompletableFuture<Void>> workers = new ArrayList<>();
            for (int worker = 0; worker < 2; worker++) {
                workers.add(CompletableFuture.runAsync(() -> {
                    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                        for (int listIndex; (listIndex = nextIndex.getAndIncrement()) < missing.size(); ) {
                            if (!valid(job)) {
                                throw new CancellationException();
                            }
                            int part = video ? videoPlan.part(missing.get(listIndex))
                                    : missing.get(listIndex);
                            byte[] payload = new byte[video ? videoPlan.length(missing.get(listIndex))
                                    : plan.length(part)];
                            // Offsets are part × 6000. For a normal upload, block 20 starts
                            // reading at byte 120,000.
                            input.seek(part * 6000L);
                            input.readFully(payload);
                            if (video) synchronized (rateLock) {
                                // Sleeping while holding rateLock makes the other worker wait too,
                                // so the spacing holds for both.
                                long wait = nextRequestAt[0] + 140 - SystemClock.elapsedRealtime();
                                if (wait > 0) {
                                    Thread.sleep(wait);
                                }
                                if (!valid(job)) {
                                    throw new CancellationException();
                                }
                                nextRequestAt[0] = SystemClock.elapsedRealtime();
                            }
                            await(job, api.putBinary(PREFIX + "/uploads/" + job.id + "/blocks/" + part,
                                    payload, job.epoch));
                            // The progress value is captured before posting, so each UI update
                            // shows the total at the moment its block finished.
                            int progress = uploaded.addAndGet(payload.length);
                            activity.runOnUiThread(() -> {
                                if (valid(job) && job.dialog.isShowing()) {
                                    job.progress.setProgress(progress);
                                    // Example: 66,000 of 130,000 bytes gives 6,600,000 / 130,000 =
                                    // 50%.
                                    job.status.setText("上传 " + Math.min(100, progress * 100L / file.length()) + "%");
                                }
                            });
                        }
                    } catch (Throwable error) {
                        // Marking the job failed stops the other worker at its next check, and its
                        // in-flight request is cancelled.
                        job.failed = true;
                        synchronized (job.requests) {
                            for (CompletableFuture<?> request : new ArrayList<>(job.requests)) {
                                request.cancel(true);
                            }
                        }
                        throw new CompletionException(error);
                    }
                }, blocks));
            }
            // Waits for both workers. A failure surfaces here and reaches sendUri's catch.
            CompletableFuture.allOf(workers.toArray(new CompletableFuture[0])).join();
            if (!valid(job)) return;
            JSONObject completed = await(job,
                    api.post(PREFIX + "/uploads/" + job.id + "/complete", new JSONObject(), job.epoch));
            // A video upload may still be verified after complete returns, so status is polled
            // every 750 ms for up to 130 seconds. A "failed" status stops the poll.
            if (video && !completed.optBoolean("complete")) {
                long deadline = SystemClock.elapsedRealtime() + 130_000;
                JSONObject status;
                do {
                    if (!valid(job) || SystemClock.elapsedRealtime() >= deadline) {
                        throw new Exception("视频内容仍待核对，原编号已保留，不会重复发送");
                    }
                    Thread.sleep(750);
                    status = await(job, api.get(PREFIX + "/uploads/" + job.id + "/status", job.epoch));
                    if (status.optBoolean("failed")) throw new Exception("视频内容核对未通过，请保留原文件与编号");
                } while (!status.optBoolean("complete"));
            }
            job.complete = true;
        }
        if (!valid(job)) return;
        JSONObject announced = await(job, api.post(PREFIX + "/uploads/" + job.id + "/announce",
                new JSONObject(), job.epoch));
        // A missing announcement counts as pending. Pending or blocked throws, which keeps the
        // journal entry for later checks.
        JSONObject announcement = announced.optJSONObject("announcement");
        String state = announcement == null ? "pending" : announcement.optString("state");
        if (!"sent".equals(state) && !"abandoned".equals(state)) {
            throw new Exception("附件已保存，消息" + ("blocked".equals(state) ? "发送被阻止" : "结果待核对") + "，请按原记录恢复");
        }
        // The entry is forgotten before done is set. done then lets sendUri's finally delete the
        // copy.
        forget(job.owner, job.id);
        job.done = true;
        activity.runOnUiThread(() -> {
            if (!same(job.owner, job.epoch)) return;
            if (job.dialog.isShowing()) job.dialog.dismiss();
            if ("sent".equals(state)) listener.onSent(job.conversation);
            else listener.onError("已停止重试，已发送的消息保留");
        });
    }

    /**
     * Shows the running job's dialog again if there is one. Otherwise it merges the local journal
     * with the server's pending list into one picker. A server failure is tolerated when local
     * rows exist.
     */
    public void showPending() {
        Job running = active;
        if (running != null && valid(running)) {
            running.dialog.show();
            return;
        }
        String owner = owner();
        long epoch = api.epoch();
        if (owner == null) return;
        io.execute(() -> {
            try {
                JSONArray local;
                synchronized (PENDING_LOCK) {
                    local = records(owner);
                }
                JSONArray remote = null;
                try {
                    remote = api.get(PREFIX + "/pending", epoch).join().optJSONArray("items");
                } catch (Throwable error) {
                    if (local.length() == 0) throw error;
                }
                List<JSONObject> rows = new ArrayList<>();
                Set<String> known = new HashSet<>();
                for (int index = 0; index < local.length(); index++) {
                    JSONObject item = local.getJSONObject(index);
                    rows.add(item);
                    known.add(item.getString("id"));
                }
                if (remote != null) {
                    for (int index = 0; index < remote.length(); index++) {
                        JSONObject item = remote.getJSONObject(index);
                        // Server-only rows carry just id, name and conversation. Resuming one
                        // opens the picker, and sendUri's match check then falls back to the
                        // chosen file's hash and size.
                        if (!known.contains(item.getString("id"))) rows.add(object(
                                "id", item.getString("id"), "name", item.optString("name"),
                                "conversation", item.optString("conversationId")));
                    }
                }
                activity.runOnUiThread(() -> {
                    if (!same(owner, epoch)) return;
                    AlertDialog.Builder dialog;
                    if (rows.isEmpty()) {
                        dialog = NativeDialogs.builder(activity, api)
                                .setMessage("没有待核对附件")
                                .setPositiveButton("关闭", null);
                    } else {
                        String[] labels = new String[rows.size()];
                        for (int index = 0; index < labels.length; index++) {
                            labels[index] = rows.get(index).optString("name", "附件") + " · "
                                    + rows.get(index).optString("id");
                        }
                        dialog = NativeDialogs.builder(activity, api)
                                .setTitle("续传与核对附件")
                                .setItems(labels, (ignored, which) -> pendingAction(rows.get(which), owner, epoch));
                    }
                    dialog.show();
                });
            } catch (Throwable error) {
                if (same(owner, epoch)) error(failure(error));
            }
        });
    }

    /**
     * Draft rows are verified and moved by durableVoice, then shown as a voice draft. Other rows
     * offer: 0 retry the announcement, 1 resume from a cached or re-picked file, 2 stop retrying.
     */
    private void pendingAction(JSONObject row, String owner, long epoch) {
        if (row.optBoolean("draft")) {
            io.execute(() -> {
                try {
                    JSONObject verified = durableVoice(row, owner);
                    activity.runOnUiThread(() -> {
                        if (same(owner, epoch)) showVoiceDraft(verified, owner, epoch);
                    });
                } catch (Exception error) {
                    error(error.getMessage());
                }
            });
            return;
        }
        NativeDialogs.builder(activity, api)
                .setTitle(row.optString("name", "附件"))
                .setItems(new String[]{"核对并重试消息", "重新读取原文件续传", "停止重试，已发送的消息保留"}, (dialog, which) -> {
                    if (!same(owner, epoch)) return;
                    if (which == 1) {
                        String cache = row.optString("cache");
                        try {
                            File cached = new File(cache);
                            // Only a cache file inside the temporary or draft directory is
                            // reused. Otherwise the picker opens with this row as the original,
                            // so the chosen file must match it.
                            if (cached.isFile() && (cached.getCanonicalPath().startsWith(
                                    directory().getCanonicalPath() + File.separator) || voiceFile(cached))) {
                                sendUri(Uri.fromFile(cached), row.optString("conversation"),
                                        owner, epoch, false, row);
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                        // No usable cache: the picker opens without the persistable flag, and
                        // onActivityResult sends the chosen file against this row.
                        pickOriginal = row;
                        pickConversation = row.optString("conversation");
                        pickOwner = owner;
                        pickEpoch = epoch;
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PICK_FILE);
                        return;
                    }
                    io.execute(() -> {
                        try {
                            // Item 2 deletes the announcement. Item 0 posts it again. Both return
                            // the same announcement state.
                            JSONObject result = which == 2
                                    ? api.request("DELETE",
                                    PREFIX + "/uploads/" + row.getString("id") + "/announcement",
                                    new JSONObject(), epoch).join()
                                    : api.post(PREFIX + "/uploads/" + row.getString("id") + "/announce",
                                    new JSONObject(), epoch).join();
                            JSONObject announcement = result.optJSONObject("announcement");
                            String state = announcement == null ? "pending" : announcement.optString("state");
                            if ("sent".equals(state) || "abandoned".equals(state)) {
                                // An abandoned voice draft returns to the journal as a fresh draft
                                // instead of being deleted.
                                if (row.optBoolean("voiceDraft") && "abandoned".equals(state)) {
                                    retainedAfterCancellation(owner, row);
                                } else {
                                    forget(owner, row.getString("id"));
                                    deleteOwned(new File(row.optString("cache", "")));
                                }
                                activity.runOnUiThread(() -> {
                                    if (!same(owner, epoch)) return;
                                    if ("sent".equals(state)) listener.onSent(row.optString("conversation"));
                                    else listener.onError("已停止重试，已发送的消息保留");
                                });
                            } else if (same(owner, epoch)) {
                                error("原结果仍待核对：" + state);
                            }
                        } catch (Throwable error) {
                            if (same(owner, epoch)) error(failure(error));
                        }
                    });
                })
                .show();
    }

    /**
     * Checks the journal on io first. An existing voice draft is shown instead of recording, a
     * full journal or under 32 MiB of free space refuses, and otherwise beginRecording runs on the
     * UI thread.
     */
    public void startRecording(String conversation) {
        String owner = owner();
        long epoch = api.epoch();
        if (owner == null) return;
        io.execute(() -> {
            try {
                JSONArray current = records(owner);
                for (int index = 0; index < current.length(); index++) {
                    JSONObject record = current.getJSONObject(index);
                    if (record.optBoolean("draft")) {
                        JSONObject draft = durableVoice(record, owner);
                        activity.runOnUiThread(() -> {
                            if (same(owner, epoch)) showVoiceDraft(draft, owner, epoch);
                        });
                        return;
                    }
                }
                if (current.length() >= MAX_PENDING) {
                    throw new Exception("请先处理已有待确认附件");
                }
                if (directory().getUsableSpace() < 32L * 1024 * 1024) {
                    throw new Exception("设备空间不足");
                }
                activity.runOnUiThread(() -> {
                    if (same(owner, epoch)) beginRecording(conversation);
                });
            } catch (Throwable error) {
                // Any failure of these checks gives the same message, and no recording starts.
                if (same(owner, epoch)) {
                    error("无法核对本机语音草稿，尚未开始新录音");
                }
            }
        });
    }

    /**
     * Without the microphone permission, the context is stored and the request goes out.
     * onRequestPermissionsResult then calls startRecording, which repeats the journal checks.
     */
    private void beginRecording(String conversation) {
        if (active != null || recording != null) {
            error("请先结束当前媒体操作");
            return;
        }
        String owner = owner();
        if (owner == null) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionConversation = conversation;
            permissionOwner = owner;
            permissionEpoch = api.epoch();
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_PERMISSION);
            return;
        }
        Recording session = new Recording();
        session.owner = owner;
        session.epoch = api.epoch();
        session.conversation = conversation;
        // Set before the recorder exists, so captureAvailable and chooseFile refuse other work at
        // once.
        recording = session;
        session.dialog = NativeDialogs.builder(activity, api)
                .setTitle("录制语音")
                .setMessage("最多60秒，停止后先保留语音草稿，可试听、保存或发送到录音时的原聊天")
                .setNegativeButton("取消", (dialog, which) -> finishRecording(session, false))
                .setPositiveButton("停止录音", (dialog, which) -> finishRecording(session, true))
                .create();
        session.dialog.setOnCancelListener(dialog -> finishRecording(session, false));
        session.dialog.show();
        // Recorder setup runs on io. finishRecording also queues on io, so a stop always runs
        // after this setup task.
        io.execute(() -> {
            try {
                session.file = newFile(".m4a");
                session.recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? new MediaRecorder(activity) : new MediaRecorder();
                session.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                session.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                session.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                session.recorder.setAudioChannels(1);
                session.recorder.setAudioSamplingRate(44_100);
                session.recorder.setAudioEncodingBitRate(64_000);
                // Just under 60 seconds and at most MAX_BYTES. Reaching either limit finishes and
                // keeps the clip.
                session.recorder.setMaxDuration(59_950);
                session.recorder.setMaxFileSize(MAX_BYTES);
                session.recorder.setOutputFile(session.file.getAbsolutePath());
                session.recorder.setOnInfoListener((recorder, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        finishRecording(session, true);
                    }
                });
                session.recorder.prepare();
                // Drops the session if it was cancelled or the account or epoch changed while
                // prepare ran.
                if (session.cancelled || !same(session.owner, session.epoch)) {
                    finishRecording(session, false);
                    return;
                }
                session.recorder.start();
            } catch (Throwable error) {
                finishRecording(session, false);
                if (same(session.owner, session.epoch)) error("录音未开始，请核对麦克风权限");
            }
        });
    }

    /**
     * The synchronized flag makes finishing run once, whichever comes first: stop, cancel, back, a
     * recorder limit or cancelActive.
     */
    private void finishRecording(Recording session, boolean keep) {
        synchronized (session) {
            if (session.finishing) return;
            session.finishing = true;
            session.cancelled = !keep;
        }
        io.execute(() -> {
            try {
                if (session.recorder != null) {
                    try {
                        // stop throws when nothing usable was recorded, and that clip is
                        // discarded. The finally block releases the recorder either way.
                        session.recorder.stop();
                    } catch (RuntimeException stopped) {
                        // A failed stop leaves no usable recording; the file is deleted.
                        recordingFinished(session, false);
                        return;
                    } finally {
                        session.recorder.release();
                        session.recorder = null;
                    }
                }
                // A kept clip must hold 1 to MAX_BYTES bytes, or it is deleted.
                recordingFinished(session, keep && session.file != null && session.file.length() > 0
                        && session.file.length() <= MAX_BYTES);
            } finally {
                if (recording == session) recording = null;
                activity.runOnUiThread(() -> {
                    if (session.dialog != null) session.dialog.dismiss();
                });
            }
        });
    }

    /**
     * Syncs the clip to disk by opening it in append mode. It then builds a draft record with a
     * new id and passes it to durableVoice, which moves and journals it before the draft dialog
     * opens.
     */
    private void recordingFinished(Recording session, boolean valid) {
        if (!valid) {
            deleteOwned(session.file);
            return;
        }
        try {
            try (FileOutputStream stream = new FileOutputStream(session.file, true)) {
                stream.getFD().sync();
            }
            JSONObject draft = durableVoice(object("id", UUID.randomUUID().toString(),
                    "conversation", session.conversation, "name", "语音消息.m4a",
                    "mime", "audio/mp4", "size", session.file.length(), "hash", hash(session.file),
                    "uri", Uri.fromFile(session.file).toString(), "cache", session.file.getCanonicalPath(),
                    "draft", true, "voiceDraft", true), session.owner);
            activity.runOnUiThread(() -> {
                if (same(session.owner, session.epoch)) showVoiceDraft(draft, session.owner, session.epoch);
            });
        } catch (Exception error) {
            error("语音草稿未能确认保存，请保留当前应用并检查可用空间");
        }
    }

    /**
     * Re-verifies a draft before each play, send, save or discard. The file must be in an owned
     * directory, hold 1 to MAX_BYTES bytes, and match the recorded size and SHA-256.
     */
    private File draftFile(JSONObject draft) throws Exception {
        File file = new File(draft.getString("cache"));
        if (!file.isFile() || (!file.getCanonicalPath().startsWith(directory().getCanonicalPath()
                + File.separator) && !voiceFile(file)) || file.length() < 1
                || file.length() > MAX_BYTES
                || file.length() != draft.getLong("size")
                || !hash(file).equals(draft.getString("hash"))) {
            throw new Exception("本机语音草稿不完整，请勿重复发送");
        }
        return file;
    }

    /**
     * The dialog's buttons share two single-element arrays: the current player and a blocked flag
     * set on dismiss. Callbacks that arrive after dismissal see blocked and do nothing.
     */
    private void showVoiceDraft(JSONObject draft, String owner, long epoch) {
        if (!same(owner, epoch) || active != null) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(activity);
        label.setText("语音草稿已保存；尚未上传或发送。发送目标固定为录音时的原聊天。");
        content.addView(label);
        Button play = new Button(activity);
        Button save = new Button(activity);
        Button send = new Button(activity);
        Button discard = new Button(activity);
        play.setText("试听语音");
        save.setText("保存录音到设备");
        send.setText("发送到原聊天");
        discard.setText("丢弃语音草稿");
        content.addView(play);
        content.addView(save);
        content.addView(send);
        content.addView(discard);
        MediaPlayer[] playerSlot = {null};
        boolean[] blocked = {false};
        AlertDialog dialog = NativeDialogs.builder(activity, api)
                .setTitle("语音草稿")
                .setView(content)
                .setNegativeButton("保留草稿", null)
                .create();
        // Dismissal releases any player, so playback never outlives the dialog.
        dialog.setOnDismissListener(observed -> {
            blocked[0] = true;
            if (playerSlot[0] != null) {
                try {
                    playerSlot[0].release();
                } catch (Exception ignored) {
                }
                playerSlot[0] = null;
            }
        });
        // With a player, the button toggles pause and resume. Without one, the draft is verified
        // on io and a new player is prepared asynchronously.
        play.setOnClickListener(value -> {
            if (!same(owner, epoch) || blocked[0]) return;
            if (playerSlot[0] != null) {
                if (playerSlot[0].isPlaying()) {
                    playerSlot[0].pause();
                    play.setText("继续试听");
                } else {
                    playerSlot[0].start();
                    play.setText("暂停试听");
                }
                return;
            }
            play.setEnabled(false);
            io.execute(() -> {
                try {
                    File cached = draftFile(draft);
                    activity.runOnUiThread(() -> {
                        if (!same(owner, epoch) || blocked[0]) return;
                        MediaPlayer player = new MediaPlayer();
                        playerSlot[0] = player;
                        try {
                            player.setDataSource(cached.getAbsolutePath());
                            player.setOnPreparedListener(prepared -> {
                                // The dialog may have closed during prepareAsync, so the prepared
                                // player is released instead of started.
                                if (blocked[0] || !same(owner, epoch)) {
                                    prepared.release();
                                    playerSlot[0] = null;
                                    return;
                                }
                                play.setEnabled(true);
                                play.setText("暂停试听");
                                label.setText("录音时长 " + String.format(Locale.ROOT, "%.1f",
                                        prepared.getDuration() / 1000.0) + " 秒");
                                prepared.start();
                            });
                            player.setOnCompletionListener(completed -> {
                                play.setText("重新试听");
                                // Seeking back to the start makes the next press replay from the
                                // beginning.
                                completed.seekTo(0);
                            });
                            // Returning true marks the error handled. The player is released and
                            // the button enabled so another try builds a new player.
                            player.setOnErrorListener((failed, what, extra) -> {
                                label.setText("这份录音暂时无法播放，草稿保留");
                                play.setEnabled(true);
                                failed.release();
                                playerSlot[0] = null;
                                return true;
                            });
                            player.prepareAsync();
                        } catch (Exception error) {
                            label.setText("录音暂时无法播放，草稿保留");
                            player.release();
                            playerSlot[0] = null;
                            play.setEnabled(true);
                        }
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (blocked[0]) return;
                        label.setText(error.getMessage());
                        play.setEnabled(true);
                    });
                }
            });
        });
        // The draft waits in fields until the save picker returns to saveVoiceResult with
        // SAVE_VOICE_DRAFT.
        save.setOnClickListener(value -> {
            if (!same(owner, epoch)) return;
            savingVoice = draft;
            savingVoiceOwner = owner;
            savingVoiceEpoch = epoch;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("audio/mp4")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, "安期颐-语音草稿.m4a");
            try {
                activity.startActivityForResult(intent, SAVE_VOICE_DRAFT);
            } catch (ActivityNotFoundException missingProvider) {
                savingVoice = null;
                label.setText("此设备暂未提供保存文件入口");
            }
        });
        // After re-verification, sendUri gets the draft as the original, so the upload keeps the
        // draft's name, mime, cache path and voice-draft flag.
        send.setOnClickListener(value -> {
            if (same(owner, epoch) && active == null) {
                send.setEnabled(false);
                io.execute(() -> {
                    try {
                        File cached = draftFile(draft);
                        activity.runOnUiThread(() -> {
                            if (!same(owner, epoch) || blocked[0]) return;
                            dialog.dismiss();
                            sendUri(Uri.fromFile(cached), draft.optString("conversation"),
                                    owner, epoch, false, draft);
                        });
                    } catch (Exception error) {
                        activity.runOnUiThread(() -> {
                            if (blocked[0]) return;
                            label.setText(error.getMessage());
                            send.setEnabled(true);
                        });
                    }
                });
            }
        });
        // After confirmation, the draft is verified, forgotten in the journal, then deleted. The
        // dialog closes only when all three succeed.
        discard.setOnClickListener(value -> NativeDialogs.builder(activity, api)
                .setTitle("丢弃这份语音草稿？")
                .setMessage("仅删除本机尚未发送的这份草稿。")
                .setNegativeButton("保留", null)
                .setPositiveButton("丢弃", (ignored, which) -> {
                    if (!same(owner, epoch)) return;
                    io.execute(() -> {
                        try {
                            File cache = draftFile(draft);
                            forget(owner, draft.getString("id"));
                            deleteOwned(cache);
                            activity.runOnUiThread(dialog::dismiss);
                        } catch (Exception error) {
                            error("草稿清理未确认，请保留原记录");
                        }
                    });
                })
                .show());
        dialog.show();
    }

    /**
     * Consumes the pending save. The fields are cleared first, so a second result finds no draft.
     */
    private void saveVoiceResult(int result, Intent data) {
        JSONObject draft = savingVoice;
        String draftOwner = savingVoiceOwner;
        long draftEpoch = savingVoiceEpoch;
        savingVoice = null;
        savingVoiceOwner = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null
                || draft == null || !same(draftOwner, draftEpoch)) return;
        Uri destination = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(destination.getScheme())) {
            error("请选择系统文档保存位置");
            return;
        }
        io.execute(() -> {
            try {
                File source = draftFile(draft);
                // Copies the verified draft to the chosen document, checking the session on each
                // 32 KiB buffer. The draft itself is always kept.
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = activity.getContentResolver()
                             .openOutputStream(destination, "w")) {
                    if (output == null) throw new Exception();
                    byte[] buffer = new byte[32768];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (!same(draftOwner, draftEpoch)) throw new Exception("账号已变化，保存未完成");
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }
                // Success is also reported through error(), the only message channel.
                if (same(draftOwner, draftEpoch)) error("录音已保存到所选位置，原草稿仍保留");
            } catch (Exception error) {
                if (same(draftOwner, draftEpoch)) {
                    error("保存未完成，语音草稿仍保留");
                }
            }
        });
    }

    /**
     * Returns true only for RECORD_PERMISSION. A grant for the same session restarts through
     * startRecording.
     */
    public boolean onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        if (request != RECORD_PERMISSION) return false;
        String conversation = permissionConversation;
        String owner = permissionOwner;
        long epoch = permissionEpoch;
        permissionConversation = null;
        permissionOwner = null;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
                && same(owner, epoch)) {
            startRecording(conversation);
        } else if (same(owner, epoch)) {
            error("未获麦克风权限，没有录音或发送");
        }
        return true;
    }

    /**
     * Cancels the job's tracked requests and closes its dialog. The io task sees cancelled at its
     * next check and runs the withdrawal in sendUri's finally.
     */
    private void cancelJob(Job job) {
        if (job == null) return;
        job.cancelled = true;
        synchronized (job.requests) {
            for (CompletableFuture<?> request : new ArrayList<>(job.requests)) {
                request.cancel(true);
            }
        }
        if (job.dialog != null) job.dialog.dismiss();
    }

    /**
     * A recording is stopped with keep set, so an interrupted recording still becomes a draft.
     */
    public void cancelActive() {
        cancelJob(active);
        Recording session = recording;
        if (session != null) finishRecording(session, true);
    }

    /**
     * Setting closed makes same() fail for all later work. io finishes queued tasks, which then
     * stop at their checks, while the block workers are interrupted.
     */
    @Override
    public void close() {
        cancelActive();
        closed = true;
        io.shutdown();
        blocks.shutdownNow();
        pickOwner = null;
        permissionOwner = null;
    }

    /**
     * Two lower-case hex digits per byte. A SHA-256 digest gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    /**
     * SHA-256 of the whole file, read in 32 KiB buffers.
     */
    private String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Image decoding reads at most 32 MiB from the provider.
     */
    private InputStream imageInput(Uri uri) throws Exception {
        return new BoundedInput(
                activity.getContentResolver().openInputStream(uri), 32L * 1024 * 1024);
    }

    /**
     * Counts bytes read from the wrapped stream and throws once the count passes the limit.
     */
    static final class BoundedInput extends FilterInputStream {
        private final long limit;
        private long count;

        BoundedInput(InputStream input, long limit) {
            super(input);
            if (input == null || limit < 1) throw new IllegalArgumentException("图片读取失败");
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            add(value < 0 ? 0 : 1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Allows at most one byte past the limit, so an oversized stream is detected. With
            // limit 100, count 95 and length 8192, allowed is 6; if all 6 arrive, count is 101 and
            // add throws.
            int allowed = (int) Math.min(length, Math.max(1, limit - count + 1));
            int read = in.read(buffer, offset, allowed);
            add(read);
            return read;
        }

        @Override
        public long skip(long requested) throws IOException {
            long remaining = requested;
            byte[] buffer = new byte[8192];
            while (remaining > 0) {
                int read = read(buffer, 0, (int) Math.min(remaining, buffer.length));
                if (read < 0) break;
                remaining -= read;
            }
            return requested - remaining;
        }

        @Override
        public synchronized void reset() throws IOException {
            throw new IOException("不支持重置图片流");
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        private void add(int read) throws IOException {
            if (read <= 0) return;
            count += read;
            if (count > limit) throw new IOException("图片文件过大，请选择较小图片");
        }
    }
}
