package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;

/** Every dialog of the native client is built here, on the activity that shows it. */
final class NativeDialogs {
    private NativeDialogs() {}

    static AlertDialog.Builder builder(Activity activity, NativeApiClient api) {
        return new AlertDialog.Builder(activity);
    }
}
