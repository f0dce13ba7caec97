/*
 * Exercises sending attachments, images, video, camera photos and voice drafts from a conversation
 * against the stub service. Before each test the user u1001 signs in and opens the conversation
 * with 周航. The test then plays the system's part itself: Documents serves files from a cache
 * folder as the document picker, and pick() answers the picker request with their content URIs.
 * Camera and microphone output is written straight to the files the app hands out. Checks read the
 * stub's uploads and messages under its lock, and read NativeMedia's fields through
 * StartTest.field to see whether a job is idle, journalled or recording.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.garnotro.stub.ServiceStub;
import app.garnotro.stub.StubMedia;

/** Attachments, video, capture and voice drafts from a conversation page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private ServiceStub stub;
    private ActivityController<NativeFullUIActivity> full;

    /** The system's document picker: files the test puts in its folder, typed by their extension. */
    public static final class Documents extends ContentProvider {
        /**
         * Both the tests and the provider find files here by the URI's last path segment.
         */
        static File folder() { return new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked"); }

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // Only .png and .mp4 are told apart, and every other name is reported as PDF.
            return name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/pdf";
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returns one row holding only the display name taken from the URI, whatever projection or
         * selection is asked.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    @Before public void open() throws Exception {
        stub = ServiceStub.start();
        // Registers the provider under the authority the content URIs in pick() use.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.folder().mkdirs();
        full = Flow.home("lin", "lin-pass-2026", "u1001");
        // Opens the conversation that the checks below look up as conversation 1001.
        Flow.tap(full.get(), "周航");
    }

    private static byte[] bytes(int size) {
        byte[] value = new byte[size];
        // Seeding with the size makes the content the same on every run.
        new Random(size).nextBytes(value);
        return value;
    }

    /** The picker's part: the file is chosen and handed back as a content URI. */
    private void pick(String button, String name, byte[] content) throws Exception {
        Files.write(new File(Documents.folder(), name).toPath(), content);
        Flow.tap(full.get(), button);
        ShadowActivity.IntentForResult started = shadowOf(full.get()).getNextStartedActivityForResult();
        // Answers the request the button started with RESULT_OK and a test.documents content URI,
        // as the picker would.
        shadowOf(full.get()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/" + name)));
    }

    /** Waits with the clock moving, as the video path spaces its requests in time. */
    private static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        // Each round moves the looper clock 150 ms and sleeps 2 ms of real time. After 30 seconds,
        // Flow.until takes over and fails on its own timeout if the condition still does not hold.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Flow.idleFor(150);
            try {
                Thread.sleep(2);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        Flow.until(condition);
    }

    private StubMedia.Upload upload() {
        synchronized (stub) {
            // Returns the first upload the stub holds, or null when there is none.
            return stub.media.uploads.isEmpty() ? null : stub.media.uploads.values().iterator().next();
        }
    }

    private boolean announced(String conversation, String name) {
        synchronized (stub) {
            // A finished attachment appears as a chat message whose body is "[附件] " followed by
            // the file name.
            return stub.chat.messages(conversation).stream().anyMatch(m -> m.optString("body").equals("[附件] " + name));
        }
    }

    @Test public void pickedFileArrivesWholeInTheConversation() throws Exception {
        byte[] content = bytes(130_000);
        pick("发送文件", "报告.pdf", content);
        Flow.until(() -> Flow.shows(full.get(), "[附件] 报告.pdf"));
        assertArrayEquals(content, upload().data);
        // 130,000 bytes go up in three block PUTs.
        assertEquals(3, upload().blockPuts);
    }

    @Test public void interruptedUploadResumesOnlyTheMissingBlocks() throws Exception {
        stub.media.failPart = 10;
        pick("发送文件", "报告.pdf", bytes(130_000));
        NativeMedia media = StartTest.field(full.get(), "media");
        // Resuming waits until NativeMedia has no active job, so the failed attempt has ended.
        Flow.until(() -> idle(media));
        Flow.tap(full.get(), "附件续传与核对");
        // The resume console asks through two list dialogs. The test takes the first entry, then
        // the second.
        Flow.pick(0);
        Flow.pick(1);
        Flow.until(() -> announced("1001", "报告.pdf"));
        // Still three PUTs across both attempts, so blocks the service already had were not sent
        // again.
        assertEquals(3, upload().blockPuts);
    }

    @Test public void uploadKnownOnlyToTheServerResumesFromTheFilePickedAgain() throws Exception {
        stub.media.failPart = 10;
        pick("发送文件", "报告.pdf", bytes(130_000));
        NativeMedia media = StartTest.field(full.get(), "media");
        Flow.until(() -> idle(media));
        // The local record is gone, as after the app's data is cleared; the server still lists the upload.
        full.get().getSharedPreferences(prefsName(), 0).edit().clear().commit();
        Flow.tap(full.get(), "附件续传与核对");
        Flow.pick(0);
        Flow.pick(1);
        // With no local record, the app asks for the file again, and the test answers that new
        // picker request with the same file.
        shadowOf(full.get()).receiveResult(shadowOf(full.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/报告.pdf")));
        Flow.until(() -> announced("1001", "报告.pdf"));
        assertEquals(3, upload().blockPuts);
    }

    @Test public void largeImageIsCompressedBeforeItIsSent() throws Exception {
        Bitmap noise = Bitmap.createBitmap(1400, 1400, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        int[] pixels = new int[1400 * 1400];
        // OR-ing 0xff000000 makes every pixel opaque random colour, which PNG compresses poorly,
        // so the file exceeds MAX_BYTES as the next check asserts.
        for (int index = 0; index < pixels.length; index++) pixels[index] = random.nextInt() | 0xff000000;
        noise.setPixels(pixels, 0, 1400, 0, 0, 1400, 1400);
        File png = new File(Documents.folder(), "photo.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        assertTrue(png.length() > NativeMedia.MAX_BYTES);
        pick("发送图片", "photo.png", Files.readAllBytes(png.toPath()));
        // Takes the second entry of the dialog that follows the pick. With it, the image is sent
        // as JPEG under MAX_BYTES.
        Flow.pick(1);
        Flow.until(() -> announced("1001", "photo.jpg"));
        assertEquals("image/jpeg", upload().meta.getString("mime"));
        assertTrue(upload().data.length <= NativeMedia.MAX_BYTES);
    }

    @Test public void videoAboveTwoMegabytesTakesTheVideoPath() throws Exception {
        byte[] content = bytes(NativeMedia.MAX_BYTES + 100_000);
        pick("发送文件", "clip.mp4", content);
        until(() -> announced("1001", "clip.mp4"));
        assertTrue(upload().video);
        // The expected count treats blocks as 30,000 bytes and rounds up. For example, 60,001
        // bytes gives (60,001 + 29,999) / 30,000 = 3.
        assertEquals((content.length + 29_999) / 30_000, upload().blockPuts);
        assertArrayEquals(content, upload().data);
    }

    @Test public void cancelWithdrawsTheUpload() throws Exception {
        NativeMedia media = StartTest.field(full.get(), "media");
        // While the test holds the stub's lock the service cannot answer, so the upload cannot
        // finish before it is cancelled.
        synchronized (stub) {
            pick("发送文件", "报告.pdf", bytes(130_000));
            Flow.until(() -> {
                try {
                    Object job = StartTest.field(media, "active");
                    // Waits until the active job is journalled, so the cancel acts on an upload
                    // that has been recorded.
                    return job != null && (boolean) StartTest.field(job, "journalled");
                } catch (Exception error) {
                    throw new AssertionError(error);
                }
            });
            Flow.press(AlertDialog.BUTTON_NEGATIVE);
        }
        Flow.until(() -> idle(media));
        // After the cancel, neither the stub nor the "pending" list in preferences keeps the
        // upload.
        assertEquals(null, upload());
        assertTrue(full.get().getSharedPreferences(prefsName(), 0).getString("pending", "[]").equals("[]"));
    }

    private boolean idle(NativeMedia media) {
        try {
            return StartTest.field(media, "active") == null;
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private String prefsName() throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        StringBuilder key = new StringBuilder();
        // & 255 turns each signed byte into 0 to 255, so each byte becomes two lowercase hex
        // digits. The result must equal the name the app gives this origin's and user's
        // preferences.
        for (byte item : digest.digest((BuildConfig.WEB_ORIGIN + "\nu1001").getBytes("UTF-8"))) key.append(String.format("%02x", item & 255));
        return "native-media-" + key;
    }

    /** Records a voice draft and leaves its dialog shown. */
    private void recordDraft(NativeMedia media) throws Exception {
        // Microphone permission is granted first, so the tap goes straight to recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Flow.tap(full.get(), "录制语音");
        Flow.until(() -> {
            try {
                Object recording = StartTest.field(media, "recording");
                // Waits for both the recording and its recorder, so the recording's output file is
                // already set when it is read below.
                return recording != null && StartTest.field(recording, "recorder") != null;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        // The microphone's part: the recorder's output file.
        File output = StartTest.field(StartTest.field(media, "recording"), "file");
        Files.write(output.toPath(), bytes(20_000));
        // The positive button ends the recording, after which the dialog titled "语音草稿" must show.
        Flow.press(AlertDialog.BUTTON_POSITIVE);
        Flow.until(() -> "语音草稿".contentEquals(shadowOf(Flow.dialog()).getTitle()));
    }

    @Test public void voiceDraftIsKeptThenSentToItsOwnConversation() throws Exception {
        recordDraft(StartTest.field(full.get(), "media"));
        // The negative button closes the dialog and keeps the draft unsent.
        Flow.press(AlertDialog.BUTTON_NEGATIVE);
        full.get().onBackPressed();
        Flow.tap(full.get(), "产品交流群");
        // Tapping record in another conversation brings back the kept draft instead of starting a
        // new recording.
        Flow.tap(full.get(), "录制语音");
        Flow.until(() -> "语音草稿".contentEquals(shadowOf(Flow.dialog()).getTitle()));
        click(shadowOf(Flow.dialog()).getView(), "发送到原聊天");
        Flow.until(() -> announced("1001", "语音消息.m4a"));
        // The draft reached 1001, where it was recorded, and not 2001, where it was sent from.
        assertTrue(!announced("2001", "语音消息.m4a"));
    }

    @Test public void interruptedVoiceUploadResumesFromItsDraftFile() throws Exception {
        NativeMedia media = StartTest.field(full.get(), "media");
        recordDraft(media);
        // Set only now, so the recording steps above ran against a stub that does not fail.
        stub.media.failPart = 0;
        click(shadowOf(Flow.dialog()).getView(), "发送到原聊天");
        // The failed attempt has ended and left an upload on the stub for resumption.
        Flow.until(() -> idle(media) && upload() != null);
        Flow.tap(full.get(), "附件续传与核对");
        Flow.pick(0);
        Flow.pick(1);
        Flow.until(() -> announced("1001", "语音消息.m4a"));
    }

    private static void click(View view, String text) {
        // Unlike Flow.find, this also walks hidden views and clicks every matching view, not just
        // the first one.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) click(((ViewGroup) view).getChildAt(index), text);
        }
    }

    @Test public void capturedPhotoIsSentAndItsDurableFileReleased() throws Exception {
        Flow.tap(full.get(), "拍照");
        ShadowActivity.IntentForResult started = shadowOf(full.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The app supplies the output URI, and the camera app writes through it.
        Uri target = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app's part: it writes the photo through the app's URI.
        try (OutputStream output = full.get().getContentResolver().openOutputStream(target, "w")) {
            output.write(bytes(40_000));
        }
        // The provider maps the capture URI to its file, which exists while the capture is
        // pending.
        File durable = NativeMediaCapture.Provider.file(full.get(), target);
        assertTrue(durable.isFile());
        // The result carries no data intent, so the photo is read from the URI the app passed.
        shadowOf(full.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        Flow.pick(0);
        Flow.until(() -> announced("1001", "拍摄照片.jpg"));
        // After sending, the file behind the capture URI is deleted.
        Flow.until(() -> !durable.exists());
    }
}
