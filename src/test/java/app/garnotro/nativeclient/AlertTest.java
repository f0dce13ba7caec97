/*
 * Drives the native client against a fresh service stub under Robolectric to check two kinds of
 * alert: the ringing notification from the call notification service, and per-conversation message
 * notifications. start() stands in for the system: it drains the app's queued service starts and
 * hands the last intent to one ServiceController, which stopService destroys after each test.
 * ring() and message() look notifications up by tag and id, so null means nothing is showing. The
 * message tests go through home() and poll(), so each check runs only after the UI's poll has seen
 * the newest stub message.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import app.garnotro.stub.ServiceStub;

/** Incoming-call alerts and new-message alerts. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * A new stub for each test; tests hold its monitor whenever they read or change its
     * collections directly.
     */
    private ServiceStub stub;
    private Application app;
    private ShadowNotificationManager notifications;
    /**
     * Null until the first start() builds it; later starts send their intents to the same
     * instance.
     */
    private ServiceController<NativeCallNotificationService> service;

    @Before public void stub() throws Exception {
        stub = ServiceStub.start();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After public void stopService() {
        // Guarded because some tests never start the service.
        if (service != null) service.destroy();
    }

    /** Waits for the app's next starts of the call service and hands the last to it, as the system does. */
    private void start(int count) {
        // A one-element array lets the lambda given to Flow.until store the intent it found; once
        // the loop ends it holds the last one.
        Intent[] started = new Intent[1];
        for (int index = 0; index < count; index++) {
            // Each pass takes one queued start, so start(2) skips the older enrollment and
            // delivers only the newer one.
            Flow.until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
            assertEquals(NativeCallNotificationService.class.getName(), started[0].getComponent().getClassName());
        }
        // create() runs only the first time; later calls just deliver another start command.
        if (service == null) service = Robolectric.buildService(NativeCallNotificationService.class, started[0]).create();
        // Delivered as onStartCommand with flags 0 and start id 1.
        service.withIntent(started[0]).startCommand(0, 1);
    }

    private Notification ring() {
        // Ringing alerts carry no tag, so they are looked up with null and id 7302.
        return notifications.getNotification(null, 7302);
    }

    private Notification message() {
        // Message alerts are tagged, so id 8401 under this tag never matches the ringing alert.
        return notifications.getNotification(NativeMessageNotifications.TAG, 8401);
    }

    @Test public void callRingsUntilItEndsOrTheAppShowsAndStopsWhenTheTokenExpires() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        ActivityController<NativeMainActivity> web = Flow.signIn(full, "lin", "lin-pass-2026", "u1001");
        // The adoption and the full UI's sign-in each enroll with the token the server handed out:
        // the service is started with the newer one.
        start(2);
        // The running service's foreground notification is 7301, separate from the ring at 7302.
        assertEquals(7301, shadowOf(service.get()).getLastForegroundNotificationId());
        // Both activities are paused so the app is not in front; the later resume shows that
        // bringing it to front silences a ring.
        web.pause();
        full.pause();

        // zhou calls: lin's phone rings with his name, the lock screen shows the call without it.
        JSONObject call = stub.calls.place("u1002", "1001");
        Flow.until(() -> ring() != null);
        assertEquals("周航来电", ring().extras.getString(Notification.EXTRA_TITLE));
        // Private visibility makes the lock screen show publicVersion instead of the full
        // notification.
        assertEquals(Notification.VISIBILITY_PRIVATE, ring().visibility);
        Notification lockScreen = ring().publicVersion;
        assertEquals("聊天来电", lockScreen.extras.getString(Notification.EXTRA_TITLE));
        // Title and text are joined, so the caller's name may appear in neither.
        assertFalse((lockScreen.extras.getString(Notification.EXTRA_TITLE)
                + lockScreen.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("周航"));
        stub.calls.end(call.getString("id"), "u1002");
        // Ending the call from the caller's side removes the ring.
        Flow.until(() -> ring() == null);

        // Another call rings until the app is shown again.
        stub.calls.place("u1002", "2001");
        Flow.until(() -> ring() != null);
        full.resume();
        // The ring clears when the UI resumes, even though that call was never ended.
        Flow.until(() -> ring() == null);
        // Back in front, the app renews its token.
        start(1);

        // The token runs out on the server: its stream says expired and the service stops itself.
        stub.calls.expire("u1001");
        // isStoppedBySelf turns true only once the service has called stopSelf.
        Flow.until(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(ring());
    }

    @Test public void aRememberedSessionEnrollsAtStartWithoutTheWebClient() throws Exception {
        String token = ServiceStub.token();
        // Both copies of the session share one expiry, taken from the current time plus the stub's
        // session length.
        long expiresAt = System.currentTimeMillis() + ServiceStub.SESSION_MILLIS;
        synchronized (stub) {
            stub.sessions.put(token, new JSONObject().put("userId", "u1001").put("expiresAt", expiresAt));
        }
        // With this cookie stored on the device, the launch finds a session without any sign-in.
        new NativeSessionStore(app, BuildConfig.WEB_ORIGIN).save("chat_session=" + token, expiresAt);
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        // Exactly one start is expected here, enrolled from the stored session alone.
        start(1);
        full.pause();
        stub.calls.place("u1002", "1001");
        Flow.until(() -> ring() != null);
        assertEquals("周航来电", ring().extras.getString(Notification.EXTRA_TITLE));
    }

    /** Lets the poll run once more and waits until it has seen the conversation's last message. */
    private void poll(ActivityController<NativeFullUIActivity> full, String conversation) throws Exception {
        long last;
        synchronized (stub) {
            // The newest message's id, read under the lock; the list must not be empty.
            last = stub.chat.messages.get(stub.chat.messages.size() - 1).getLong("id");
        }
        Map<String, Long> seen = StartTest.field(full.get(), "lastSeen");
        // Five seconds of idle time give the poll its next turn before waiting.
        Flow.idleFor(5_000);
        // equals on a boxed Long returns false while the entry is still missing, where unboxing a
        // null would throw.
        Flow.until(() -> Long.valueOf(last).equals(seen.get(conversation)));
    }

    /** Signed in at home once the first poll has recorded both conversations. */
    private ActivityController<NativeFullUIActivity> home() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.home("lin", "lin-pass-2026", "u1001");
        Map<String, Long> seen = StartTest.field(full.get(), "lastSeen");
        // Two entries, one per conversation in the stub, mean the first poll is done, so later
        // posts count as new.
        Flow.until(() -> seen.size() == 2);
        return full;
    }

    private void post(String conversation, String body) throws Exception {
        synchronized (stub) {
            // Every message comes from u1002 with an empty extras object.
            stub.chat.post(conversation, "u1002", body, new JSONObject());
        }
    }

    @Test public void newMessagesAlertOncePerConversationUntilTheAppShows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<NativeFullUIActivity> full = home();
        Flow.tap(full.get(), "我的");
        // With permission granted, the 我的 page reports alerts as on.
        assertTrue(Flow.shows(full.get(), "已开启"));
        full.pause();
        post("1001", "在吗");
        poll(full, "1001");
        assertNotNull(message());
        // Swiped away: more in the same conversation stays silent, another conversation alerts.
        app.getSystemService(NotificationManager.class).cancel(NativeMessageNotifications.TAG, 8401);
        post("1001", "看到回我");
        poll(full, "1001");
        assertNull(message());
        post("2001", "开会了");
        poll(full, "2001");
        assertNotNull(message());

        // Shown again: the alert is gone, and the next message alerts again unless its
        // conversation is on screen.
        full.resume();
        // Resuming the UI removes the alert that was showing.
        assertNull(message());
        Flow.tap(full.get(), "会话");
        // Opening this conversation puts 1001 on screen, so its next message stays silent while
        // 2001 still alerts.
        Flow.tap(full.get(), "周航");
        post("1001", "到了");
        poll(full, "1001");
        assertNull(message());
        post("2001", "散会");
        poll(full, "2001");
        assertNotNull(message());
    }

    @Test public void withoutPermissionNothingAlertsAndThePageAsksThenPointsToSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<NativeFullUIActivity> full = home();
        full.pause();
        post("1001", "在吗");
        poll(full, "1001");
        // Denied permission means no message alert even with the app paused.
        assertNull(message());
        full.resume();

        Flow.tap(full.get(), "我的");
        Flow.tap(full.get(), "点此开启");
        ShadowActivity.PermissionsRequest asked = shadowOf(full.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The prompt is recorded in preferences before any answer arrives.
        assertTrue(app.getSharedPreferences("full-ui-v1", 0).getBoolean("messagePermissionAsked", false));
        // The denial is delivered straight to the activity, as the system's permission dialog
        // would.
        full.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Flow.tap(full.get(), "已关闭，前往系统设置开启");
        Intent settings = shadowOf(full.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent targets the message channel itself, not just the app's notification
        // settings.
        assertEquals(NativeMessageNotifications.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
