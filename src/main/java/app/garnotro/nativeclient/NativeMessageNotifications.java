/*
 * Posts one generic new-message notification on its own channel, which is created when the object
 * is built. permission reports granted, denied or default. show posts only when granted, once per
 * conversation id and at most once a second, and clear resets both limits and removes the
 * notification. show and clear are synchronized because they share seen and last.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.LinkedHashSet;

final class NativeMessageNotifications {
    static final String CHANNEL = "anminxin-messages-v1";
    static final String TAG = "anminxin-new-message";

    private final Activity activity;
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    private long last;

    NativeMessageNotifications(Activity activity) {
        this.activity = activity;
        manager().createNotificationChannel(new NotificationChannel(CHANNEL, "新消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private NotificationManager manager() {
        return activity.getSystemService(NotificationManager.class);
    }

    String permission() {
        NotificationManager manager = manager();
        // On API 33 and above without the grant, the answer is default until the
        // messagePermissionAsked preference is set, and denied after that.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return activity.getSharedPreferences("full-ui-v1", android.content.Context.MODE_PRIVATE)
                    .getBoolean("messagePermissionAsked", false) ? "denied" : "default";
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // Otherwise, granted needs notifications enabled for the app and the channel present with
        // an importance other than none.
        return manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE ? "granted" : "denied";
    }

    void settings() {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
    }

    synchronized void show(String conversationId) {
        // Ids must be 1 to 16 digits, and an id already in seen is skipped. The id is recorded
        // before the rate check, so an id dropped by that check is not notified again until clear.
        if (!conversationId.matches("[0-9]{1,16}") || !permission().equals("granted") || !seen.add(conversationId)) return;
        while (seen.size() > 64) seen.remove(seen.iterator().next());
        long now = SystemClock.elapsedRealtime();
        if (now - last < 1_000) return;
        last = now;
        Intent intent = new Intent(activity, NativeFullUIActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one immutable pending intent that
        // reopens the existing activity.
        PendingIntent pending = PendingIntent.getActivity(activity, 8401, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(activity, CHANNEL)
                .setSmallIcon(R.drawable.app_icon).setContentTitle("安期颐")
                .setContentText("你收到一条新消息，打开安期颐查看。")
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(pending)
                .setOnlyAlertOnce(false).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE).build();
        try {
            // A fixed tag and id make each post replace the previous one; a SecurityException
            // leaves the notification unposted.
            manager().notify(TAG, 8401, notification);
        } catch (SecurityException ignored) {
        }
    }

    synchronized void clear() {
        seen.clear();
        // Resetting last lets the next show skip the one-second wait.
        last = 0;
        manager().cancel(TAG, 8401);
    }
}
