/*
 * Signs in as the maintenance user u9001 before each test and drives the maintenance console with
 * Flow's taps and list-dialog picks. Tests shape the service's answers through the stub's user
 * record and its lock.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.garnotro.stub.ServiceStub;

/** The maintenance console of a maintenance user. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    private ServiceStub stub;
    private ActivityController<NativeFullUIActivity> full;

    @Before public void signIn() throws Exception {
        stub = ServiceStub.start();
        full = Flow.launch();
        Flow.signIn(full, "admin", "admin-pass-2026", "u9001");
        // "选择组织检查" marks the console's first page, so each test starts from there.
        Flow.until(() -> Flow.shows(full.get(), "选择组织检查"));
    }

    @Test public void consoleListsModulesAndOpensTheAdminSite() {
        for (String module : new String[] {"工作台", "组织", "用户", "群组", "实名状态", "钱包状态", "管理记录", "运行信息", "退出登录"}) {
            assertTrue(module, Flow.shows(full.get(), module));
        }
        Flow.tap(full.get(), "打开统一管理后台");
        Intent intent = shadowOf(full.get()).getNextStartedActivity();
        // Opening the admin site starts an activity whose intent carries the admin page's address.
        assertEquals("https://app.garnotro.example/admin/", intent.getDataString());
    }

    @Test public void organisationChoiceScopesTheModuleAndPages() {
        Flow.tap(full.get(), "用户");
        Flow.tap(full.get(), "请选择组织");
        Flow.tap(full.get(), "晓峰科技");
        // Takes the first entry of the list dialog shown after the organisation is tapped.
        Flow.pick(0);
        Flow.until(() -> Flow.shows(full.get(), "林晓") && Flow.shows(full.get(), "周航"));
        // The first page holds two users. The third appears only on the next page, which is the
        // last one, since its "下一页" button is gone.
        assertFalse(Flow.shows(full.get(), "吴桐"));
        Flow.tap(full.get(), "下一页");
        Flow.until(() -> Flow.shows(full.get(), "吴桐") && !Flow.shows(full.get(), "下一页"));
        full.get().onBackPressed();
        Flow.until(() -> Flow.shows(full.get(), "选择组织检查"));
    }

    @Test public void refusalShowsTheServersMessageAndRetries() throws Exception {
        synchronized (stub) {
            // With the maintenance flag off, the next console request is refused with the
            // service's own message.
            stub.users.get("u9001").put("maintenance", false);
        }
        Flow.tap(full.get(), "工作台");
        Flow.until(() -> Flow.shows(full.get(), "需要平台维护权限"));
        synchronized (stub) {
            stub.users.get("u9001").put("maintenance", true);
        }
        Flow.tap(full.get(), "重试");
        // Retry repeats the request, which succeeds now that the flag is restored.
        Flow.until(() -> Flow.shows(full.get(), "普通成员") && Flow.shows(full.get(), "3"));
    }

    @Test public void lateAnswerAfterSignOutIsDropped() {
        synchronized (stub) {
            // The service answers only once the user has signed out.
            Flow.tap(full.get(), "运行信息");
            full.get().onBackPressed();
            Flow.tap(full.get(), "退出登录");
        }
        // An empty session list shows that the sign-out reached the stub. The late run-info answer
        // then gets 100 ms of looper time to arrive.
        Flow.until(() -> stub.sessions.isEmpty());
        Flow.idleFor(100);
        assertTrue(Flow.shows(full.get(), "通过网页登录"));
        // "软件版本" staying absent on the signed-out screen shows the late answer was dropped.
        assertFalse(Flow.shows(full.get(), "软件版本"));
    }
}
