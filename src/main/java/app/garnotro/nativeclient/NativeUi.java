package app.garnotro.nativeclient;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity's single content tree: a background layer, the page title with back, the tabs,
 * the page content and one status line. Screens draw into content through these helpers.
 */
final class NativeUi {
    private static final int DEFAULT_BACKGROUND = -592138;
    private static final int PANEL = Color.argb(235, 255, 255, 255);
    private static final int ACCENT = Color.rgb(7, 193, 96);
    final boolean wx = "wechat".equals(BuildConfig.FLAVOR);
    final FrameLayout root;
    final LinearLayout tabs;
    final LinearLayout content;
    private final Activity activity;
    private final LinearLayout frame;
    private final TextView title;
    private final Button backButton;
    private final TextView statusLine;
    private Runnable back;

    NativeUi(Activity activity) {
        this.activity = activity;
        root = new FrameLayout(activity);
        root.setBackground(new ColorDrawable(DEFAULT_BACKGROUND));
        frame = column();
        root.addView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout header = new LinearLayout(activity);
        header.setPadding(dp(8), dp(8), dp(8), dp(8));
        backButton = button("返回", () -> back());
        header.addView(backButton);
        title = text("", 19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(8), 0, 0, 0);
        header.addView(title);
        frame.addView(header);
        tabs = new LinearLayout(activity);
        frame.addView(tabs);
        content = column();
        frame.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        statusLine = text("", 14);
        statusLine.setPadding(dp(12), dp(6), dp(12), dp(6));
        statusLine.setVisibility(View.GONE);
        frame.addView(statusLine);
        activity.setContentView(root);
    }

    /** Starts a page: clears content and status, shows back only when there is somewhere to go. */
    void page(String value, Runnable onBack) {
        title.setText(value);
        back = onBack;
        backButton.setVisibility(onBack == null ? View.GONE : View.VISIBLE);
        content.removeAllViews();
        statusLine.setText("");
        statusLine.setVisibility(View.GONE);
    }

    /** Runs the page's back action; false when the page has none. */
    boolean back() {
        Runnable action = back;
        if (action != null) action.run();
        return action != null;
    }

    /** A scrolling column that fills the rest of the page. */
    LinearLayout scroll() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = column();
        column.setPadding(dp(12), dp(4), dp(12), dp(12));
        scroll.addView(column);
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return column;
    }

    /** A panel with a title and a line of detail; tappable when there is an action. */
    View row(LinearLayout parent, String heading, String body, Runnable action) {
        LinearLayout row = column();
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        row.setBackgroundColor(PANEL);
        TextView top = text(heading, 16);
        top.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(top);
        if (body != null && !body.isEmpty()) row.addView(text(body, 13));
        if (action != null) row.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        parent.addView(row, params);
        return row;
    }

    TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(25, 25, 25));
        return view;
    }

    Button button(String label, Runnable action) {
        Button view = new Button(activity);
        view.setText(label);
        view.setAllCaps(false);
        if (action != null) view.setOnClickListener(ignored -> action.run());
        return view;
    }

    EditText input(LinearLayout parent, String hint, boolean password, int maxLength) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        view.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        view.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        view.setBackgroundColor(PANEL);
        parent.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    void status(String value) {
        statusLine.setText(value);
        statusLine.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the drawable behind the whole interface, or the default tone for null. A custom
     * background puts the title, tabs and status on a light panel so text stays readable.
     */
    void interfaceBackground(Drawable drawable, boolean custom) {
        root.setBackground(drawable == null ? new ColorDrawable(DEFAULT_BACKGROUND) : drawable);
        int panel = custom ? PANEL : Color.TRANSPARENT;
        for (int index = 0; index < frame.getChildCount(); index++) {
            View child = frame.getChildAt(index);
            if (child != content) child.setBackgroundColor(panel);
        }
    }

    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    void primary(Button button) {
        button.setBackgroundColor(ACCENT);
        button.setTextColor(Color.WHITE);
    }

    /** Alternating keys and values; a null value is left out. */
    static JSONObject json(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index + 1 < values.length; index += 2) {
                value.put((String) values[index], values[index + 1]);
            }
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
        return value;
    }

    /** The array under key, or an empty one when it is missing or not an array. */
    static JSONArray array(JSONObject object, String key) {
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }
}
