package app.garnotro.nativeclient;

import android.app.Activity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;

/** The web client in a WebView, with the bridge over NativeLegacyState. */
public final class NativeMainActivity extends Activity {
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
