/*
 * Exercises self-update end to end under Robolectric. The app checks the service's update channel
 * at start and offers or requires a newer build. It then downloads the build, verifies its hash
 * and signature against the installed app, and hands it to the package installer through a content
 * URI. Refusals and the external download page are checked too. Two shadows let APK signature
 * verification run as on a device, and setup copies the real release signature onto the installed
 * package so a genuine download verifies. dialog() polls for each prompt in turn.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.view.View;

import java.io.FileDescriptor;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.garnotro.stub.ServiceStub;

/** Self-update from the stand-in's update channel, and the official download page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateTest.ReadApk.class, UpdateTest.RealSigners.class})
public class UpdateTest {
    /**
     * Robolectric cannot map an APK into memory as the signature verifier does (an Android-only
     * DirectByteBuffer), so the verifier reads it with pread, as it reads files on IncFS.
     */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class ReadApk {
        /**
         * Answers true for every descriptor, so every file the verifier opens takes the pread
         * path.
         */
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Signers as the framework reports them; Robolectric's own shadow reports none for a parsed APK. */
    @Implements(SigningInfo.class)
    public static class RealSigners {}

    private ServiceStub stub;

    @Before public void start() throws Exception {
        stub = ServiceStub.start();
        // The running app carries the release signature, as the host reports it for an installed app.
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        // stub.apk names the release-signed APK. Its signatures and signing info are copied onto
        // the installed package record, so the verifier sees the same signer on both sides.
        PackageInfo release = manager.getPackageArchiveInfo(System.getProperty("stub.apk"),
                PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = shadowOf(manager).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID);
        installed.signatures = release.signatures;
        installed.signingInfo = release.signingInfo;
        // Lets the app pass the check on requesting package installs, which it needs before it can
        // start the installer.
        shadowOf(manager).setCanRequestPackageInstalls(true);
    }

    /** The latest dialog once it shows with this title, or with a message holding this text. */
    private static AlertDialog dialog(String text) {
        // Waits until the latest dialog is showing and either its title equals the text or its
        // message contains it. String.valueOf turns a missing title or message into the string
        // null instead of throwing.
        Flow.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getTitle()))
                    || String.valueOf(shadowOf(dialog).getMessage()).contains(text));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void noUpdateAtTheRunningVersion() throws Exception {
        // Offering the running version, as the test name says, leaves nothing newer to offer.
        stub.updates.versionCode = 47;
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        // The check at start stores the floor it read and, finding nothing newer, says nothing.
        SharedPreferences stored = full.get().getSharedPreferences("native-update-v1", Activity.MODE_PRIVATE);
        // Waiting for the stored floor shows the start check has finished, so the empty-dialog
        // assertion below does not race it.
        Flow.until(() -> stored.contains("minimum"));
        Flow.signIn(full, "lin", "lin-pass-2026", "u1001");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Flow.tap(full.get(), "我的");
        // A manual check from the profile tab must then answer with the no-update-needed dialog.
        Flow.tap(full.get(), "检查更新");
        dialog("当前版本无需更新");
    }

    @Test public void offeredUpdateIsVerifiedAndHandedToTheInstaller() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        // With the seeded channel, the start check offers a new version. Accepting it downloads
        // and verifies the package before the installer is started for a result.
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.until(() -> shadowOf(full.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(full.get()).getNextStartedActivityForResult();
        // The installer intent must carry INSTALL as request code, the view action, the APK MIME
        // type and a read grant, because the installer reads the file through the app's content
        // URI.
        assertEquals(NativeUpdater.INSTALL, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse("content://app.amx.replica3.updates/candidate.apk"), started.intent.getData());
        assertEquals("application/vnd.android.package-archive", started.intent.getType());
        assertNotEquals(0, started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading the URI back through the resolver must give exactly the bytes the service
        // served.
        try (InputStream input = full.get().getContentResolver().openInputStream(started.intent.getData())) {
            assertArrayEquals(stub.updates.apk, input.readAllBytes());
        }
        // Back from the installer: retry, or the download page.
        shadowOf(full.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The prompt that follows offers the official download page on its neutral button.
        assertEquals("官方下载页", dialog("若系统尚未完成更新").getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test public void tamperedApkOrWrongHashIsRefusedAsUnsafe() throws Exception {
        byte[] tampered = stub.updates.apk.clone();
        // The first entry's time: zip readers skip it, the signature covers it; the hash is of these bytes.
        tampered[10] ^= 1;
        stub.updates.apk = tampered;
        // Changing that one bit must end in the identity-mismatch refusal, not the integrity one.
        assertTrue(refusal().contains("安装包应用身份不一致"));
        // reset restores the seeded APK, so in the second case only the served digest differs from
        // the bytes. That case must be refused as an integrity failure.
        stub.reset();
        stub.updates.sha256 = "0".repeat(64);
        assertTrue(refusal().contains("更新包完整性校验失败"));
    }

    private static String refusal() {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        // Each call launches a fresh activity, accepts the start-up offer, then waits for the
        // update-not-completed dialog.
        dialog("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog refused = dialog("更新未完成");
        String message = String.valueOf(shadowOf(refused).getMessage());
        // Every refusal must mention the failed security check. The message doubles as the
        // assertion's failure text.
        assertTrue(message, message.contains("安全校验未通过"));
        // Unlike a cancelled install, a refused package offers no download-page button.
        assertNotEquals(View.VISIBLE, refused.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // Destroying the activity lets the second case launch and check again from a clean start.
        full.pause().stop().destroy();
        return message;
    }

    @Test public void floorAboveTheRunningVersionRequiresTheUpdate() {
        // A floor of 48, above the running version, makes the start check block the app.
        stub.updates.minimumVersionCode = 48;
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        // The blocking dialog's negative button exits the app. The screen offers
        // check-and-download, and the web sign-in is never shown.
        assertEquals("退出应用", dialog("此版本需要更新").getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertTrue(Flow.shows(full.get(), "检查并下载更新"));
        assertFalse(Flow.shows(full.get(), "通过网页登录"));
    }

    @Test public void downloadPageOpensABrowserChooserOrTellsTheAddress() {
        Activity activity = Flow.launch().get();
        // With no browser registered, open can start nothing, so it must show the page address in
        // a toast.
        NativeExternalDownload.open(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("https://app.service.example/download.html"));
        // Registers one exported browser for a browsable view intent of that address, so the
        // second open finds a handler.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/download.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browse";
        browser.activityInfo.exported = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        NativeExternalDownload.open(activity);
        // The second open must start a chooser. Its wrapped intent is pinned to that browser's
        // package and carries the same address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.browser", target.getComponent().getPackageName());
        assertEquals(view.getData(), target.getData());
    }
}
