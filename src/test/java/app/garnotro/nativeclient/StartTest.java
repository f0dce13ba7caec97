/*
 * Drives the full UI activity under Robolectric against the local HTTPS service, which each test
 * first resets to its seed. The tests cover web-client sign-in for an ordinary and a maintenance
 * account, a refused password, restoring or refusing a remembered session on relaunch, and
 * sign-out. Native graphics mode lets the home screen be drawn to a real PNG.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.garnotro.stub.ServiceStub;

/** Start, sign-in through the web client, restore, sign-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private ServiceStub stub;

    @Before public void stub() throws Exception {
        stub = ServiceStub.start();
    }

    @Test public void ordinaryUserSignsInThroughTheWebClientAndReachesHome() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        Flow.signIn(full, "lin", "lin-pass-2026", "u1001");
        Flow.until(() -> Flow.shows(full.get(), "产品交流群"));
        assertTrue(Flow.shows(full.get(), "我的"));
        screenshot(full.get().getWindow().getDecorView(), new File(System.getProperty("screenshot", "target/home.png")));
        // A second start restores the remembered session without the web client.
        full.pause().stop().destroy();
        ActivityController<NativeFullUIActivity> again = Flow.launch();
        Flow.until(() -> Flow.shows(again.get(), "周航"));
    }

    @Test public void maintenanceUserGetsTheConsole() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        Flow.signIn(full, "admin", "admin-pass-2026", "u9001");
        Flow.until(() -> Flow.shows(full.get(), "平台维护"));
        // A maintenance account lands on the console, with no conversations tab.
        assertFalse(Flow.shows(full.get(), "会话"));
    }

    @Test public void wrongPasswordLeavesTheAppSignedOut() throws Exception {
        // The service itself answers 401 to the wrong password, so the app's failure below comes
        // from a real refusal.
        assertEquals(401, Flow.webSignIn("lin", "wrong"));
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        Flow.signIn(full, "lin", "wrong", "u1001");
        // A failed sign-in gives no event to wait for, so the test idles a fixed 500 ms. It then
        // checks that the app stayed on the web sign-in screen and stored no session.
        Flow.idleFor(500);
        assertTrue(Flow.shows(full.get(), "通过网页登录"));
        assertNull(new NativeSessionStore(full.get(), BuildConfig.WEB_ORIGIN).session());
    }

    @Test public void expiredRememberedSessionIsNotRestored() throws Exception {
        ActivityController<NativeFullUIActivity> first = Flow.launch();
        String cookie = "chat_session=" + ServiceStub.token();
        // The cookie has the 43-character form the service's cookie pattern accepts, but the
        // service never issued this token. The saved expiry is one millisecond in the past.
        new NativeSessionStore(first.get(), BuildConfig.WEB_ORIGIN).save(cookie, System.currentTimeMillis() - 1);
        first.pause().stop().destroy();
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        Flow.idleFor(200);
        assertTrue(Flow.shows(full.get(), "通过网页登录"));
    }

    @Test public void signOutForgetsTheSessionAndChangesTheEpoch() throws Exception {
        ActivityController<NativeFullUIActivity> full = Flow.launch();
        Flow.signIn(full, "lin", "lin-pass-2026", "u1001");
        Flow.tap(full.get(), "我的");
        // Reads the activity's private api field so the client's epoch and authentication can be
        // checked directly.
        NativeApiClient api = field(full.get(), "api");
        long epoch = api.epoch();
        Flow.tap(full.get(), "退出登录");
        // Waits until logout has removed the server-side session. It then checks that the client
        // changed its epoch, dropped authentication and forgot the stored cookie.
        Flow.until(() -> stub.sessions.isEmpty());
        assertNotEquals(epoch, api.epoch());
        assertFalse(api.authenticated());
        assertNull(new NativeSessionStore(full.get(), BuildConfig.WEB_ORIGIN).session());
        assertTrue(Flow.shows(full.get(), "通过网页登录"));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void screenshot(View view, File file) throws Exception {
        // Measures and lays out at a fixed 720×1280 so every run gives a picture of the same size,
        // then draws into a bitmap of that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
