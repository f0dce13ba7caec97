/*
 * Keeps one interface background per signed-in account and draws it behind the whole UI. The
 * background is the default tone, a palette color or a user-picked image. accountChanged loads the
 * account's JSON snapshot from a hashed file on the disk executor and applies it on the UI thread.
 * open builds a dialog that edits a draft copy; its upload path (pick, onActivityResult, prepare)
 * and save path (save, write) also run off the UI thread and report back on it. Two counters guard
 * every late result: generation drops loads and saves after an account switch or close, and
 * editGeneration drops dialog work after dismissal or reopening.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores per-account interface background settings in app-private storage.
 * The selected image stays on the device.
 */
final class NativeAppearance {
    /**
     * Request code for the image picker; onActivityResult returns false for any other code so the
     * caller can route that result elsewhere.
     */
    static final int PICK = 9291;
    /**
     * Palette colors paired by index with NAMES; open lays them out as two rows of three, so both
     * arrays need at least six entries.
     */
    private static final int[] COLORS = { -1380109, -1383723, -2299681, -2103051, -13286571, -14670035 };
    private static final String[] NAMES = { "云白", "暖砂", "青岚", "浅蓝", "暮蓝", "深灰" };
    /**
     * Fill that Background paints when the source is "default".
     */
    private static final int DEFAULT = -592138;
    private final Activity activity;
    private final NativeUi ui;
    private final ExecutorService disk;
    private final Supplier<String> identity;
    private final File directory;
    /**
     * Account whose settings are loaded; empty means nobody is signed in, and accountChanged
     * compares it with owner() to detect a switch.
     */
    private String account = "";
    private Preferences current = new Preferences();
    private byte[] image;
    private Bitmap screenBitmap;
    /**
     * True while the load for the current account is pending; open refuses to start a draft then,
     * so it never copies the empty placeholder state.
     */
    private boolean initializing;
    private boolean closed;
    /**
     * Incremented on every account switch and on close; loads and saves capture it and discard
     * their result once it has moved.
     */
    private long generation;

    private AlertDialog dialog;
    /**
     * Editable copy of current; it replaces current only after a successful save.
     */
    private Preferences draft;
    private byte[] draftImage;
    private Bitmap previewBitmap;
    private Spinner modes;
    private SeekBar zoom;
    private SeekBar x;
    private SeekBar y;
    private TextView zoomValue;
    private TextView xValue;
    private TextView yValue;
    private TextView status;
    private Button upload;
    private Button save;
    private Button remove;
    private View preview;
    /**
     * True while an upload or save runs; render disables every control, and pick, save and remove
     * refuse to start.
     */
    private boolean working;
    /**
     * Incremented on each open, dismissal and leave; dialog callbacks compare it with the value
     * captured when their dialog was built.
     */
    private long editGeneration;
    /**
     * Every interactive view of the open dialog, so render can enable or disable them together.
     */
    private final ArrayList<View> controls = new ArrayList<>();

    NativeAppearance(Activity activity, NativeUi ui, ExecutorService disk, Supplier<String> identity) {
        this.activity = activity;
        this.ui = ui;
        this.disk = disk;
        this.identity = identity;
        // The no-backup directory keeps these files out of automatic device backups.
        directory = new File(activity.getNoBackupFilesDir(), "interface-backgrounds-v1");
    }

    private String owner() {
        String value = identity.get();
        // A null identity is treated as the signed-out empty string, so later equals calls never
        // see null.
        return value == null ? "" : value;
    }

    /**
     * Names the file after the hex SHA-256 of a fixed prefix plus the account, so no account text
     * appears on disk. The 32 digest bytes always give 64 lowercase hex characters, which is the
     * pattern write's cleanup matches.
     */
    private File file(String accountValue) throws Exception {
        String token = "https://app.garnotro.example|" + accountValue;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte item : digest) {
            // Masking with 255 turns the signed byte into 0..255, so byte -1 prints as "ff" rather
            // than a negative number.
            name.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return new File(directory, name + ".json");
    }

    /** Rejects a completed background task after account change, closure, or activity finishing. */
    private boolean active(String expectedAccount, long expectedGeneration) {
        // Also compares owner() live, so a result is rejected when the identity has changed even
        // before accountChanged has run.
        return !closed && !activity.isFinishing() && generation == expectedGeneration
                && account.equals(expectedAccount) && owner().equals(expectedAccount);
    }

