/*
 * Shows and writes cash red packets through one plugin endpoint, CASH. open lists the user's
 * packets, openCash composes a packet for a conversation, and openPacket reads one packet and may
 * offer a claim. Each read passes the page token and session epoch taken when it started, and its
 * answer is dropped if state.accepts no longer takes them or close has run. Writes never call the
 * API directly: they hand the path and a JSON body whose action is create or claim to the submit
 * callback. The dialog on screen is kept so leave and close can dismiss it.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer module of the wechat flavour: cash red packets. It draws its own section (the
 * user's cash packets), composes a packet for a conversation and opens a packet to claim it.
 * Every write goes through the business screens' journalled submit.
 */
final class NativeCustomerBusiness {
    /**
     * The key that handles matches; the launcher's 我的 page lists this section under it.
     */
    static final String SECTION = "cashPackets";
    private static final String CASH = "/api/plugins/wallet-redpacket/cash";
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeUi ui;
    private final NativeUiState state;
    private final ExecutorService disk;
    private final Runnable back;
    /**
     * Receives the endpoint and body of every write; this class never posts a write itself.
     */
    private final BiConsumer<String, JSONObject> submit;
    /**
     * Reopens a section through the owner; the refresh button uses it to draw this page again.
     */
    private final Consumer<String> open;
    private AlertDialog dialog;
    /**
     * Set by close; callbacks check it because answers can arrive after the module was closed.
     */
    private boolean closed;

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

    boolean handles(String section) {
        return SECTION.equals(section);
    }

    /** The user's cash packets: how many are left and whether the chat notice went out. */
    void open(String section) {
        if (closed) return;
        // The token and epoch are read before the request, so an answer that arrives after the
        // user changed page or the session changed is ignored.
        long token = state.current();
        long epoch = api.epoch();
        ui.page("我的红包", back);
        ui.content.addView(ui.button("刷新", () -> open.accept(section)));
        LinearLayout page = ui.scroll();
        api.get(CASH, epoch).whenComplete((result, error) -> {
            if (closed || !state.accepts(token, epoch, api.epoch())) return;
            if (error != null) {
                ui.status(NativeMainActivity.cause(error).getMessage());
                return;
            }
            JSONArray items = NativeUi.array(result, "items");
            if (items.length() == 0) ui.row(page, "暂无红包", "在聊天中发出的红包会列在这里", null);
            for (int index = 0; index < items.length(); index++) {
                JSONObject packet = items.optJSONObject(index);
                // Each row shows the amount through money, so 500 cents reads 5.00 元, then
                // remaining/count, and a pending mark unless notice is exactly "sent".
                ui.row(page, packet.optString("greeting"), NativeBusinessPolicy.money(packet.optLong("amount")) + " · 剩余 "
                        + packet.optInt("remaining") + "/" + packet.optInt("count")
                        + ("sent".equals(packet.optString("notice")) ? "" : " · 聊天通知待发送"), null);
            }
        });
    }

    /** The composer for the conversation the message names; the amount is entered in yuan. */
    void openCash(JSONObject message, Runnable done) {
        if (closed) return;
        String conversation = message.optString("conversationId");
        LinearLayout form = ui.column();
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), 0);
        EditText amount = ui.input(form, "总金额（元）", false, 10);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText count = ui.input(form, "个数", false, 3);
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText greeting = ui.input(form, "恭喜发财", false, 40);
        dialog = NativeDialogs.builder(activity, api).setTitle("发红包").setView(form)
                .setPositiveButton("塞钱进红包", (ignored, which) -> {
                    long cents;
                    int parts;
                    try {
                        // Converts yuan to cents exactly: "12.34" gives 1234. "1.234" gives 123.4,
                        // which longValueExact refuses with an ArithmeticException. A blank or
                        // non-numeric field throws NumberFormatException. Both are caught below.
                        cents = new BigDecimal(amount.getText().toString().trim()).movePointRight(2).longValueExact();
                        parts = Integer.parseInt(count.getText().toString().trim());
                    } catch (RuntimeException invalid) {
                        ui.status("请填写金额和个数");
                        return;
                    }
                    String text = greeting.getText().toString().trim();
                    // A blank greeting falls back to 恭喜发财.
                    submit.accept(CASH, NativeUi.json("action", "create", "conversationId", conversation, "amount", cents,
                            "count", parts, "greeting", text.isEmpty() ? "恭喜发财" : text));
                })
                .setNegativeButton("取消", null).show();
    }

    /** Reads the packet, then offers the claim when there is one left for this user. */
    void openPacket(String id, Runnable done) {
        if (closed) return;
        long token = state.current();
        long epoch = api.epoch();
        api.get(CASH + "/" + NativeMainActivity.enc(id), epoch).whenComplete((result, error) -> {
            if (closed || !state.accepts(token, epoch, api.epoch())) return;
            if (error != null) {
                ui.status(NativeMainActivity.cause(error).getMessage());
                return;
            }
            JSONObject packet = result.optJSONObject("packet");
            // claimedAmount defaults to -1 when absent, so any value of 0 or more, 0 included,
            // means this user has already claimed.
            boolean claimed = packet.optLong("claimedAmount", -1) >= 0;
            AlertDialog.Builder builder = NativeDialogs.builder(activity, api).setTitle(packet.optString("senderName") + "的红包")
                    .setMessage(packet.optString("greeting") + "\n" + (claimed ? "已领取 " + NativeBusinessPolicy.money(packet.optLong("claimedAmount"))
                            : "剩余 " + packet.optInt("remaining") + "/" + packet.optInt("count")))
                    .setNegativeButton("关闭", null);
            // The claim button appears only when the packet is unclaimed and at least one share
            // remains; otherwise the dialog only informs.
            if (!claimed && packet.optInt("remaining") > 0) {
                builder.setPositiveButton("领取", (ignored, which) -> submit.accept(CASH, NativeUi.json("action", "claim", "id", id)));
            }
            dialog = builder.show();
        });
    }

    /** It starts no activity of its own, so no result is its. */
    boolean onActivityResult(int request, int result, Intent data) {
        return false;
    }

    void leave() {
        // Dismisses only a dialog that is still showing, and forgets it either way, so a later
        // leave does nothing.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    void close() {
        // The flag is set before dismissing, so callbacks that complete later return early.
        closed = true;
        leave();
    }
}
