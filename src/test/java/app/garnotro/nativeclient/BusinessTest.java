/*
 * Exercises the business sections of the full UI against the service stub, each test starting
 * signed in as u1001 on the 我的 page. section() taps a row and waits for a text that section shows;
 * pending() reads the app's own operation journal for u1001, so tests can see which operations
 * stay unconfirmed. Fault tests install a ServiceStub.Failure for /api/product, then settle
 * entries from the 待确认业务操作 page; setWindow changes a conversation's minute window so chat notices
 * fail or go through. Stub state is read and changed under the stub's monitor.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.garnotro.stub.ServiceStub;

/** Business sections and journalled operations through the full UI. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    private ServiceStub stub;
    private ActivityController<NativeFullUIActivity> full;

    @Before public void signIn() throws Exception {
        stub = ServiceStub.start();
        full = Flow.home("lin", "lin-pass-2026", "u1001");
        // Every test begins on the 我的 page, where the section rows are.
        Flow.tap(full.get(), "我的");
    }

    private void section(String row, String shown) {
        Flow.tap(full.get(), row);
        // Waiting on a text the section shows makes sure its data has loaded before the test goes
        // on.
        Flow.until(() -> Flow.shows(full.get(), shown));
    }

    /** The app's own journal, read through its own connection. */
    private JSONArray pending() throws Exception {
        // Reached through the activity's business object, so the entries read are the ones the UI
        // itself writes.
        NativeOperationJournal journal = StartTest.field(StartTest.field(full.get(), "business"), "journal");
        return journal.pending("u1001");
    }

    private void setWindow(String conversation, int start, int end) throws Exception {
        synchronized (stub) {
            // Tests pass 0,0 to make the chat notice fail and 0,1440, the minutes in a day, to let
            // it through.
            stub.chat.conversations.get(conversation).put("startMinute", start).put("endMinute", end);
        }
    }

    @Test public void profileNoticesAndOrganisationReview() throws Exception {
        section("个人资料", "晓峰科技");
        Flow.tap(full.get(), "资料申请");
        Flow.until(() -> Flow.shows(full.get(), "提交组织资料审核"));
        EditText name = (EditText) Flow.find(full.get(), "姓名或展示名称");
        name.setText("林晓明");
        Flow.tap(full.get(), "提交组织资料审核");
        Flow.until(() -> Flow.shows(full.get(), "林晓明"));
        // Back returns to the 我的 page so the next section row can be tapped.
        full.get().onBackPressed();
        section("公告与联系", "系统维护通知");
        // The notice text and the contact line are shown as one newline-joined text.
        assertTrue(Flow.shows(full.get(), "欢迎使用\n客服 400-000-0000"));
    }

    @Test public void walletUnlocksWithThePasswordAndPagesTheLedger() throws Exception {
        section("钱包与红包", "可用 1200 · 冻结 0 · 红包托管 0");
        // The ledger stays locked until the current password is checked again.
        Flow.until(() -> Flow.shows(full.get(), "请先复核当前密码"));
        Flow.tap(full.get(), "使用当前密码解锁");
        AlertDialog dialog = Flow.dialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("lin-pass-2026");
        // The positive button submits the password typed into the dialog's field.
        Flow.press(AlertDialog.BUTTON_POSITIVE);
        Flow.tap(full.get(), "更早记录");
        // The button is gone once the oldest page has loaded, and an entry from that page is
        // shown.
        Flow.until(() -> !Flow.shows(full.get(), "更早记录") && Flow.shows(full.get(), "10 · 2026-11-1"));
    }

    @Test public void invitesCopyRevokeAndTheTeamTree() throws Exception {
        section("邀请与团队", "创建邀请");
        Flow.tap(full.get(), "创建邀请");
        Flow.tap(full.get(), "复制邀请链接");
        String link = ((ClipboardManager) full.get().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // The copied link must end in an invite code of exactly 10 URL-safe characters.
        assertTrue(link, link.matches("https://app\\.service\\.example/versions/wechat/index\\.html\\?invite=[A-Za-z0-9_-]{10}"));
        assertTrue(Flow.shows(full.get(), "剩余名额 20"));
        // Revoking changes the invite's state to 已停用.
        Flow.tap(full.get(), "停用邀请");
        Flow.until(() -> Flow.shows(full.get(), "已停用"));
        Flow.tap(full.get(), "周航");
        // Tapping a member opens their part of the team tree, with a way back to the user's own
        // team.
        Flow.until(() -> Flow.shows(full.get(), "吴桐") && Flow.shows(full.get(), "返回我的团队"));
    }

    @Test public void activitiesQuizSurveyClaimAndPaging() throws Exception {
        section("活动与问答", "知识问答");
        Flow.tap(full.get(), "选择答案");
        // Flow.pick(1) chooses the second answer in the list.
        Flow.pick(1);
        Flow.until(() -> Flow.shows(full.get(), "已获奖，待领取"));
        Flow.tap(full.get(), "领取奖励");
        Flow.until(() -> Flow.shows(full.get(), "奖励已领取"));
        synchronized (stub) {
            // The claim shows up in the stub as 1230 available points.
            assertEquals(1230, stub.users.get("u1001").getJSONObject("points").getLong("available"));
        }
        ((EditText) Flow.find(full.get(), "填写问卷")).setText("多办活动");
        Flow.tap(full.get(), "提交问卷");
        // The submit button goes away once the survey is sent.
        Flow.until(() -> !Flow.shows(full.get(), "提交问卷"));
        Flow.tap(full.get(), "下一页活动");
        Flow.until(() -> Flow.shows(full.get(), "新年礼品"));
        Flow.tap(full.get(), "参与活动");
        Flow.until(() -> Flow.shows(full.get(), "已获奖，待领取"));
        Flow.tap(full.get(), "参与活动");
        // Both are won; only the plain one offers a claim, never the gift.
        Flow.until(() -> Flow.texts(full.get().getWindow().getDecorView()).stream().filter("已获奖，待领取"::equals).count() == 2);
        assertEquals(1, Flow.texts(full.get().getWindow().getDecorView()).stream().filter("领取奖励"::equals).count());
    }

    @Test public void checkinSignsOnceAndMovesMonths() throws Exception {
        section("每日签到", "立即签到");
        Flow.tap(full.get(), "立即签到");
        Flow.until(() -> Flow.shows(full.get(), "今日已签到"));
        // The month string, as yyyy-MM, and today's day both use Asia/Shanghai dates.
        String month = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).toString().substring(0, 7);
        int today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).getDayOfMonth();
        assertTrue(Flow.shows(full.get(), today + " ✓"));
        Flow.tap(full.get(), "上个月");
        // After going back a month, neither this month's label nor today's mark is shown.
        Flow.until(() -> !Flow.shows(full.get(), month) && !Flow.shows(full.get(), today + " ✓"));
    }

    @Test public void withdrawalCancelCollectionsAndSecurity() throws Exception {
        section("提现", "取消待审申请");
        Flow.tap(full.get(), "取消待审申请");
        // Cancelling leaves the request listed with its cancelled state and reason.
        Flow.until(() -> Flow.shows(full.get(), "cancelled · 本人取消"));
        full.get().onBackPressed();
        section("收款资料", "bank · 6222 **** 1234");
        full.get().onBackPressed();
        // Signing in through the web client adds another session, so 账号安全 has something under
        // 其他登录.
        Flow.webSignIn("lin", "lin-pass-2026");
        section("账号安全", "其他登录");
        Flow.tap(full.get(), "撤销登录");
        // Revoking leaves only the current session listed.
        Flow.until(() -> Flow.shows(full.get(), "当前登录") && !Flow.shows(full.get(), "其他登录"));
        ((EditText) Flow.find(full.get(), "当前密码")).setText("lin-pass-2026");
        ((EditText) Flow.find(full.get(), "新密码")).setText("lin-new-pass");
        Flow.tap(full.get(), "修改密码");
        Flow.until(() -> Flow.shows(full.get(), "密码已修改，钱包解锁状态已失效"));
        synchronized (stub) {
            // The new password reaches the stub's user record.
            assertEquals("lin-new-pass", stub.users.get("u1001").getString("password"));
        }
    }

    @Test public void groupPageShowsTheNoticeAndMembers() throws Exception {
        Flow.tap(full.get(), "会话");
        Flow.tap(full.get(), "产品交流群");
        Flow.tap(full.get(), "群公告与成员");
        // The group page shows the notice and lists the owner as online.
        Flow.until(() -> Flow.shows(full.get(), "工作日九点前请勿发言") && Flow.shows(full.get(), "owner · 当前在线"));
    }

    @Test public void retryableFailuresKeepTheEntryAndDefiniteRefusalsSettle() throws Exception {
        section("邀请与团队", "创建邀请");
        // Each of these six failures counts as unconfirmed, so each must leave exactly one journal
        // entry.
        for (ServiceStub.Failure fault : new ServiceStub.Failure[] {new ServiceStub.Failure(401, "AUTH", "登录待确认"),
                new ServiceStub.Failure(403, "DENIED", "暂不允许"), new ServiceStub.Failure(408, "SLOW", "请求超时"),
                new ServiceStub.Failure(429, "RATE", "请稍后再试"), new ServiceStub.Failure(409, "IDEMPOTENCY_CONFLICT", "编号冲突"),
                new ServiceStub.Failure(503, "DOWN", "暂不可用")}) {
            // Faults are keyed by API path; every invite operation here goes to /api/product.
            stub.business.faults.put("/api/product", fault);
            Flow.tap(full.get(), "创建邀请");
            Flow.until(() -> Flow.shows(full.get(), fault.getMessage()));
            // One entry, because each pass settles its entry before the next fault is set.
            assertEquals(fault.getMessage(), 1, pending().length());
            // A second operation waits while this one is unconfirmed.
            Flow.tap(full.get(), "创建邀请");
            // A new operation is refused while an entry is unconfirmed.
            Flow.until(() -> Flow.shows(full.get(), "请先核对待确认业务操作，再提交新操作"));
            full.get().onBackPressed();
            section("待确认业务操作", "点按核对原提交结果");
            // Checking against the original submission settles the entry.
            Flow.tap(full.get(), "点按核对原提交结果");
            Flow.until(() -> Flow.shows(full.get(), "创建邀请"));
            // Confirmed from the page, the entry leaves the journal.
            assertEquals(0, pending().length());
        }
        stub.business.faults.put("/api/product", new ServiceStub.Failure(400, "BAD", "参数无效"));
        Flow.tap(full.get(), "创建邀请");
        Flow.until(() -> Flow.shows(full.get(), "参数无效"));
        // A 400 refusal is final, so nothing is kept for confirming.
        assertEquals(0, pending().length());
        // Each of the six confirmed passes left one invite to revoke; the refused one made none.
        assertEquals(6, Flow.texts(full.get().getWindow().getDecorView()).stream().filter("停用邀请"::equals).count());
    }

    @Test public void cashPacketRetriesOnlyItsNoticeThenIsClaimed() throws Exception {
        // An empty window makes the red packet's chat notice fail after the money has been taken.
        setWindow("2001", 0, 0);
        Flow.tap(full.get(), "会话");
        Flow.tap(full.get(), "产品交流群");
        Flow.tap(full.get(), "发红包");
        android.widget.LinearLayout form = (android.widget.LinearLayout) org.robolectric.Shadows.shadowOf(Flow.dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("1.00");
        ((EditText) form.getChildAt(1)).setText("2");
        Flow.press(AlertDialog.BUTTON_POSITIVE);
        Flow.until(() -> Flow.shows(full.get(), "红包资金已提交，聊天通知待确认；原记录已保留，只核对通知，不重复扣款"));
        // The kept entry carries the packet id, so checking it only posts the notice again.
        assertTrue(pending().getJSONObject(0).has("cashPacketId"));
        setWindow("2001", 0, 1440);
        full.get().onBackPressed();
        Flow.tap(full.get(), "我的");
        section("待确认业务操作", "红包资金已提交，仅核对聊天通知");
        Flow.tap(full.get(), "红包资金已提交，仅核对聊天通知");
        Flow.until(this::pendingEmpty);
        // 50,000 less 1.00 yuan, kept in hundredths as 100, leaves 49,900, taken once despite the
        // retry.
        assertEquals(49_900, cash());
        full.get().onBackPressed();
        Flow.tap(full.get(), "会话");
        Flow.tap(full.get(), "产品交流群");
        Flow.tap(full.get(), "[红包] 恭喜发财");
        Flow.pick(1);
        Flow.until(() -> "林晓的红包".contentEquals(org.robolectric.Shadows.shadowOf(Flow.dialog()).getTitle()));
        Flow.press(AlertDialog.BUTTON_POSITIVE);
        // Claiming one share brings the balance to 49,950.
        Flow.until(() -> cash() == 49_950);
        full.get().onBackPressed();
        Flow.tap(full.get(), "我的");
        // The packet shows one of its two shares left.
        section("我的红包", "1.00 元 · 剩余 1/2");
    }

    @Test public void forwardStaysPendingUntilStopped() throws Exception {
        setWindow("2001", 0, 0);
        Flow.tap(full.get(), "会话");
        Flow.tap(full.get(), "周航");
        Flow.tap(full.get(), "明天见");
        // The first pick chooses forwarding, the second the target conversation.
        Flow.pick(0);
        Flow.pick(1);
        Flow.until(() -> Flow.shows(full.get(), "转发结果尚待核对，请保留原操作，不换编号重发"));
        assertEquals(1, pending().length());
        full.get().onBackPressed();
        Flow.tap(full.get(), "我的");
        section("待确认业务操作", "待确认转发");
        // The server stops it, but the journal cannot drop the entry: it stays, and the page takes the next tap.
        android.database.sqlite.SQLiteDatabase database = StartTest.field(StartTest.field(StartTest.field(full.get(), "business"), "journal"), "database");
        // The trigger makes every delete from operations fail, so the journal cannot drop the
        // settled entry.
        database.execSQL("CREATE TRIGGER kept BEFORE DELETE ON operations BEGIN SELECT RAISE(FAIL, 'disk'); END");
        Flow.tap(full.get(), "待确认转发");
        Flow.pick(1);
        Flow.until(() -> Flow.shows(full.get(), "转发已停止，本机原记录暂无法更新，请稍后再次核对"));
        // The entry stays after the server has stopped the forward, and the page answers the next
        // tap.
        assertEquals(1, pending().length());
        database.execSQL("DROP TRIGGER kept");
        Flow.tap(full.get(), "待确认转发");
        Flow.pick(1);
        // With the trigger gone, the same check deletes the entry.
        Flow.until(() -> Flow.shows(full.get(), "暂无待确认操作"));
        synchronized (stub) {
            // The stub holds a single forward, now stopped.
            assertEquals("stopped", stub.business.forwards.values().iterator().next().getString("state"));
        }
    }

    private long cash() {
        synchronized (stub) {
            // Cash amounts are in hundredths of a yuan.
            return stub.users.get("u1001").optJSONObject("cash").optLong("available");
        }
    }

    private boolean pendingEmpty() {
        try {
            return pending().length() == 0;
        } catch (Exception error) {
            // The checked exception is wrapped so the method can be passed to Flow.until.
            throw new AssertionError(error);
        }
    }
}