    /** Allows only controls from the currently visible dialog to finish an upload or save. */
    private boolean editing(long expectedEditGeneration) {
        // Requires a signed-in account that still matches owner(), besides the showing dialog and
        // matching session.
        return !closed && dialog != null && dialog.isShowing() && editGeneration == expectedEditGeneration
                && owner().equals(account) && !account.isEmpty();
    }

    /** Converts disk-queue backpressure into a recoverable local action result. */
    private void execute(Runnable task, Runnable rejected) {
        try {
            // A saturated or shut-down executor throws here, and the rejected callback then runs
            // synchronously on the calling thread.
            disk.execute(task);
        } catch (RejectedExecutionException e) {
            rejected.run();
        }
    }

    /** Loads the signed-in account's personalization without mixing it with another login. */
    void accountChanged() {
        if (!ui.wx) return;
        String next = owner();
        // No work when the account is unchanged, which lets open call this every time.
        if (closed || next.equals(account)) return;
        // Dismisses the previous account's dialog before any state changes, so its draft cannot be
        // saved under the new account.
        leave();
        account = next;
        // The load captures this value; a later switch or close increments it and the stale result
        // is dropped.
        final long requestGeneration = ++generation;
        current = new Preferences();
        image = null;
        screenBitmap = null;
        initializing = !next.isEmpty();
        // Clears the screen at once, so the previous account's image never shows while the new one
        // loads.
        ui.interfaceBackground(null, false);
        if (next.isEmpty()) return;
        execute(() -> {
            try {
                // A missing file gives an empty object, which yields default preferences, no image
                // and no bitmap, so only unreadable or oversized records reach the catch.
                JSONObject stored = read(next);
                Preferences loaded = Preferences.read(stored);
                byte[] bytes = bytes(stored);
                // Decoding happens on the disk thread; the UI thread only assigns the results.
                Bitmap bitmap = decode(loaded, bytes);
                activity.runOnUiThread(() -> {
                    if (!active(next, requestGeneration)) return;
                    initializing = false;
                    current = loaded;
                    image = bytes;
                    screenBitmap = bitmap;
                    apply();
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!active(next, requestGeneration)) return;
                    initializing = false;
                    ui.status("界面背景未能读取，可在个性设置中重新选择");
                });
            }
        }, () -> {
            // Clears initializing so open is not blocked for this account after a rejected load.
            initializing = false;
            ui.status("本机正在处理其他操作，稍后可重新打开个性设置");
        });
    }

    /** Shows the current background, or clears it when the default is selected. */
    private void apply() {
        boolean defaultBackground = current.source.equals("default");
        // The screen uses 360dp as the tile edge, while the preview uses 180dp.
        ui.interfaceBackground(defaultBackground ? null : new Background(current, screenBitmap, ui.dp(360)),
                !defaultBackground);
    }

    /** Reads one local snapshot, rejecting oversized or incomplete state files. */
    private JSONObject read(String accountValue) throws Exception {
        AtomicFile source = new AtomicFile(file(accountValue));
        // AtomicFile can leave only its .bak backup after an interrupted write, and openRead
        // restores from it, so either file counts as existing.
        if (!source.getBaseFile().exists() && !new File(source.getBaseFile() + ".bak").exists()) {
            return new JSONObject();
        }
        try (InputStream input = source.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The 3 MiB cap is the same one write enforces, so every record written can be read
            // back.
            copyBounded(input, output, 3 * 1024 * 1024);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /** Returns the local image payload through an explicit allocation bound. */
    private static byte[] bytes(JSONObject stored) throws IOException {
        // A record without an image key yields null, which decode accepts unless the source is
        // "image".
        String encoded = stored.optString("image", "");
        if (encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // 2 MiB is the same limit prepare applies to its WebP output.
            if (bytes.length > 2 * 1024 * 1024) {
                throw new IOException("背景图片超出本机预算");
            }
            return bytes;
        } catch (IllegalArgumentException e) {
            // Base64.decode signals malformed input with IllegalArgumentException; converting it
            // lets callers treat it like any other read failure.
            throw new IOException("背景图片记录无法读取");
        }
    }

    /** Decodes only when the persisted customization actually uses an image. */
    private static Bitmap decode(Preferences preferences, byte[] bytes) throws IOException {
        // Color and default sources never decode, so a stored image next to a color choice is kept
        // but costs no memory.
        if (!preferences.source.equals("image")) return null;
        if (bytes == null) throw new IOException("背景图片尚未保存");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixels, so oversized records fail before
        // the full decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 2048 || bounds.outHeight > 2048) {
            throw new IOException("背景图片无法读取");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("背景图片无法读取");
        return bitmap;
    }

    /** Replaces the complete snapshot atomically and bounds retained anonymous files. */
    private void write(String accountValue, Preferences preferences, byte[] bytes) throws Exception {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("应用存储不可用");
        }
        // The whole snapshot is rewritten each time; when bytes is null the image key is left out,
        // which erases any stored image.
        JSONObject record = preferences.json();
        if (bytes != null) {
            record.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        byte[] encoded = record.toString().getBytes(StandardCharsets.UTF_8);
        // Matches read's 3 MiB bound so anything written can be loaded again.
        if (encoded.length > 3 * 1024 * 1024) {
            throw new IOException("背景图片超出本机预算");
        }
        AtomicFile source = new AtomicFile(file(accountValue));
        FileOutputStream output = null;
        try {
            output = source.startWrite();
            output.write(encoded);
            // Syncs before finishWrite, so the new data is on disk before it replaces the old
            // snapshot.
            output.getFD().sync();
            source.finishWrite(output);
        } catch (Exception e) {
            // failWrite discards the partial file, leaving the previous snapshot intact.
            if (output != null) source.failWrite(output);
            throw e;
        }
        // Keeps at most 16 account files by deleting the oldest by modification time, never the
        // one just written. With 18 files, excess is 2 and the two oldest other files go; a failed
        // delete just moves on to the next file.
        File[] files = directory.listFiles(file -> file.isFile() && file.getName().matches("[a-f0-9]{64}\\.json"));
        if (files != null && files.length > 16) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            int excess = files.length - 16;
            for (File file : files) {
                if (excess <= 0) break;
                if (!file.equals(source.getBaseFile()) && file.delete()) excess--;
            }
        }
    }

    void open() {
        if (!ui.wx) return;
        // Refreshes the account first, so opening right after a login switch starts that account's
        // load instead of editing stale state.
        accountChanged();
        if (closed || account.isEmpty()) {
            ui.status("请先登录自己的账号");
            return;
        }
        if (initializing) {
            ui.status("正在读取此账号的界面背景，请稍后再打开");
            return;
        }
        // A second open while the dialog is showing does nothing.
        if (dialog != null && dialog.isShowing()) return;
        // Every button lambda below captures this session value, and editing() checks it before
        // acting.
        long sessionGeneration = ++editGeneration;
        draft = current.copy();
        draftImage = image;
        working = false;
        previewBitmap = null;
        controls.clear();
        LinearLayout panel = ui.column();
        panel.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(18));
        panel.addView(ui.text("背景铺在整个软件界面底层；消息和设置面板保留清晰底色。", 14));
        preview = new View(activity);
        preview.setContentDescription("整界面背景预览");
        panel.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(170)));
        LinearLayout palette = ui.column();
        panel.addView(palette);
        for (int row = 0; row < 2; row++) {
            LinearLayout swatches = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) {
                // Row-major index: row 1, column 2 gives 5, the last color.
                int selected = row * 3 + column;
                Button swatch = ui.button(NAMES[selected], () -> {
                    draft.source = "color"; draft.color = COLORS[selected]; render();
                });
                swatch.setContentDescription("底色：" + NAMES[selected]);
                swatches.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                controls.add(swatch);
            }
            palette.addView(swatches);
        }
        Button defaultTone = ui.button("恢复默认底色", () -> {
            // Restoring the default resets every field, including mode, zoom and position.
            draft = new Preferences(); render();
        });
        panel.addView(defaultTone); controls.add(defaultTone);
        upload = ui.button("上传背景图片", () -> pick(sessionGeneration)); panel.addView(upload); controls.add(upload);
        Button savedImage = ui.button("使用已保存图片", () -> {
            if (draftImage == null) { message("请先上传背景图片"); return; }
            draft.source = "image"; render();
        });
        panel.addView(savedImage); controls.add(savedImage);
        panel.addView(ui.text("图片显示方式", 14));
        modes = new Spinner(activity);
        modes.setContentDescription("图片显示方式");
        modes.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[] { "铺满 · 裁剪边缘", "适应 · 完整显示", "拉伸铺满", "平铺" }));
        panel.addView(modes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48)));
        controls.add(modes);
        modes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // These positions must follow the spinner labels above and the list in render.
                String next = new String[] { "cover", "contain", "stretch", "tile" }[position];
                if (!draft.mode.equals(next)) { draft.mode = next; render(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        zoom = slider(panel, "图片缩放", 50, zoomValue = ui.text("", 14), () -> {
            // Progress 0..50 maps to 0.5 + p × 0.05: 0 gives 0.5, 10 gives 1.0, 50 gives 3.0, the
            // same range Preferences.read clamps to.
            draft.zoom = 0.5f + (zoom.getProgress() * 0.05f); renderPreview();
        });
        x = slider(panel, "水平位置", 100, xValue = ui.text("", 14), () -> {
            draft.x = x.getProgress(); renderPreview();
        });
        y = slider(panel, "垂直位置", 100, yValue = ui.text("", 14), () -> {
            draft.y = y.getProgress(); renderPreview();
        });
        save = ui.button("保存背景", () -> save(sessionGeneration));
        ui.primary(save); panel.addView(save); controls.add(save);
        remove = ui.button("移除此设备的背景图片", () -> remove(sessionGeneration));
        panel.addView(remove); controls.add(remove);
        status = ui.text("图片只保存在此账号的本机，不会发给聊天中的其他人。", 13);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(panel);
        dialog = NativeDialogs.builder(activity, null).setTitle("个性设置").setView(scroll)
                .setNegativeButton("关闭", null).create();
        // Incrementing editGeneration makes pending upload and preview callbacks fail editing(),
        // and the references to the draft image and views are dropped.
        dialog.setOnDismissListener(ignored -> {
            editGeneration++;
            preview = null;
            previewBitmap = null;
            draftImage = null;
            dialog = null;
            controls.clear();
        });
        dialog.show();
        // Runs after show because render returns early while the dialog is not showing.
        render();
        byte[] previewImage = draftImage;
        if (previewImage != null) {
            // Decodes the already-saved image for the preview off the UI thread. The reference
            // check below applies it only if no newer upload replaced draftImage meanwhile.
            execute(() -> {
                Bitmap bitmap = BitmapFactory.decodeByteArray(previewImage, 0, previewImage.length);
                activity.runOnUiThread(() -> {
                    if (!editing(sessionGeneration) || draftImage != previewImage) return;
                    previewBitmap = bitmap;
                    renderPreview();
                });
            }, () -> message("预览暂未读取，可稍后重新打开"));
        }
    }

    private SeekBar slider(LinearLayout panel, String label, int max, TextView value,
                           Runnable changed) {
        panel.addView(value);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max);
        bar.setContentDescription(label);
        panel.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(44)));
        controls.add(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the draft; render's own setProgress calls come back with
                // fromUser false, so there is no feedback loop.
                if (fromUser) changed.run();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        return bar;
    }

    private void message(String value) {
        if (status != null) status.setText(value);
    }

    private void render() {
        // Without a showing dialog the control fields may point to views of a dismissed dialog.
        if (dialog == null || !dialog.isShowing()) return;
        for (View view : controls) view.setEnabled(!working);
        boolean adjustable = !working && draft.source.equals("image");
        modes.setEnabled(adjustable);
        // Stretch ignores zoom and position in Background, so those sliders are disabled for it.
        zoom.setEnabled(adjustable && !draft.mode.equals("stretch"));
        x.setEnabled(adjustable && !draft.mode.equals("stretch"));
        y.setEnabled(adjustable && !draft.mode.equals("stretch"));
        // setSelection fires onItemSelected, which renders again only when the mode differs, so
        // this does not loop.
        modes.setSelection(Arrays.asList("cover", "contain", "stretch", "tile").indexOf(draft.mode));
        // Inverse of the slider mapping: zoom 1.0 gives round(0.5 / 0.05) = 10.
        zoom.setProgress(Math.round((draft.zoom - 0.5f) / 0.05f));
        x.setProgress(Math.round(draft.x));
        y.setProgress(Math.round(draft.y));
        save.setText(working ? "正在处理…" : "保存背景");
        renderPreview();
    }

    private void renderPreview() {
        if (preview == null || draft == null) return;
        preview.setBackground(new Background(draft, previewBitmap, ui.dp(180)));
        zoomValue.setText("图片缩放  " + Math.round(draft.zoom * 100) + "%");
        xValue.setText("水平位置  " + Math.round(draft.x) + "%");
        yValue.setText("垂直位置  " + Math.round(draft.y) + "%");
    }

    private void pick(long sessionGeneration) {
        // Only the current session may start a pick, and never while another operation runs.
        if (!editing(sessionGeneration) || working) return;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] { "image/jpeg", "image/png", "image/webp" });
        try {
            activity.startActivityForResult(request, PICK);
        } catch (ActivityNotFoundException e) {
            message("系统图片选择器暂不可用，请稍后重试");
        }
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK) return false;
        // A picker result carries no session value, so it is bound to the session current when it
        // arrives; if the dialog closed, editing() fails and the result is consumed without
        // effect.
        long sessionGeneration = editGeneration;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || !editing(sessionGeneration)) return true;
        Uri selected = data.getData();
        // Only content URIs are accepted; a file: URI, for example, is refused.
        if (!ContentResolver.SCHEME_CONTENT.equals(selected.getScheme())) {
            message("请选择系统相册中的图片");
            return true;
        }
        working = true; render(); message("正在准备图片…");
        execute(() -> {
            try {
                byte[] prepared = prepare(activity, selected);
                Bitmap bitmap = BitmapFactory.decodeByteArray(prepared, 0, prepared.length);
                activity.runOnUiThread(() -> {
                    if (!editing(sessionGeneration)) return;
                    draftImage = prepared; previewBitmap = bitmap; draft.source = "image";
                    // A fresh upload recenters the image at 100% zoom, discarding the previous
                    // image's adjustments.
                    draft.zoom = 1; draft.y = 50; draft.x = 50; working = false; render();
                    message("可调整显示方式、缩放和位置，保存后应用到整个界面。");
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!editing(sessionGeneration)) return;
                    working = false; render();
                    // IOException messages come from prepare and copyBounded as user-facing text;
                    // other failures get a generic message.
                    message(e instanceof IOException ? e.getMessage() : "图片无法处理，请重新选择");
                });
            }
        }, () -> {
            // The rejected callback runs synchronously on this UI thread, so it can reset the
            // dialog directly.
            working = false; render(); message("本机正在处理其他操作，请稍后重试");
        });
        return true;
    }

    private void save(long sessionGeneration) {
        if (!editing(sessionGeneration) || working) return;
        if (draft.source.equals("image") && draftImage == null) {
            message("请先上传背景图片");
            return;
        }
        working = true; render(); message("正在保存背景…");
        // Snapshots the draft, image, account and generation before leaving the UI thread, so
        // later edits cannot change what is written.
        Preferences pending = draft.copy();
        byte[] pendingImage = draftImage;
        String owner = account;
        long requestGeneration = generation;
        execute(() -> {
            try {
                // Decoding before write means an unreadable image fails without replacing the
                // stored snapshot.
                Bitmap bitmap = decode(pending, pendingImage);
                if (!active(owner, requestGeneration)) return;
                write(owner, pending, pendingImage);
                activity.runOnUiThread(() -> {
                    if (!active(owner, requestGeneration)) return;
                    // The new background is applied to the screen even if the dialog has closed;
                    // only the dialog update depends on editing().
                    current = pending;
                    image = pendingImage;
                    screenBitmap = bitmap;
                    apply();
                    if (editing(sessionGeneration)) {
                        working = false;
                        render();
                        message("背景已保存，重新打开软件后仍会保留。");
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (editing(sessionGeneration)) {
                        working = false;
                        render();
                        message("背景未能保存，请检查本机空间后重试。");
                    }
                });
            }
        }, () -> {
            working = false; render(); message("本机正在处理其他操作，请稍后重试");
        });
    }

    private void remove(long sessionGeneration) {
        if (!editing(sessionGeneration) || working) return;
        // Removal is a save of default preferences with no image, so write leaves out the image
        // key and the stored picture is erased.
        draft = new Preferences(); draftImage = null; previewBitmap = null;
        save(sessionGeneration);
    }

    /** Closes only the current account's customization UI and any cancelable upload result. */
    void leave() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Incremented even when no dialog exists, so any upload result still pending from an
        // earlier session is rejected.
        editGeneration++;
        preview = null;
        previewBitmap = null;
        draftImage = null;
        controls.clear();
    }

    void close() {
        leave();
        // Once closed, accountChanged and open become no-ops, and incrementing generation discards
        // loads and saves still in flight.
        closed = true;
        generation++;
        image = null;
        screenBitmap = null;
        ui.interfaceBackground(null, false);
    }

    /** Copies a stream, failing as soon as the output would exceed the given bound. */
    private static void copyBounded(InputStream input, ByteArrayOutputStream output,
                                    int maximum) throws IOException {
        byte[] scratch = new byte[8192];
        for (int count; (count = input.read(scratch)) != -1;) {
            // Checks before writing, so output never exceeds the bound: with 100 bytes left under
            // the maximum, an 8192-byte read throws.
            if (output.size() + count > maximum) {
                throw new IOException("请选择12MiB以内的图片");
            }
            output.write(scratch, 0, count);
        }
    }

    /** Rasterizes one user-selected image into a bounded private WebP background. */
    private static byte[] prepare(Activity activity, Uri uri) throws Exception {
        // Reads the bytes with a 12 MiB cap, validates format, size and stillness, decodes
        // downsampled, applies the EXIF orientation and re-encodes as WebP.
        final byte[] encoded;
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("图片无法读取");
            copyBounded(input, output, 12 * 1024 * 1024);
            encoded = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(bounds.outMimeType)
                || bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 24_000_000L) {
            throw new IOException("请选择2400万像素以内的JPG、PNG或WebP静态图片");
        }
        if (bounds.outMimeType.equals("image/png")) {
            // Walks PNG chunks after the 8-byte signature; each chunk has a 4-byte length, a
            // 4-byte type, the data and a 4-byte CRC, hence the 12 + length step. An acTL chunk
            // before the first IDAT marks the file as animated.
            int position = 8;
            while (position + 12 <= encoded.length) {
                int length = ((encoded[position] & 255) << 24) | ((encoded[position + 1] & 255) << 16)
                        | ((encoded[position + 2] & 255) << 8) | (encoded[position + 3] & 255);
                // A length with the top bit set reads as negative; either case means the chunk
                // runs past the data.
                if (length < 0 || length > encoded.length - position - 12) {
                    throw new IOException("图片内容不完整");
                }
                String type = new String(encoded, position + 4, 4, StandardCharsets.US_ASCII);
                if (type.equals("acTL")) {
                    throw new IOException("请选择静态背景图片");
                }
                if (type.equals("IDAT")) break;
                position += 12 + length;
            }
        }
        // In a WebP, the chunk type sits at offset 12 after the RIFF header; for VP8X, bit 0x02 of
        // the flags byte at offset 20 is the animation flag.
        if (bounds.outMimeType.equals("image/webp") && encoded.length > 20
                && new String(encoded, 12, 4, StandardCharsets.US_ASCII).equals("VP8X")
                && (encoded[20] & 2) != 0) {
            throw new IOException("请选择静态背景图片");
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream input = new ByteArrayInputStream(encoded)) {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) { }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        if (decoded == null) throw new IOException("图片无法解码");
        Matrix correction = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: correction.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: correction.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: correction.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: correction.setRotate(90); correction.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: correction.setRotate(180); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: correction.setRotate(-90); correction.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: correction.setRotate(-90); break;
            default: break;
        }
        // With an identity matrix createBitmap can return the same object, so the source is
        // recycled only when a new bitmap was made.
        Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), correction, true);
        if (oriented != decoded) decoded.recycle();
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            oriented.compress(Bitmap.CompressFormat.WEBP, 88, output);
            // The 2 MiB limit matches the one bytes() enforces when loading.
            if (output.size() > 2 * 1024 * 1024) throw new IOException("图片内容较复杂，请选择较小图片");
            return output.toByteArray();
        } finally {
            // Recycles even when the size check throws, so a rejected image releases its pixels.
            oriented.recycle();
        }
    }

    /** Appearance snapshot with JSON validation and clamped numeric values. */
    static final class Preferences {
        String source = "default";
        String mode = "cover";
        int color = COLORS[0];
        float zoom = 1;
        float x = 50;
        float y = 50;
        Preferences copy() {
            Preferences next = new Preferences();
            next.source = source; next.mode = mode; next.color = color;
            next.zoom = zoom; next.x = x; next.y = y;
            return next;
        }
        JSONObject json() throws JSONException {
            return new JSONObject().put("source", source).put("mode", mode).put("color", color)
                    .put("zoom", zoom).put("x", x).put("y", y);
        }
        /**
         * Unknown or missing values fall back to the field defaults, so an empty or damaged record
         * yields the default background.
         */
        static Preferences read(JSONObject stored) {
            Preferences next = new Preferences();
            String nextSource = stored.optString("source");
            String nextMode = stored.optString("mode");
            if (Arrays.asList("default", "color", "image").contains(nextSource)) next.source = nextSource;
            if (Arrays.asList("cover", "contain", "stretch", "tile").contains(nextMode)) next.mode = nextMode;
            // Forces full alpha: a stored 0x00123456 becomes 0xff123456.
            next.color = stored.optInt("color", next.color) | 0xff000000;
            next.zoom = bound(stored.optDouble("zoom", 1), 0.5f, 3f, 1f);
            next.x = bound(stored.optDouble("x", 50), 0f, 100f, 50f);
            next.y = bound(stored.optDouble("y", 50), 0f, 100f, 50f);
            return next;
        }
        private static float bound(double value, float minimum, float maximum, float fallback) {
            // Clamps finite values into range and replaces NaN or infinity with the fallback; zoom
            // 5 becomes 3, and a NaN zoom becomes 1.
            return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, (float) value)) : fallback;
        }
    }

    /** Draws the chosen background color or image. */
    static final class Background extends Drawable {
        final Preferences preferences;
        final Bitmap bitmap;
        final float tile;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        Background(Preferences preferences, Bitmap bitmap, float tile) {
            // Keeps its own copy of the preferences, so later draft edits do not change a drawable
            // that is already installed.
            this.preferences = preferences.copy(); this.bitmap = bitmap; this.tile = tile;
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The clip keeps a cover-mode image that overflows the bounds from drawing outside
            // them.
            int saved = canvas.save(); canvas.clipRect(bounds);
            // The base fill is always painted first, so transparent pixels, contain-mode margins
            // and a missing bitmap show the color.
            canvas.drawColor(preferences.source.equals("default") ? DEFAULT : preferences.color);
            if (preferences.source.equals("image") && bitmap != null && !bitmap.isRecycled()) {
                float width = bounds.width(); float height = bounds.height();
                float sourceWidth = bitmap.getWidth(); float sourceHeight = bitmap.getHeight(); Matrix matrix = new Matrix();
                if (preferences.mode.equals("stretch")) {
                    // Stretch scales each axis separately to fill the bounds and ignores zoom and
                    // position.
                    matrix.setScale(width / sourceWidth, height / sourceHeight); matrix.postTranslate(bounds.left, bounds.top);
                } else {
                    // Tile fits the longest side into the tile size but never enlarges; contain
                    // takes the smaller ratio and cover the larger. For 1000×500 bounds and a
                    // 500×500 image, contain gives 1 and cover gives 2.
                    float base = preferences.mode.equals("tile") ? Math.min(1, tile / Math.max(sourceWidth, sourceHeight))
                            : preferences.mode.equals("contain") ? Math.min(width / sourceWidth, height / sourceHeight)
                            : Math.max(width / sourceWidth, height / sourceHeight);
                    float scale = base * preferences.zoom;
                    matrix.setScale(scale, scale);
                    // x and y are percentages of the leftover space: a 1000-wide scaled image in
                    // 800-wide bounds is offset 0 at x=0, -100 at x=50 and -200 at x=100.
                    matrix.postTranslate(bounds.left + (width - sourceWidth * scale) * preferences.x / 100,
                            bounds.top + (height - sourceHeight * scale) * preferences.y / 100);
                }
                if (preferences.mode.equals("tile")) {
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    // The shader repeats the image from the matrix origin across the full bounds,
                    // and it is removed again so the shared paint holds no reference to it.
                    shader.setLocalMatrix(matrix); paint.setShader(shader); canvas.drawRect(bounds, paint); paint.setShader(null);
                } else {
                    canvas.drawBitmap(bitmap, matrix, paint);
                }
            }
            canvas.restoreToCount(saved);
        }
        @Override public void setAlpha(int value) { }
        @Override public void setColorFilter(ColorFilter value) { }
        /**
         * Always reports an opaque drawable, and setAlpha and setColorFilter have no effect.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
