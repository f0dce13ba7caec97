/*
 * Checks the per-account interface background of the full UI by drawing the root view's background
 * into a bitmap and reading its centre pixel. Each test opens the background dialog from 我的, acts
 * through its buttons and waits for its status text; settle() drains the disk executor and the
 * main looper before a pixel is read after a launch. pick() plays the system picker by serving
 * given bytes under a new content URI. Refused images are made by patching a rendered PNG in place
 * and recomputing the touched chunk's CRC with crc().
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.garnotro.stub.ServiceStub;

/** The interface background of each account, kept on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceTest {
    /**
     * Exact pixel values, compared with assertEquals, for the default background and the 暮蓝
     * choice; a change in either colour must be mirrored here.
     */
    private static final int DEFAULT = -592138;
    private static final int DUSK = -13286571;
    /**
     * Compared only through near(), since decoding and scaling a picked image can shift channels
     * slightly.
     */
    private static final int RED = Color.rgb(200, 30, 40);
    /**
     * Set by each test and replaced by restart().
     */
    private ActivityController<NativeFullUIActivity> full;

    @Before public void stub() throws Exception {
        ServiceStub.start();
    }

    /** The pixel that the interface's bottom layer draws. */
    private int shown() throws Exception {
        Drawable background = ((NativeUi) StartTest.field(full.get(), "ui")).root.getBackground();
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // A drawable draws within its bounds, which start empty, so they are set to the bitmap's
        // size first.
        background.setBounds(0, 0, 60, 60);
        background.draw(new Canvas(bitmap));
        // The centre pixel keeps edges and any scaling at the border out of the reading.
        return bitmap.getPixel(30, 30);
    }

    /** Lets the disk executor finish what was queued and delivers its results. */
    private void settle() throws Exception {
        ((ExecutorService) StartTest.field(full.get(), "disk")).submit(() -> { }).get();
        // Idling the main looper delivers whatever the drained disk work posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 我的 → 界面背景, from the 会话 page; the update check may show its own dialog too. */
    private AlertDialog open() {
        Flow.tap(full.get(), "我的");
        Flow.tap(full.get(), "界面背景");
        // The wait needs the upload button inside the latest dialog, so another dialog showing on
        // top keeps it waiting.
        Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Flow.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "上传背景图片") != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog dialog, String text) {
        // performClick returns false when no click listener is set, which fails the test at once.
        assertTrue(Flow.find(dialog.getWindow().getDecorView(), text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(AlertDialog dialog, String message) {
        Flow.until(() -> Flow.texts(dialog.getWindow().getDecorView()).contains(message));
    }

    /** The system picker's part: the picked document is a content URI that serves the bytes. */
    private void pick(AlertDialog dialog, byte[] bytes) {
        tap(dialog, "上传背景图片");
        ShadowActivity activity = shadowOf((Activity) full.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // A new URI per pick matters because a ByteArrayInputStream is used up once read; a second
        // pick in one test gets fresh bytes.
        Uri uri = Uri.parse("content://app.garnotro.test/picked/" + System.nanoTime());
        ContentResolver resolver = full.get().getContentResolver();
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // The picked URI comes back as the result's data, with RESULT_OK.
        activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void restart() {
        // The old activity goes through its full teardown before a new launch reads the stored
        // background.
        full.pause().stop().destroy();
        full = Flow.launch();
        Flow.until(() -> Flow.shows(full.get(), "我的"));
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so each pixel decodes back to RED.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private static void crc(byte[] png, int chunk, int length) {
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its 4-byte type and its data, from chunk + 4; for IHDR at 8
        // with length 13 that is 17 bytes from 12.
        crc.update(png, chunk + 4, 4 + length);
        // The CRC follows the data: for IHDR at 8, length 13, it goes at 8 + 8 + 13 = 29.
        ByteBuffer.wrap(png).putInt(chunk + 8 + length, (int) crc.getValue());
    }

    private static boolean near(int expected, int actual) {
        // Alpha is not compared; each colour channel may differ by up to 7.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }

    @Test public void colourStaysWithItsAccountAcrossARestart() throws Exception {
        full = Flow.home("lin", "lin-pass-2026", "u1001");
        settle();
        assertEquals(DEFAULT, shown());
        AlertDialog dialog = open();
        tap(dialog, "暮蓝");
        tap(dialog, "保存背景");
        await(dialog, "背景已保存，重新打开软件后仍会保留。");
        assertEquals(DUSK, shown());
        // The title bar sits on a light panel over a custom background.
        assertEquals(Color.argb(235, 255, 255, 255),
                ((ColorDrawable) ((View) Flow.find(full.get(), "我的").getParent()).getBackground()).getColor());

        restart();
        settle();
        assertEquals(DUSK, shown());

        Flow.tap(full.get(), "我的");
        Flow.tap(full.get(), "退出登录");
        // Signing out drops the account's background at once.
        assertEquals(DEFAULT, shown());
        Flow.signIn(full, "zhou", "zhou-pass-2026", "u1002");
        Flow.until(() -> Flow.shows(full.get(), "我的"));
        settle();
        // A second account on the same device starts with the default, not the first account's
        // colour.
        assertEquals(DEFAULT, shown());
    }

    @Test public void pickedPngIsStoredShownAndRemoved() throws Exception {
        full = Flow.home("lin", "lin-pass-2026", "u1001");
        AlertDialog dialog = open();
        pick(dialog, png());
        await(dialog, "可调整显示方式、缩放和位置，保存后应用到整个界面。");
        // Picking only makes a draft; nothing changes until the save.
        assertEquals(DEFAULT, shown());
        tap(dialog, "保存背景");
        await(dialog, "背景已保存，重新打开软件后仍会保留。");
        // The hex value of the pixel is the failure message.
        assertTrue(Integer.toHexString(shown()), near(RED, shown()));

        // Stored on the device: a new start decodes it again.
        restart();
        settle();
        assertTrue(Integer.toHexString(shown()), near(RED, shown()));

        dialog = open();
        tap(dialog, "移除此设备的背景图片");
        await(dialog, "背景已保存，重新打开软件后仍会保留。");
        assertEquals(DEFAULT, shown());
        restart();
        settle();
        assertEquals(DEFAULT, shown());
    }

    @Test public void animatedAndOversizedImagesAreRefused() throws Exception {
        full = Flow.home("lin", "lin-pass-2026", "u1001");
        AlertDialog dialog = open();
        // An acTL chunk (one frame, endless) after IHDR, as an animated PNG has it.
        byte[] still = png();
        byte[] animated = new byte[still.length + 20];
        // The first 33 bytes are the 8-byte signature and the whole IHDR chunk: 4 length, 4 type,
        // 13 data, 4 CRC.
        System.arraycopy(still, 0, animated, 0, 33);
        // The new chunk is 20 bytes: length 8, the type acTL, a frame count of 1, a play count of
        // 0, and a CRC written next.
        ByteBuffer.wrap(animated).putInt(33, 8).put(37, (byte) 'a').put(38, (byte) 'c').put(39, (byte) 'T')
                .put(40, (byte) 'L').putInt(41, 1).putInt(45, 0);
        crc(animated, 33, 8);
        // The rest of the still PNG moves 20 bytes down to follow the inserted chunk.
        System.arraycopy(still, 33, animated, 53, still.length - 33);
        pick(dialog, animated);
        await(dialog, "请选择静态背景图片");

        // 6000 x 6000 declared in IHDR: 36 million pixels.
        byte[] large = png();
        // IHDR's width and height sit at 16 and 20, after the signature and the chunk's length and
        // type.
        ByteBuffer.wrap(large).putInt(16, 6000).putInt(20, 6000);
        crc(large, 8, 13);
        pick(dialog, large);
        // 6000 × 6000 is 36 million pixels, over the limit the message names.
        await(dialog, "请选择2400万像素以内的JPG、PNG或WebP静态图片");
        // Neither became the draft's image.
        tap(dialog, "使用已保存图片");
        await(dialog, "请先上传背景图片");
        assertEquals(DEFAULT, shown());
    }
}
