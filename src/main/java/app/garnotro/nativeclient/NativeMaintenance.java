/*
 * Builds the maintenance-identity screens: a start menu, an organisation picker and a paged result
 * view for each query module. choose and load both call /api/maintenance/query after taking a
 * token from state.begin and the current API epoch. current then drops a response if a newer page
 * has begun, the session changed, the user lost the maintenance flag or the activity is finishing.
 * Failed reads go through failure, which offers a retry of the same request.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMaintenance {
    private final Activity activity; private final NativeApiClient api; private final NativeUi ui;
    private final NativeUiState state; private final Runnable home, logout;

    NativeMaintenance(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state, Runnable home, Runnable logout) {
        this.activity = activity; this.api = api; this.ui = ui; this.state = state; this.home = home; this.logout = logout;
    }

    /**
     * state.begin invalidates responses still pending for earlier pages. Each module row loads
     * with no organisation and no cursor.
     */
    void show() { state.begin(); ui.page("平台维护", null); if (ui.tabs != null) ui.tabs.setVisibility(android.view.View.GONE); LinearLayout root = ui.scroll();
        ui.row(root, "admin · 平台维护身份", "未加入客户组织；按授权范围检查业务，业务修改使用统一管理后台。", null);
        for (String[] item : new String[][]{{"overview","工作台"},{"customers","组织"},{"users","用户"},{"groups","群组"},{"identity","实名状态"},{"wallet","钱包状态"},{"audit","管理记录"},{"maintenance","运行信息"}})
            ui.row(root, item[1], "查看已授权范围", () -> load(item[0], item[1], "", ""));
        ui.row(root, "选择组织检查", "先选择已授权组织，再查看组织业务", this::choose);
        ui.row(root, "打开统一管理后台", "使用同一个 admin 账号，由本人登录", () -> activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.garnotro.example/admin/"))));
        ui.row(root, "退出登录", "不影响后台登录", logout); }

    private boolean current(long token, long epoch) {
        return state.accepts(token, epoch, api.epoch()) && api.user() != null && api.user().optBoolean("maintenance") && !activity.isFinishing();
    }

    private void choose() {
        long token = state.begin(), epoch = api.epoch(); ui.page("选择检查组织", home);
        LinearLayout root = ui.scroll(); TextView note = ui.text("正在读取…", 14); root.addView(note);
        api.get("/api/maintenance/query?module=customers", epoch).whenComplete((result, error) -> {
            if (!current(token, epoch)) return; root.removeView(note); if (error != null) { failure(root, error, this::choose); return; }
            // The list comes from customers, falling back to scopeOptions, and at most 101 rows
            // are drawn.
            JSONArray items = result.optJSONArray("customers"); if (items == null) items = result.optJSONArray("scopeOptions");
            if (items == null || items.length() == 0) { ui.row(root, "暂无可检查组织", "没有读取到已授权组织", null); return; }
            for (int index = 0; index < Math.min(101, items.length()); index++) { JSONObject item = items.optJSONObject(index); if (item == null) continue;
                String id = item.optString("id"), title = item.optString("title", item.optString("name", "未命名组织"));
                // The dialog's label array and module array share one order, so picking the third
                // entry loads identity for that organisation id.
                ui.row(root, title, "选择查看的业务", () -> NativeDialogs.builder(activity, api).setTitle(title)
                        .setItems(new String[]{"用户","群组","实名状态","钱包状态","管理记录"}, (dialog, which) -> load(
                                new String[]{"users","groups","identity","wallet","audit"}[which],
                                new String[]{"用户","群组","实名状态","钱包状态","管理记录"}[which], id, "")).show()); }
        });
    }

    private void load(String module, String title, String customerId, String before) {
        long token = state.begin(), epoch = api.epoch(); ui.page(title, home); LinearLayout root = ui.scroll(); TextView note = ui.text("正在读取…", 14); root.addView(note);
        // The organisation and cursor are appended only when non-empty, so a plain module load
        // sends module= alone.
        String path = "/api/maintenance/query?module=" + module + (customerId.isEmpty() ? "" : "&spaceId=" + NativeMainActivity.enc(customerId))
                + (before.isEmpty() ? "" : "&before=" + NativeMainActivity.enc(before));
        api.get(path, epoch).whenComplete((result, error) -> {
            if (!current(token, epoch)) return; root.removeView(note); if (error != null) { failure(root, error, () -> load(module, title, customerId, before)); return; }
            // A chooseSpace reply means the module needs an organisation, so only a link to the
            // picker is shown.
            if (result.optBoolean("chooseSpace")) { ui.row(root, "请选择组织", "此功能需要已授权的组织范围", this::choose); return; }
            if (module.equals("overview")) { field(root,result,"members","普通成员"); JSONObject chat=result.optJSONObject("chatStats"); if(chat!=null){field(root,chat,"groups","群组");field(root,chat,"messages","近24小时消息");} }
            // processResidentBytes defaults to -1, so a missing value draws no row. A value of
            // 52_428_800 bytes shows as 50.0 MiB.
            if (module.equals("maintenance")) { field(root,result,"softwareVersion","软件版本"); field(root,result,"durability","数据持久化"); long memory=result.optLong("processResidentBytes",-1); if(memory>=0) ui.row(root,"进程内存",String.format(Locale.ROOT,"%.1f MiB",memory/1_048_576.0),null);
                ui.row(root,"资源提醒",result.optBoolean("resourceWarning")?"需要检查":"未报告异常",null); field(root,result,"rejectedWrites","拒绝写入次数"); }
            // Rows come from items, else customers, else scopeOptions, and at most 100 are drawn.
            JSONArray items = result.optJSONArray("items"); if (items == null) items = result.optJSONArray("customers"); if (items == null) items = result.optJSONArray("scopeOptions");
            if (items != null) { if(items.length()==0) ui.row(root,"暂无记录","当前授权范围没有记录",null); for (int index = 0; index < Math.min(100, items.length()); index++) { JSONObject item = items.optJSONObject(index); if (item == null) continue;
                    // The label falls back through displayName, display_name, title, name and
                    // username before a generic text.
                    String label = item.optString("displayName", item.optString("display_name", item.optString("title", item.optString("name", item.optString("username", "记录")))));
                    // Wallet rows use available, or balance when available is absent. enabled
                    // counts as on for true or 1.
                    String detail = module.equals("wallet") ? "可用 " + NativeBusinessPolicy.money(item.optLong("available", item.optLong("balance"))) + " · 冻结 " + NativeBusinessPolicy.money(item.optLong("frozen"))
                            : module.equals("audit") ? "管理操作 · " + NativeDates.format(item.optLong("created")) : item.has("enabled") ? (item.optBoolean("enabled") || item.optInt("enabled") == 1 ? "已启用" : "已停用") : item.has("created_at") ? NativeDates.format(item.optLong("created_at")) : "";
                    ui.row(root, label, detail, null); } }
            // The loading note was removed earlier, so zero children means nothing was drawn.
            if (root.getChildCount() == 0) ui.row(root, "已读取", "此页没有可显示的记录", null); String next = result.optString("nextBefore", "");
            // A missing cursor gives an empty string, and the literal text null is also treated as
            // the last page. Otherwise the next page passes the cursor as before.
            if (!next.isEmpty() && !next.equals("null")) root.addView(ui.button("下一页", () -> load(module, title, customerId, next)));
            root.addView(ui.button("刷新", () -> load(module, title, customerId, before)));
            root.addView(ui.button("选择组织", this::choose));
        });
    }

    /**
     * Only string, number and boolean values are shown, so nested objects, arrays and JSON null
     * are skipped. FULL is given a readable label.
     */
    private void field(LinearLayout root, JSONObject data, String key, String label) {
        Object value=data.opt(key); if(!(value instanceof String)&&!(value instanceof Number)&&!(value instanceof Boolean))return;
        ui.row(root,label,"FULL".equals(value)?"完整持久化":String.valueOf(value),null); }

    /**
     * The error is unwrapped first. Server ApiException messages are shown as they are; any other
     * error gets a generic connection hint.
     */
    private void failure(LinearLayout root, Throwable error, Runnable retry) { error = NativeMainActivity.cause(error); ui.row(root, "读取未完成", error instanceof NativeApiClient.ApiException ? error.getMessage() : "请检查连接后重试", null); root.addView(ui.button("重试", retry)); }
}
