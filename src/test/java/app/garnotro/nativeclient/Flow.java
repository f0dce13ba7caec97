package app.garnotro.nativeclient;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the user and the web page against the app under Robolectric. */
final class Flow {
    private Flow() {}

    /** Runs the main looper until the condition holds; the app's answers arrive there. */
    private static android.app.Activity shown;

    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out" + (shown == null ? "" : " showing " + texts(shown.getWindow().getDecorView())));
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
        }
    }

    static boolean shows(android.app.Activity activity, String text) {
        shown = activity;
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Taps the visible view that shows the text, or its nearest clickable parent. */
    static void tap(android.app.Activity activity, String text) {
        until(() -> shows(activity, text));
        View view = find(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view showing the text, or an empty field with it as hint. */
    static View find(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (((TextView) view).getText().toString().equals(text)
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The web page's sign-in: the POST it makes, the cookie it leaves in the WebView's store. */
    static int webSignIn(String account, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.WEB_ORIGIN + "/api/auth/login").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
            output.write(NativeUi.json("account", account, "password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) CookieManager.getInstance().setCookie(BuildConfig.WEB_ORIGIN, cookie);
        connection.disconnect();
        return status;
    }

    /** The web client's page: its activity and the bridge object its script calls. */
    static NativeMainActivity.Bridge bridge(NativeMainActivity activity) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (NativeMainActivity.Bridge) shadowOf(web).getJavascriptInterface(NativeMainActivity.BRIDGE);
    }

    /**
     * Launches the full UI and signs in through the web client as a user would: the sign-in row,
     * the page's POST, then its script handing the session over. Returns the web client's
     * activity; the full UI is brought back to the front and shows its first page.
     */
    static ActivityController<NativeMainActivity> signIn(ActivityController<NativeFullUIActivity> full, String account,
                                                         String password, String owner) throws Exception {
        tap(full.get(), "通过网页登录");
        ActivityController<NativeMainActivity> web = Robolectric.buildActivity(NativeMainActivity.class,
                shadowOf(full.get()).getNextStartedActivity()).setup();
        webSignIn(account, password);
        NativeMainActivity.Bridge bridge = bridge(web.get());
        bridge.expect(owner);
        bridge.adopt(owner);
        Intent back = null;
        long deadline = System.currentTimeMillis() + 5_000;
        while (back == null && System.currentTimeMillis() < deadline) {
            idleFor(10);
            back = shadowOf(web.get()).getNextStartedActivity();
        }
        if (back != null) full.newIntent(back);
        return web;
    }

    /** Started and signed in as the user, at the home page. */
    static ActivityController<NativeFullUIActivity> home(String account, String password, String owner) throws Exception {
        ActivityController<NativeFullUIActivity> full = launch();
        signIn(full, account, password, owner);
        until(() -> shows(full.get(), "我的"));
        return full;
    }

    static android.app.AlertDialog dialog() {
        until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an item of the showing list dialog. */
    static void pick(int index) {
        until(() -> dialog().getListView() != null && dialog().getListView().getCount() > index);
        shadowOf(dialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int which) {
        assertTrue(dialog().getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<NativeFullUIActivity> launch() {
        return Robolectric.buildActivity(NativeFullUIActivity.class).setup();
    }
}
