package app.garnotro.nativeclient;

import android.app.Activity;
import android.net.Uri;

/** Camera capture for a conversation, kept in the signed-in owner's durable storage. */
final class NativeMediaCapture {
    private NativeMediaCapture() {}

    static void releaseDurable(Activity activity, Uri uri, String owner) {
    }
}
