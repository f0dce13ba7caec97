package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;

/**
 * The web client in a WebView at BuildConfig.WEB_ORIGIN. Its page signs in and talks to the app
 * through one bridge object over NativeLegacyState; once a session is adopted or restored, call
 * alerts are enrolled and the full UI comes back to the front. This activity stays beneath it,
 * so the earlier client's outbox keeps draining.
 */
public final class NativeMainActivity extends Activity {
    static final String BRIDGE = "NativeBridge";
    private NativeLegacyState legacy;
    private WebView web;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        legacy = new NativeLegacyState(this);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), BRIDGE);
        setContentView(web);
        load();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back again after the full UI signed out: this page's session is gone too.
        if (new NativeSessionStore(this, BuildConfig.WEB_ORIGIN).session() == null) legacy.logout();
        load();
    }

    /** The remembered cookie goes into the WebView before the page loads. */
    private void load() {
        legacy.readRememberedCookie(header -> {
            if (header != null) CookieManager.getInstance().setCookie(BuildConfig.WEB_ORIGIN, header);
            web.loadUrl(BuildConfig.WEB_ORIGIN + "/");
        });
    }

    private void signedIn() {
        legacy.enrollNotifications();
        startActivity(new Intent(this, NativeFullUIActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override protected void onResume() {
        super.onResume();
        NativeCallNotificationService.visible(true);
    }

    @Override protected void onPause() {
        NativeCallNotificationService.visible(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        legacy.close();
        web.destroy();
        super.onDestroy();
    }

    /** What the page's script calls; every call is carried out on the UI thread. */
    final class Bridge {
        @JavascriptInterface public void expect(String owner) {
            runOnUiThread(() -> legacy.expect(owner));
        }

        @JavascriptInterface public void adopt(String owner) {
            runOnUiThread(() -> legacy.adopt(CookieManager.getInstance().getCookie(BuildConfig.WEB_ORIGIN),
                    owner == null ? "" : owner, NativeMainActivity.this::signedIn));
        }

        @JavascriptInterface public void restore(String owner) {
            runOnUiThread(() -> legacy.restoreRemembered(owner == null ? "" : owner, NativeMainActivity.this::signedIn));
        }

        @JavascriptInterface public String draft(String owner, String conversationId) {
            return legacy.draft(owner, conversationId);
        }

        @JavascriptInterface public String pending() {
            return legacy.pendingDescription();
        }

        @JavascriptInterface public void retry() {
            runOnUiThread(legacy::retryPending);
        }

        @JavascriptInterface public void logout() {
            runOnUiThread(() -> {
                legacy.logout();
                NativeCallNotificationService.clear(NativeMainActivity.this);
            });
        }
    }

    /** A query or path value, UTF-8 and percent-encoded; a space is %20, never '+'. */
    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The failure inside the CompletionException that a future's callback receives. */
    static Throwable cause(Throwable error) {
        Throwable value = error;
        while (value instanceof CompletionException && value.getCause() != null) value = value.getCause();
        return value;
    }
}
