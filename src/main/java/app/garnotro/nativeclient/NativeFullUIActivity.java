/*
 * Drives the native session from launch to sign-out. start restores a remembered session or shows
 * sign-in. signedIn begins the message poll and call-alert enrollment. home picks the page: a
 * required update first, then sign-in, then the maintenance console or the chosen tab. Page loads
 * capture the state token and the client epoch and drop late answers. The polling counter ends old
 * poll loops, while shown and shownToken tell poll and onSent whether a conversation is on screen.
 * Activity results, permission answers and teardown are passed to the parts in a fixed order.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: the native full UI. It restores the remembered session, else offers sign-in
 * through the web client; home is the tabs 会话 and 我的, and a maintenance user gets the
 * maintenance console instead. It owns every part it creates and routes the activity's results,
 * permission answers, back and lifecycle to them.
 */
public final class NativeFullUIActivity extends Activity implements NativeMedia.Listener {
    /**
     * Request code for the notification permission, matched again in onRequestPermissionsResult.
     */
    static final int NOTIFY_PERMISSION = 7431;
    private NativeUi ui;
    private NativeApiClient api;
    private NativeUiState state;
    private ExecutorService disk;
    private NativeBusinessScreens business;
    private NativeMaintenance maintenance;
    private NativeMedia media;
    private NativeMediaCapture capture;
    /**
     * The conversation last opened, with the page token it opened under; it counts as on screen
     * only while state.current() still equals shownToken.
     */
    private JSONObject shown;
    private long shownToken;
    private NativeAppearance appearance;
    private NativeUpdater updater;
    private NativeMessageNotifications notifications;
    private boolean updateRequired;
    private String tab = "chats";
    private final Handler poller = new Handler(Looper.getMainLooper());
    /**
     * Maps a conversation id to the id of the last message the poll saw there; it is cleared on
     * each sign-in.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    /**
     * Poll generation: a loop whose run number differs stops without rescheduling, so bumping this
     * ends any loop, including one whose answer is still in flight.
     */
    private long polling;
    /**
     * True between onResume and onPause; an open conversation mutes its alerts only while this is
     * true.
     */
    private boolean resumed;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new NativeUi(this);
        api = new NativeApiClient(this, BuildConfig.WEB_ORIGIN);
        state = new NativeUiState();
        disk = Executors.newSingleThreadExecutor();
        business = new NativeBusinessScreens(this, api, ui, state, disk, this::home);
        maintenance = new NativeMaintenance(this, api, ui, state, this::home, this::logout);
        media = new NativeMedia(this, api, this);
        capture = new NativeMediaCapture(this, api, media);
        // The user id is read lazily, so appearance follows whichever account is signed in when it
        // asks.
        appearance = new NativeAppearance(this, ui, disk, () -> api.user() == null ? null : api.user().optString("id"));
        notifications = new NativeMessageNotifications(this);
        // A required update takes over the screen at once; later navigation checks updateRequired
        // again.
        updater = new NativeUpdater(this, required -> {
            updateRequired = required;
            if (required) updatePage();
        });
        start();
        updater.checkAutomatic();
    }

    /** Back from the web client's sign-in, or opened again from a notification. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A signed-in client keeps its page; only a signed-out one retries restore or goes back to
        // sign-in.
        if (!api.authenticated()) start();
    }

    private void start() {
        // Only the stored expiry is checked here; if the server refuses the cookie, the restore
        // fails and sign-in is shown.
        if (!api.hasRememberedSession()) {
            signInPage();
            return;
        }
        long token = state.begin();
        ui.page("安期颐", null);
        ui.tabs.setVisibility(View.GONE);
        ui.status("正在恢复登录…");
        api.restoreSession().whenComplete((user, error) -> {
            // Dropped if another page has begun since, for example when the user navigated while
            // restore was running.
            if (token != state.current()) return;
            if (error == null) signedIn();
            else signInPage();
        });
    }

    private void signInPage() {
        // Sign-in never hides a required update.
        if (updateRequired) {
            updatePage();
            return;
        }
        state.begin();
        ui.page("登录", null);
        ui.tabs.setVisibility(View.GONE);
        LinearLayout root = ui.scroll();
        ui.row(root, "通过网页登录", "在网页版登录后回到这里", () -> startActivity(
                new Intent(this, NativeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
    }

    private void signedIn() {
        appearance.accountChanged();
        lastSeen.clear();
        // Pre-incrementing starts a new generation, so any older loop stops at its next answer;
        // first=true makes this answer only record.
        poll(++polling, true);
        enrollNotifications();
        home();
    }

    /** Call alerts, as the web client's enrollment: a fresh notify token whenever signed in. */
    private void enrollNotifications() {
        if (!api.authenticated()) return;
        api.post("/api/calls/notifications/register", new JSONObject()).whenComplete((ignored, error) -> {
            if (!isDestroyed() && error == null) NativeCallNotificationService.enroll(this, api);
        });
    }

    /**
     * New-message alerts: the conversation list every 5 s while signed in. A conversation whose
     * last message is newer than the one seen before alerts unless it is on screen or the user's
     * own; the first answer only records.
     */
    private void poll(long run, boolean first) {
        api.get("/api/conversations", api.epoch()).whenComplete((result, error) -> {
            if (run != polling || isDestroyed()) return;
            String me = api.user() == null ? "" : api.user().optString("id");
            JSONArray items = NativeUi.array(result, "items");
            for (int index = 0; index < items.length(); index++) {
                String id = items.optJSONObject(index).optString("id");
                JSONObject last = items.optJSONObject(index).optJSONObject("lastMessage");
                if (last == null) continue;
                Long before = lastSeen.put(id, last.optLong("id"));
                // Example: lastSeen holds c1→40 and the list now shows message 42 from someone
                // else, so c1 alerts. Seeing 40 again, or a message of one's own, does not alert.
                // A conversation new to lastSeen alerts too. A conversation whose page is current
                // in a resumed activity stays muted.
                if (!first && (before == null || before < last.optLong("id")) && !me.equals(last.optString("senderId"))
                        && !(resumed && shown != null && shown.optString("id").equals(id) && state.current() == shownToken)) {
                    notifications.show(id);
                }
            }
            // The record-only mode lasts until an answer succeeds, so a failed first poll cannot
            // turn every existing conversation into an alert. The loop reschedules every 5 s until
            // its generation changes.
            poller.postDelayed(() -> poll(run, first && error != null), 5_000);
        });
    }

    private boolean maintenanceUser() {
        return api.user() != null && api.user().optBoolean("maintenance");
    }

    /** Home: the current tab, or the console for a maintenance user; a required update comes first. */
    private void home() {
        // Business screens are left before any page is drawn.
        business.leave();
        // Order: a required update, then sign-in, then the console for a maintenance user, then
        // the remembered tab.
        if (updateRequired) {
            updatePage();
            return;
        }
        if (!api.authenticated()) {
            signInPage();
            return;
        }
        if (maintenanceUser()) {
            maintenance.show();
            return;
        }
        if (tab.equals("mine")) mine();
        else chats();
    }

    private void tabs(String selected) {
        tab = selected;
        ui.tabs.removeAllViews();
        ui.tabs.setVisibility(View.VISIBLE);
        // Each button sets tab and redraws through home, so the update, sign-in and maintenance
        // checks apply on every switch.
        for (String[] item : new String[][] {{"chats", "会话"}, {"mine", "我的"}}) {
            android.widget.Button button = ui.button(item[1], () -> {
                tab = item[0];
                home();
            });
            if (item[0].equals(selected)) ui.primary(button);
            ui.tabs.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void chats() {
        // A new page token, so load drops answers meant for the previous page.
        long token = state.begin();
        long epoch = api.epoch();
        ui.page("会话", null);
        tabs("chats");
        LinearLayout root = ui.scroll();
        load("/api/conversations", token, epoch, result -> {
            JSONArray items = NativeUi.array(result, "items");
            if (items.length() == 0) ui.row(root, "暂无会话", "", null);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                JSONObject last = item.optJSONObject("lastMessage");
                ui.row(root, item.optString("title"), last == null ? "" : last.optString("senderName") + "：" + last.optString("body"),
                        () -> conversation(item));
            }
        });
    }

    /** One conversation: its recent messages and the actions bound to it. */
    private void conversation(JSONObject item) {
        long token = state.begin();
        // Recorded so poll mutes this conversation and onSent can redraw it while this page stays
        // current.
        shown = item;
        shownToken = token;
        long epoch = api.epoch();
        String id = item.optString("id");
        ui.page(item.optString("title"), this::home);
        ui.tabs.setVisibility(View.GONE);
        LinearLayout root = ui.scroll();
        root.addView(ui.button("发送文件", () -> media.chooseFile(id, false)));
        root.addView(ui.button("发送图片", () -> media.chooseFile(id, true)));
        root.addView(ui.button("拍照", () -> capture.start(id)));
        root.addView(ui.button("录制语音", () -> media.startRecording(id)));
        root.addView(ui.button("附件续传与核对", media::showPending));
        // When the business flow finishes, the done callback redraws this conversation.
        root.addView(ui.button("发红包", () -> business.cash(NativeUi.json("conversationId", id), () -> conversation(item))));
        if ("group".equals(item.optString("type"))) root.addView(ui.button("群公告与成员", () -> business.group(item)));
        load("/api/conversations/" + NativeMainActivity.enc(id) + "/messages", token, epoch, result -> {
            JSONArray messages = NativeUi.array(result, "items");
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.optJSONObject(index);
                ui.row(root, message.optString("senderName"), message.optString("body"), () -> messageActions(item, message));
            }
        });
    }

    /** A page's read: the answer is dropped once the page or the session has moved on. */
    private void load(String path, long token, long epoch, Consumer<JSONObject> done) {
        api.get(path, epoch).whenComplete((result, error) -> {
            // Both the page token and the session epoch must still hold, so a load that finishes
            // after sign-out or navigation draws nothing.
            if (!state.accepts(token, epoch, api.epoch())) return;
            if (error != null) ui.status(NativeMainActivity.cause(error).getMessage());
            else done.accept(result);
        });
    }

    private void messageActions(JSONObject item, JSONObject message) {
        String packet = message.optString("packetId");
        // The second label exists only when the message carries a packetId, so which==1 always
        // means open the packet.
        String[] labels = packet.isEmpty() ? new String[] {"转发"} : new String[] {"转发", "打开红包"};
        NativeDialogs.builder(this, api).setItems(labels, (dialog, which) -> {
            if (which == 1) business.packet(packet, () -> conversation(item));
            else forward(item, message);
        }).show();
    }

    /** Forward: the target is picked from the user's other conversations. */
    private void forward(JSONObject item, JSONObject message) {
        long token = state.current();
        long epoch = api.epoch();
        api.get("/api/conversations", epoch).whenComplete((result, error) -> {
            // Failures are silent here; the picker simply does not appear.
            if (!state.accepts(token, epoch, api.epoch()) || error != null) return;
            JSONArray items = NativeUi.array(result, "items");
            // ids and titles share indices, so the index of the chosen title picks the target id.
            String[] ids = new String[items.length()];
            String[] titles = new String[items.length()];
            for (int index = 0; index < ids.length; index++) {
                ids[index] = items.optJSONObject(index).optString("id");
                titles[index] = items.optJSONObject(index).optString("title");
            }
            NativeDialogs.builder(this, api).setTitle("转发到").setItems(titles, (dialog, which) ->
                    business.forward(item.optString("id"), message.optLong("id"), ids[which], () -> conversation(item))).show();
        });
    }

    /** 我的: one row for each job the app offers. */
    private void mine() {
        state.begin();
        ui.page("我的", null);
        tabs("mine");
        LinearLayout root = ui.scroll();
        // home calls this only after authenticated() holds, so user is set.
        JSONObject user = api.user();
        ui.row(root, user.optString("displayName"), "@" + user.optString("username"), null);
        for (String[] section : new String[][] {{"profile", "个人资料"}, {"notices", "公告与联系"}, {"wallet", "钱包与红包"},
                {"invites", "邀请与团队"}, {"activities", "活动与问答"}, {"checkin", "每日签到"}, {"identity", "资料申请"},
                {"collections", "收款资料"}, {"withdrawals", "提现"}, {"security", "账号安全"},
                {NativeCustomerBusiness.SECTION, "我的红包"}}) {
            ui.row(root, section[1], "", () -> business.open(section[0]));
        }
        ui.row(root, "待确认业务操作", "核对未确认的提交", business::pending);
        ui.row(root, "附件续传与核对", "未完成的附件与语音草稿", media::showPending);
        ui.row(root, "界面背景", "此账号在本机的背景", appearance::open);
        String alerts = notifications.permission();
        // When granted, the row has no action; when denied, it leads to settings; otherwise it
        // asks.
        ui.row(root, "新消息提醒", alerts.equals("granted") ? "已开启" : alerts.equals("denied") ? "已关闭，前往系统设置开启" : "点此开启",
                alerts.equals("granted") ? null : this::messageAlerts);
        ui.row(root, "检查更新", "当前版本 " + BuildConfig.VERSION_NAME, updater::check);
        ui.row(root, "官方下载页", "在浏览器打开", () -> NativeExternalDownload.open(this));
        ui.row(root, "退出登录", "", this::logout);
    }

    /** Asks for the alert permission once; after that only the system settings can turn it on. */
    private void messageAlerts() {
        if (notifications.permission().equals("denied")) {
            notifications.settings();
            return;
        }
        // The asked flag is stored before the system prompt is shown.
        getSharedPreferences("full-ui-v1", MODE_PRIVATE).edit().putBoolean("messagePermissionAsked", true).apply();
        requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_PERMISSION);
    }

    /** A required update: the update is all this page offers. */
    private void updatePage() {
        // A new token, so loads started by earlier pages cannot draw over this page.
        state.begin();
        ui.page("需要更新", null);
        ui.tabs.setVisibility(View.GONE);
        LinearLayout root = ui.scroll();
        ui.row(root, "此版本需要更新", "更新后继续使用，应用数据会保留", null);
        root.addView(ui.button("检查并下载更新", updater::check));
        root.addView(ui.button("官方下载页", () -> NativeExternalDownload.open(this)));
    }

    /** Sign-out: the session is forgotten here, on the server and in the web client. */
    private void logout() {
        media.cancelActive();
        // Bumping the generation and clearing the handler stop the poll, both a scheduled tick and
        // an answer still in flight.
        polling++;
        poller.removeCallbacksAndMessages(null);
        // clearSession bumps the epoch, so page loads still in flight are dropped; local alerts
        // and the web client's cookies are then removed too.
        api.clearSession();
        NativeCallNotificationService.clear(this);
        notifications.clear();
        CookieManager.getInstance().removeAllCookies(null);
        appearance.accountChanged();
        // The next account starts on 会话.
        tab = "chats";
        signInPage();
    }

    /** A sent attachment shows in its conversation when that page is the one on screen. */
    @Override public void onSent(String conversationId) {
        JSONObject item = shown;
        // Redraws only if that same conversation page is still current; otherwise it shows a short
        // status.
        if (item != null && item.optString("id").equals(conversationId) && state.current() == shownToken) conversation(item);
        else ui.status("已发送");
    }

    @Override public void onError(String message) {
        ui.status(message);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The updater sees every result; the other handlers are tried in order, and the first that
        // returns true claims it, with business last.
        updater.result(request);
        if (!capture.onActivityResult(request, result) && !media.onActivityResult(request, result, data)
                && !appearance.onActivityResult(request, result, data)) {
            business.onActivityResult(request, result, data);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        media.onRequestPermissionsResult(request, permissions, grants);
        // Redrawing home refreshes the alert row on 我的 with the new permission state.
        if (request == NOTIFY_PERMISSION) home();
    }

    @Override public void onBackPressed() {
        if (!ui.back()) super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        NativeCallNotificationService.visible(true);
        notifications.clear();
        // Enrolls again on each return to the foreground; when signed out, the call returns at
        // once.
        enrollNotifications();
    }

    @Override protected void onPause() {
        resumed = false;
        NativeCallNotificationService.visible(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The poll stops first, so no poll callback touches parts that are being closed.
        polling++;
        poller.removeCallbacksAndMessages(null);
        updater.close();
        media.close();
        appearance.close();
        business.close();
        disk.shutdown();
        // Queued disk work gets up to one second to finish before closeStorage runs; an interrupt
        // is re-asserted, not swallowed.
        try {
            disk.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        business.closeStorage();
        // The API client closes last; calls made after this fail with an IOException instead of
        // running.
        api.close();
        super.onDestroy();
    }
}
