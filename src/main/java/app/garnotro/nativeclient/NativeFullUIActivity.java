package app.garnotro.nativeclient;

import android.app.Activity;

/** The launcher: the native full UI. */
public final class NativeFullUIActivity extends Activity {
}
