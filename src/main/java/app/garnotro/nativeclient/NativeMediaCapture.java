/*
 * Runs one camera capture at a time for a conversation. start records the owner, session epoch and
 * target, creates a fresh file in the owner's hashed folder and asks a camera app to write it
 * through the nested Provider. onActivityResult then either passes the URI to
 * NativeMedia.acceptCaptured or deletes the file, and releaseDurable later deletes an accepted
 * capture. Provider.file is the one mapping from URI to path, used by the provider and by
 * releaseDurable.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Camera capture for a conversation. The photo is written by the camera app into durable storage
 * of the signed-in owner, reached through this app's own content URI
 * (content://<package>.captures/<owner key>/<name>.jpg), and handed to NativeMedia.acceptCaptured.
 * Once NativeMedia has journalled or finished it, releaseDurable removes that capture.
 */
final class NativeMediaCapture {
    /**
     * Request code matched in onActivityResult; any other code returns false so the caller can
     * handle it.
     */
    static final int CAPTURE = 7425;
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeMedia media;
    /**
     * The capture awaiting the camera; null when none is pending, so a late or repeated result
     * does nothing.
     */
    private File file;
    private Uri uri;
    private String conversation;
    private String owner;
    private long epoch;

    NativeMediaCapture(Activity activity, NativeApiClient api, NativeMedia media) {
        this.activity = activity;
        this.api = api;
        this.media = media;
    }

    /** The owner's capture folder: the owner id never appears in a path. */
    private static File directory(Context context, String owner) {
        try {
            StringBuilder key = new StringBuilder();
            // The folder name is the first 32 hex digits of the SHA-256 of the owner id: 32 digest
            // bytes give 64 digits, and half are kept, the form Provider.file accepts.
            for (byte item : MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return new File(new File(context.getNoBackupFilesDir(), "native-captures"), key.substring(0, 32));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String authority(Context context) {
        return context.getPackageName() + ".captures";
    }

    void start(String target) {
        // Refuses before touching storage when nobody is signed in or NativeMedia cannot take a
        // capture now.
        if (api.user() == null || !media.captureAvailable()) {
            onError("请先处理当前媒体操作");
            return;
        }
        File folder = directory(activity, api.user().optString("id"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            onError("无法准备拍摄存储");
            return;
        }
        owner = api.user().optString("id");
        epoch = api.epoch();
        conversation = target;
        // A random UUID name plus .jpg matches the second pattern in Provider.file, so the URI
        // built next resolves back to this file.
        file = new File(folder, UUID.randomUUID() + ".jpg");
        uri = new Uri.Builder().scheme("content").authority(authority(activity))
                .appendPath(folder.getName()).appendPath(file.getName()).build();
        try {
            // The grant flags let the camera app write and read the URI through Provider.openFile
            // for this request.
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION), CAPTURE);
        } catch (ActivityNotFoundException missing) {
            // Cleared so that a stray result for this request is ignored.
            file = null;
            onError("此设备没有可用的相机");
        }
    }

    /** The camera's answer: a written photo goes on to the upload; anything else leaves nothing behind. */
    boolean onActivityResult(int request, int result) {
        if (request != CAPTURE) return false;
        File captured = file;
        // Taken and cleared first, so each capture is handled once.
        file = null;
        if (captured == null) return true;
        // A cancelled result, an empty file or a capture NativeMedia declines is deleted; an
        // accepted one stays until releaseDurable.
        if (result != Activity.RESULT_OK || captured.length() < 1 || !media.acceptCaptured(uri, conversation, owner, epoch)) {
            captured.delete();
        }
        return true;
    }

    private void onError(String message) {
        if (activity instanceof NativeMedia.Listener) ((NativeMedia.Listener) activity).onError(message);
    }

    /** Removes the owner's durable capture behind uri; any other URI or owner is left alone. */
    static void releaseDurable(Activity activity, Uri uri, String owner) {
        File capture = Provider.file(activity, uri);
        // A URI into another owner's folder resolves, yet its parent differs from this owner's
        // folder, so it is not deleted; an unrecognised URI gives null.
        if (capture != null && owner != null && capture.getParentFile().equals(directory(activity, owner))) capture.delete();
    }

    /** Serves the owners' capture files to the camera app (write) and to the upload (read). */
    public static final class Provider extends ContentProvider {
        static File file(Context context, Uri uri) {
            List<String> path = uri.getPathSegments();
            // Only this authority with exactly two segments, a 32-digit lowercase hex folder and a
            // 36-character UUID name ending in .jpg, maps to a file, so no segment can hold a
            // slash or a dot path.
            if (!"content".equals(uri.getScheme()) || !authority(context).equals(uri.getAuthority()) || path.size() != 2
                    || !path.get(0).matches("[0-9a-f]{32}") || !path.get(1).matches("[0-9a-f-]{36}\\.jpg")) return null;
            return new File(new File(new File(context.getNoBackupFilesDir(), "native-captures"), path.get(0)), path.get(1));
        }

        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File target = file(getContext(), uri);
            // The owner folder must already exist; the mode comes from the caller, so a camera's
            // write mode creates or truncates the file.
            if (target == null || !target.getParentFile().isDirectory()) throw new FileNotFoundException(String.valueOf(uri));
            return ParcelFileDescriptor.open(target, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) {
            return file(getContext(), uri) == null ? null : "image/jpeg";
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            File target = file(getContext(), uri);
            if (target == null || !target.isFile()) return null;
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"拍摄照片.jpg", target.length()});
            return cursor;
        }

        /**
         * Files come into being only through start and openFile, so insert, delete and update are
         * refused.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

        @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            throw new UnsupportedOperationException();
        }
    }
}
