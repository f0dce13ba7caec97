/*
 * Keeps a foreground service running while a short-lived notify token is valid, holding a
 * server-sent-events stream open on one background thread and turning "calls" events into a
 * high-priority call notification with a looping ringtone. The static enroll and clear methods set
 * the shared token and expiry and start or stop the service; onStartCommand starts a receive loop
 * for each new token, and that loop reconnects with backoff until the token is no longer alive.
 * Parsed events are posted to the main-thread handler, so render, clearRing, expire and stopSound
 * all run there and share ringing, ringtone, expiry and ringDeadline. A 401 or 403 response, or an
 * "expired" event, clears the token and stops the service.
 */
package app.garnotro.nativeclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCallNotificationService extends Service {
  private static final String ONLINE = "call-connection-v1";
  private static final String INCOMING = "incoming-calls-v1";
  private static final int ONLINE_ID = 7301;
  private static final int CALL_ID = 7302;
  /**
   * capability and expiresAt are the shared state that alive() checks; an empty token or a zero
   * expiry means nothing is enrolled.
   */
  private static volatile String capability = "";
  private static volatile long expiresAt;
  private static volatile boolean appVisible;
  /**
   * Set in onCreate and cleared in onDestroy; enroll uses it to tell whether a service must be
   * started, and visible uses it to reach the handler.
   */
  private static volatile NativeCallNotificationService current;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private volatile HttpURLConnection connection;
  private volatile boolean stopped;
  /**
   * The token the receive loop was last started for, so a repeated start with the same token does
   * not queue a second loop.
   */
  private String running = "";
  private String ringing = "";
  private Ringtone ringtone;
  private Runnable expiry;
  /**
   * An elapsedRealtime cutoff fixed when a call id first appears, so repeated events for the same
   * call do not extend its 45 second ring.
   */
  private long ringDeadline;

  static void enroll(Context context, NativeApiClient api) {
    // A null capability leaves the state alone; a missing notifyToken becomes an empty string and
    // fails the pattern check below.
    JSONObject value = api.callCapability();
    if (value == null) return;
    enroll(context, value.optString("notifyToken"), value.optLong("expiresAt"));
  }

  static synchronized void enroll(Context context, String token, long value) {
    // Rejects tokens outside 16 to 512 characters of letters, digits, underscore and hyphen, and
    // expiries already past or more than fifteen minutes and five seconds ahead; for example, now
    // plus 20 minutes is ignored and the old state is kept.
    if (token == null || !token.matches("[A-Za-z0-9_-]{16,512}")
        || value <= System.currentTimeMillis()
        || value > System.currentTimeMillis() + 15 * 60 * 1000 + 5_000) return;
    // Starts the service only when the token or expiry changed or no instance exists, so repeating
    // an identical enrollment while running does nothing.
    if (!capability.equals(token) || expiresAt != value || current == null) {
      capability = token;
      expiresAt = value;
      try {
        // If the platform refuses the start, the catch below resets the state so later checks do
        // not treat the token as active.
        context.startForegroundService(new Intent(context, NativeCallNotificationService.class));
      } catch (RuntimeException error) {
        capability = "";
        expiresAt = 0;
      }
    }
  }

  static synchronized void clear(Context context) {
    capability = "";
    expiresAt = 0;
    // Emptying capability first makes any running loop's next alive check fail; stopping the
    // service then runs onDestroy.
    context.stopService(new Intent(context, NativeCallNotificationService.class));
  }

  static void visible(boolean value) {
    appVisible = value;
    NativeCallNotificationService service = current;
    // Becoming visible clears a ring on the main thread; becoming hidden has no effect until the
    // next calls event is rendered.
    if (value && service != null) service.handler.post(service::clearRing);
  }

  @Override public void onCreate() {
    super.onCreate();
    current = this;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The persistent channel has low importance, while the call channel has high importance with
    // its sound removed because render plays the ringtone itself.
    NotificationChannel background =
        new NotificationChannel(ONLINE, "来电连接", NotificationManager.IMPORTANCE_LOW);
    background.setShowBadge(false);
    manager.createNotificationChannel(background);
    NotificationChannel calls =
        new NotificationChannel(INCOMING, "聊天来电", NotificationManager.IMPORTANCE_HIGH);
    calls.setSound(null, null);
    manager.createNotificationChannel(calls);
    Notification notification = new Notification.Builder(this, ONLINE)
        .setSmallIcon(R.drawable.app_icon).setContentTitle(getString(R.string.app_name))
        .setContentText("来电接收连接已开启").setContentIntent(open()).setOngoing(true).build();
    // From API 34, startForeground must name a foreground service type.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(ONLINE_ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ONLINE_ID, notification);
    }
  }

  private PendingIntent open() {
    // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new one;
    // request code 0 with UPDATE_CURRENT means both notifications share one PendingIntent.
    Intent intent = new Intent(this, NativeFullUIActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(this, 0, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String token = capability;
    // A start with no token or an expired token stops the service instead.
    if (token.isEmpty() || expiresAt <= System.currentTimeMillis()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!token.equals(running)) {
      running = token;
      // Disconnecting ends the old loop's blocking read; that loop then finds its token no longer
      // matches capability and exits, freeing the single executor thread for the loop queued
      // below.
      HttpURLConnection previous = connection;
      if (previous != null) previous.disconnect();
      executor.execute(() -> receive(token));
    }
    return START_NOT_STICKY;
  }

  /**
   * Each receive loop compares its own token with the shared one, so a token that is replaced or
   * cleared ends the old loop.
   */
  private boolean alive(String token) {
    return !stopped && token.equals(capability) && expiresAt > System.currentTimeMillis();
  }

  /**
   * Returns one line without its line ending and drops carriage returns; it returns null only at
   * end of stream with nothing pending, and it throws once a line passes 16 KB.
   */
  private static String line(BufferedReader reader) throws IOException {
    StringBuilder out = new StringBuilder();
    int value;
    while ((value = reader.read()) != -1) {
      if (value == '\n') return out.toString();
      if (value != '\r') out.append((char) value);
      if (out.length() > 16 * 1024) throw new IOException("event_limit");
    }
    return out.length() == 0 ? null : out.toString();
  }

  private void receive(String token) {
    // Backoff doubles after each failed attempt, 1, 2, 4 and 8 seconds, then stays capped at 15;
    // it resets to 1 second once a stream has been opened.
    int delay = 1_000;
    while (alive(token)) {
      HttpURLConnection current = null;
      try {
        current = (HttpURLConnection) new URL("https://app.service.example/api/calls/notifications/events")
            .openConnection();
        connection = current;
        current.setConnectTimeout(10_000);
        // If no bytes arrive for 25 seconds, the read throws and the loop reconnects after
        // backoff.
        current.setReadTimeout(25_000);
        // A redirect returns a 3xx code rather than 200, so it is retried like any other failure.
        current.setInstanceFollowRedirects(false);
        current.setRequestProperty("Authorization", "Bearer " + token);
        current.setRequestProperty("Accept", "text/event-stream");
        int code = current.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED
            || code == HttpURLConnection.HTTP_FORBIDDEN) {
          expire(token);
          return;
        }
        if (code != HttpURLConnection.HTTP_OK
            || !String.valueOf(current.getContentType()).startsWith("text/event-stream")) {
          throw new IOException("unavailable");
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8))) {
          String eventName = "";
          String data = "";
          String raw;
          while (alive(token) && (raw = line(reader)) != null) {
            // A blank line ends one event; only "expired" and "calls" are acted on, and every
            // event resets the name and data.
            if (raw.isEmpty()) {
              if (eventName.equals("expired")) {
                expire(token);
                return;
              }
              if (eventName.equals("calls") && !data.isEmpty()) {
                // Only the first call is rendered, and more than five calls forces a reconnect; a
                // missing or empty array yields null, which render treats as no call and uses to
                // clear the ring.
                JSONArray calls = new JSONObject(data).optJSONArray("calls");
                if (calls != null && calls.length() > 5) throw new IOException("call_limit");
                JSONObject first = calls == null ? null : calls.optJSONObject(0);
                // Checks alive again on the main thread because the token may have changed between
                // posting and running.
                handler.post(() -> {
                  if (alive(token)) render(first);
                });
              }
              eventName = "";
              data = "";
            } else if (raw.startsWith("event:")) {
              eventName = raw.substring(6).trim();
            } else if (raw.startsWith("data:")) {
              // Trimmed data lines are joined with no separator, so "data: {\"calls\":" followed
              // by "data: []}" forms one JSON object.
              data += raw.substring(5).trim();
              if (data.length() > 16 * 1024) throw new IOException("data_limit");
            }
          }
        } finally {
          // Once the stream was reached, the backoff starts over.
          delay = 1_000;
        }
      } catch (Exception error) {
        // Reconnect after the backoff below.
      } finally {
        if (current != null) current.disconnect();
        // Clears the shared field only if it still refers to this attempt's connection.
        if (connection == current) connection = null;
      }
      if (!alive(token)) break;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
        // An interrupt, as from shutdownNow, ends the loop.
        break;
      }
      delay = Math.min(15_000, delay * 2);
    }
    // expire does nothing unless this token is still the shared one, as when the expiry time has
    // passed.
    expire(token);
  }

  private void expire(String token) {
    handler.post(() -> {
      // Prevents expiring an old token from wiping a newer enrollment.
      if (!token.equals(capability)) return;
      capability = "";
      expiresAt = 0;
      clearRing();
      stopSelf();
    });
  }

  private void render(JSONObject call) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // A visible app, a missing call or disabled notifications each clear any current ring.
    if (appVisible || call == null || !manager.areNotificationsEnabled()) {
      clearRing();
      return;
    }
    String id = call.optString("id");
    // A missing state counts as ringing; any other state ends the ring.
    if (id.isEmpty() || !"ringing".equals(call.optString("state", "ringing"))) {
      clearRing();
      return;
    }
    if (!id.equals(ringing)) {
      clearRing();
      ringing = id;
      ringDeadline = SystemClock.elapsedRealtime() + 45_000;
    }
    // After 45 seconds on the same id, the notification and sound stop, but ringing keeps that id,
    // so later events for it stay silent until a different id arrives.
    if (SystemClock.elapsedRealtime() >= ringDeadline) {
      manager.cancel(CALL_ID);
      stopSound();
      return;
    }
    // Removes control characters and keeps at most 60 characters of the caller name.
    String caller = call.optString("callerName", "联系人").replaceAll("[\\p{Cntrl}]", "");
    if (caller.length() > 60) caller = caller.substring(0, 60);
    // The lock screen shows this generic version; setOnlyAlertOnce keeps re-posts for the same id
    // from alerting again.
    Notification publicVersion = new Notification.Builder(this, INCOMING)
        .setSmallIcon(R.drawable.app_icon).setContentTitle("聊天来电")
        .setContentText("打开应用查看").build();
    Notification notification = new Notification.Builder(this, INCOMING)
        .setSmallIcon(R.drawable.app_icon).setContentTitle(caller + "来电")
        .setContentText("点击打开聊天接听").setContentIntent(open())
        .setPublicVersion(publicVersion).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Notification.CATEGORY_CALL).setOnlyAlertOnce(true)
        .setTimeoutAfter(Math.max(1, ringDeadline - SystemClock.elapsedRealtime())).build();
    try {
      manager.notify(CALL_ID, notification);
    } catch (SecurityException error) {
      // If posting is refused with a SecurityException, the call neither rings nor shows.
      clearRing();
      return;
    }
    NotificationChannel channel = manager.getNotificationChannel(INCOMING);
    // Rings only when the channel is at least default importance, the interruption filter allows
    // all, and no ringtone is playing, so repeated events keep a single ringtone.
    if (channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
        && manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
        && ringtone == null) {
      ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(
          RingtoneManager.TYPE_RINGTONE));
      if (ringtone != null) {
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        // Looping needs API 28; on older versions the ringtone plays once.
        if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
        ringtone.play();
      }
    }
    // Replaces any pending timer so only one stops the notification and sound at ringDeadline.
    if (expiry != null) handler.removeCallbacks(expiry);
    expiry = () -> {
      if (SystemClock.elapsedRealtime() >= ringDeadline) {
        manager.cancel(CALL_ID);
        stopSound();
      }
    };
    handler.postDelayed(expiry, Math.max(1, ringDeadline - SystemClock.elapsedRealtime()));
  }

  private void stopSound() {
    if (ringtone != null) {
      try {
        // Exceptions from stop are ignored, and ringtone is always reset so a later call can start
        // a new one.
        ringtone.stop();
      } catch (RuntimeException ignored) {
      }
      ringtone = null;
    }
  }

  /**
   * Cancels the timer, notification and sound and forgets the id, so the next event for any id
   * starts a new 45 second window.
   */
  private void clearRing() {
    if (expiry != null) {
      handler.removeCallbacks(expiry);
      expiry = null;
    }
    getSystemService(NotificationManager.class).cancel(CALL_ID);
    stopSound();
    ringing = "";
  }

  @Override public void onDestroy() {
    // Setting stopped makes alive false for every loop; the disconnect and shutdownNow below end a
    // blocked read or sleep.
    stopped = true;
    HttpURLConnection current = connection;
    if (current != null) current.disconnect();
    executor.shutdownNow();
    // Drops posted render and expire tasks so none runs after destruction.
    handler.removeCallbacksAndMessages(null);
    clearRing();
    // Clears the static reference only if it still points to this instance.
    if (NativeCallNotificationService.current == this) NativeCallNotificationService.current = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * The service is only started, never bound.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
