package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

/** The customer module of the wechat flavour: cash red packets and their own section. */
final class NativeCustomerBusiness {
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeUi ui;
    private final NativeUiState state;
    private final ExecutorService disk;
    private final Runnable back;
    private final BiConsumer<String, JSONObject> submit;
    private final Consumer<String> open;

    NativeCustomerBusiness(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state, ExecutorService disk,
                           Runnable back, BiConsumer<String, JSONObject> submit, Consumer<String> open) {
        this.activity = activity;
        this.api = api;
        this.ui = ui;
        this.state = state;
        this.disk = disk;
        this.back = back;
        this.submit = submit;
        this.open = open;
    }

    boolean handles(String section) { return false; }

    void open(String section) {}

    void openCash(JSONObject message, Runnable done) {}

    void openPacket(String id, Runnable done) {}

    boolean onActivityResult(int request, int result, Intent data) { return false; }

    void leave() {}

    void close() {}
}
